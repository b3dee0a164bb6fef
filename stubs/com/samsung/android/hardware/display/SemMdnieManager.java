// Stand-in for the vendor firmware's screen mode (mDNIe) service: no screen mode can be set, and no
// panel takes burn-in compensation data.
package com.samsung.android.hardware.display;

public class SemMdnieManager {
    public boolean setScreenMode(int mode) {
        return false;
    }

    public boolean afpcDataOff() {
        return false;
    }

    public boolean afpcDataApply() {
        return false;
    }
}
