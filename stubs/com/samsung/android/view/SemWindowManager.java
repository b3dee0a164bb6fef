// Stand-in for the vendor firmware's window manager: the user density is the display's current density.
package com.samsung.android.view;

import android.content.res.Resources;

public class SemWindowManager {
    private static final SemWindowManager sInstance = new SemWindowManager();

    public static SemWindowManager getInstance() {
        return sInstance;
    }

    public int getUserDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }
}
