package com.samsung.android.app.mobiledoctor.manual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;

import com.samsung.android.app.mobiledoctor.ServiceHarness;


import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Starts one manual unit as the host does and gives it a touch, for the manual unit tests. */
final class ManualUnits {
    private ManualUnits() {
    }

    /** Clears the device feature flags (all false by default), so that no test sees another's. */
    static void clearDeviceInfo() throws IllegalAccessException {
        System.clearProperty("features");
        System.clearProperty("displays");
        for (Field field : DeviceInfoManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == boolean.class) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
    }

    /** Starts one unit in its own session, presses a result-popup button and returns the host's verdict. */
    static String press(String code, int button) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ServiceHarness.pressResult(open(h, code), button);
            return h.verdict(code);
        }
    }

    /** Starts one unit in its own session, only opens its screen and returns the host's verdict. */
    static String openOnly(String code) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            open(h, code);
            return h.verdict(code);
        }
    }

    /** Asks the app to run the unit by its code and returns its screen, or null when none opened. */
    static Activity open(ServiceHarness h, String code) throws Exception {
        h.openActivities();
        h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", code);
        return openNext(h, code);
    }

    static Activity openNext(ServiceHarness h, String code) throws Exception {
        h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", code);
        return h.openActivities();
    }

    /** Runs the main looper, moving the clock, until the condition holds; fails after 20 s of real time. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    static boolean shown(Activity unit, int id) {
        View view = unit.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE && view.isEnabled();
    }

    /** Clicks a button of the screen that the operator sees. */
    static void click(Activity unit, int id) {
        if (!shown(unit, id)) {
            throw new AssertionError("button not shown: " + unit.getResources().getResourceEntryName(id));
        }
        unit.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button of the result popup that the menu key opens, or null when the popup has none. */
    static View popupButton(Activity unit, int id) {
        unit.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        View button = popup.getContentView().findViewById(id);
        unit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return button;
    }

    /** A second finger going down or up at (300, 300) while the first stays at (100, 100). */
    static void pinch(View view, int pointerAction) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 200 * i;
            coords[i].y = 100 + 200 * i;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, pointerAction | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
