/*
 * Uses reflection on SemWindowManager to pass the keycode, component and enable flag to
 * requestSystemKeyEvent, and the component and flag to requestMetaKeyEvent. Where the class or
 * either method is missing, the exception is caught and only logged, so the call does nothing.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.content.ComponentName;
import android.util.Log;

import java.lang.reflect.Method;

public class LtUtil {
    public static void setSystemKeyBlock(final ComponentName runningAppName, int keycode, boolean enable) {
        final String TAG = "MobileDoctor_LtUtil";
        try {
            Class classSemWindowMgr = Class.forName("com.samsung.android.view.SemWindowManager");
            if (classSemWindowMgr != null) {
                Method mthdGetInstance = classSemWindowMgr.getDeclaredMethod("getInstance");
                // getInstance is static, so it is invoked with a null receiver.
                Object objSemWindowMgr = mthdGetInstance.invoke(null);
                Method mthdRequestSystemKeyEvent = classSemWindowMgr.getDeclaredMethod("requestSystemKeyEvent", int.class, ComponentName.class, boolean.class);
                Method mthdRequestMetaKeyEvent = classSemWindowMgr.getMethod("requestMetaKeyEvent", ComponentName.class, boolean.class);
                mthdRequestSystemKeyEvent.invoke(objSemWindowMgr, keycode, runningAppName, enable);
                mthdRequestMetaKeyEvent.invoke(objSemWindowMgr, runningAppName, enable);
            } else {
                Log.i(TAG, "classSemWindowMgr = Null");
            }
        } catch (Exception e) {
            Log.i(TAG, "MobileDoctor_LtUtil " + e.toString());
        }
    }
}
