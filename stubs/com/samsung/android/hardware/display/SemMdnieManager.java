// Stand-in for the vendor firmware's screen mode (mDNIe) service: no screen mode can be set.
package com.samsung.android.hardware.display;

public class SemMdnieManager {
    public boolean setScreenMode(int mode) {
        return false;
    }
}
