package com.samsung.android.app.mobiledoctor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.DisplayManager;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's display service where Robolectric's differs: it answers the vendor's built-in category
 * with the built-in displays, which on this device are all of them (the default one and the others of
 * -Ddisplays, AutoInputs.device). robolectric.properties gives it to the tests and the start command alike.
 */
@Implements(DisplayManager.class)
public class DeviceDisplayShadow extends ShadowDisplayManager {
    private static final String BUILTIN = "com.samsung.android.hardware.display.category.BUILTIN";

    @RealObject
    private DisplayManager mDisplayManager;

    @Implementation
    protected Display[] getDisplays(String category) {
        return reflector(Stock.class, mDisplayManager).getDisplays(BUILTIN.equals(category) ? null : category);
    }

    /** Android's own getDisplays, which lists every display for no category. */
    @ForType(DisplayManager.class)
    interface Stock {
        @Direct
        Display[] getDisplays(String category);
    }
}
