/*
 * Asks the platform's hidden window-manager singleton to trim memory at a given level, reaching it
 * through reflection. If the class is missing, getClass returns null and the next call throws;
 * this and any other exception are logged, not passed to the caller.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.util.Log;

import java.lang.reflect.Method;

public class GdWindowManagerWrapper {
    private static final String TAG = GdWindowManagerWrapper.class.getSimpleName();

    private static Class<?> getClass(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch(ClassNotFoundException e) {
            Log.d(TAG, className+" getClass ClassNotFoundException");
        }

        return clazz;
    }

    public static void trimMemory(int level) {
        try {
            Method getInstance = getClass("android.view.WindowManagerGlobal").getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object windowManagerGlobal = getInstance.invoke(null);

            if (windowManagerGlobal != null) {
                // Looks up a public trimMemory(int) on the runtime class of the instance, then
                // invokes it with the given level.
                Method trimMemory = windowManagerGlobal.getClass().getMethod("trimMemory", new Class[]{Integer.TYPE});
                trimMemory.setAccessible(true);
                Log.d(TAG, "call trim memory level : " + level);
                trimMemory.invoke(windowManagerGlobal, level);
            }
        } catch (Exception e) {
            Log.d(TAG, "trimMemory exception : " + e);
        }
    }
}
