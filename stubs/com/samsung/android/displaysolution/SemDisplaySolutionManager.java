// Stand-in for the vendor firmware's display solution service: no backlight value is known, so it gives 0.
package com.samsung.android.displaysolution;

public class SemDisplaySolutionManager {
    public int getFingerPrintBacklightValue(int nits) {
        return 0;
    }
}
