package com.samsung.android.app.mobiledoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.HostStandIn;
import host.HostStandIn.Notification;

/**
 * Starts the app as the PC does and plays its host over loopback, for tests and the start command.
 * <pre>
 *   ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTPHONE"); // adb start extras, plain text
 *   h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0"); // a DIAG_MANAGER WHAT
 *   Notification n = h.await("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "ZZ0");
 *   Activity unit = h.openActivities();                // creates the Activities the app started
 *   Activity next = h.awaitActivity();                 // the same, once the app has started one
 *   ServiceHarness.pressResult(unit, R.id.btn_pass);   // a button of the unit's result popup
 *   h.close();
 * </pre>
 * start() base64-encodes the extras, adds SERVER_PORT (a free loopback port) and CHANNEL_NUMBER "0"
 * unless given, starts DiagnosticsService, lets Activities bind it, opens the session screen it
 * started (main), connects the host stand-in, agrees channel version 2 and, as the PC does, asks the device
 * info (GRAP_DEVICE_INFO) and waits for its report and big data; before the start it gives the device's
 * inputs (AutoInputs.device). await() pumps the
 * paused main looper (moving the clock with real time, so delayed messages such as heartbeats come
 * due) until a matching notification that no earlier await returned arrives; it fails after
 * timeoutMs. echoProbes() makes the host answer the probe
 * units' HELLO_NOTI_GET_MESSAGE1 with NOTI_MESSAGE1 carrying what it received.
 */
public class ServiceHarness implements AutoCloseable {
    public long timeoutMs = 20000;
    public final HostStandIn host;
    public final DiagnosticsService service;
    public final ServiceController<DiagnosticsService> controller;
    /** The session screen that the service opened at its start. */
    public Activity main;
    /** The device's report on the GRAP_DEVICE_INFO that start() sends. */
    public Notification deviceInfo;
    private final List<Notification> mTaken = new ArrayList<>();
    private final List<Screen> mScreens = new ArrayList<>();

    private ServiceHarness(ServiceController<DiagnosticsService> controller, HostStandIn host) {
        this.controller = controller;
        this.service = controller.get();
        this.host = host;
    }

    public static ServiceHarness start(String... extras) throws Exception {
        return open(extras).grapDeviceInfo();
    }

    /** start() up to the device info, for a host that is first given the link key. */
    public static ServiceHarness open(String... extras) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        grantManifestPermissions();
        Intent intent = new Intent(app, DiagnosticsService.class);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        intent.putExtra("SERVER_PORT", encode(String.valueOf(port)));
        intent.putExtra("CHANNEL_NUMBER", encode("0"));
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], encode(extras[i + 1]));
        }
        AutoInputs.device();
        ServiceController<DiagnosticsService> controller =
                Robolectric.buildService(DiagnosticsService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiagnosticsService.class),
                controller.get().onBind(intent));
        HostStandIn host = new HostStandIn("127.0.0.1", port);
        host.connect(10000);
        host.getAppServerChannelVersion(2);
        ServiceHarness harness = new ServiceHarness(controller, host);
        harness.main = harness.openActivities();
        return harness;
    }

    /** As adb install -g does: grants each permission that the manifest asks for. */
    public static void grantManifestPermissions() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Asks the device info, as the PC does first, and waits for its report and big data: the app reads its features and the agent's records. */
    public ServiceHarness grapDeviceInfo() throws Exception {
        runControl("GRAP_DEVICE_INFO");
        deviceInfo = await("DIAG_MANAGER", "DEVICE_INFO_COMPLETED");
        await("DIAG_MANAGER", "BIG_DATA_COMPLETED");
        return this;
    }

    /** As the PC's adb start passes a value: base64 of its UTF-8 bytes. */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    /** Sends a run-control WHAT to DIAG_MANAGER with key/value pairs. */
    public void runControl(String what, String... keyValues) throws Exception {
        host.send("DIAG_MANAGER", what, keyValues);
    }

    public void echoProbes() {
        host.setAnswer((h, n) -> {
            if (n.what.equals("HELLO_NOTI_GET_MESSAGE1")) {
                JSONObject values = new JSONObject(n.bundle.toString());
                values.remove("MESSAGE");
                h.send(n.receiver, "NOTI_MESSAGE1", values, n.binary);
            }
        });
    }

    public void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits for a notification by receiver and WHAT (null: any) whose keys hold the given values. */
    public Notification await(String receiver, String what, String... keyValues) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Notification n = next(receiver, what, keyValues);
            if (n != null) {
                mTaken.add(n);
                return n;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no notification " + receiver + " " + what + " within " + timeoutMs + " ms");
            }
            pump(10);
        }
    }

    /** The first matching notification that await has not returned yet, or null. */
    public Notification next(String receiver, String what, String... keyValues) {
        for (Notification n : host.received()) {
            if (mTaken.contains(n) || (receiver != null && !receiver.equals(n.receiver))
                    || (what != null && !what.equals(n.what))) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                match &= keyValues[i + 1].equals(n.get(keyValues[i]));
            }
            if (match) {
                return n;
            }
        }
        return null;
    }

    /** Waits for the verdict of a unit, the value of RESULT in its PROGRESS_DIAG_FINISHED. */
    public String verdict(String diagCode) throws Exception {
        return await("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", diagCode).get("RESULT");
    }

    /**
     * Creates, in order, each Activity of this app that the app has asked to start (as Android
     * would) and returns the last one, or null when none was asked for. As Android does, a new screen
     * pauses and stops the one below, each screen that has finished is destroyed, and its result goes
     * to the screen that asked for it.
     */
    @SuppressWarnings("unchecked")
    public Activity openActivities() throws Exception {
        closeFinished();
        Activity last = null;
        Intent intent;
        while ((intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity()) != null) {
            Class<? extends Activity> clazz;
            try {
                clazz = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException | NullPointerException e) {
                continue; // another app's screen, as Android would not find it here either
            }
            // startActivityForResult is called by the screen on top, the one the user sees
            Object target = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, intent));
            Screen below = top();
            Activity requester = below == null ? null : below.controller.get();
            // As Android does, the screen below is paused, the new one opened, and the one below stopped
            // (its state saved); an Activity that finishes in onCreate is not started nor resumed.
            if (below != null && stageOf(requester) == Stage.RESUMED) below.controller.pause();
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(clazz, intent).create();
            if (!activity.get().isFinishing()) {
                activity.start().postCreate(null).resume().visible();
                if (below != null && stageOf(requester) == Stage.PAUSED) below.controller.stop().saveInstanceState(new Bundle());
            }
            mScreens.add(new Screen(activity, intent, ReflectionHelpers.<Integer>getField(target, "requestCode") < 0 ? null : requester));
            last = activity.get();
            shadowOf(Looper.getMainLooper()).idle();
            closeFinished();
        }
        return last;
    }

    /**
     * Pauses, stops and destroys each finished screen, the top one first. As Android does, the screen it
     * uncovers is restarted after its pause, gets the result that it asked for, and is resumed.
     */
    private void closeFinished() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Screen screen = mScreens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            mScreens.remove(i);
            Stage stage = stageOf(activity);
            if (stage == Stage.RESUMED) screen.controller.pause();
            Screen below = top();
            boolean uncovered = below != null && mScreens.indexOf(below) < i;
            if (uncovered && stageOf(below.controller.get()) == Stage.STOPPED) below.controller.restart();
            if (screen.requester != null) {
                shadowOf(screen.requester).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (uncovered && !below.controller.get().isFinishing() && stageOf(below.controller.get()) != Stage.RESUMED) {
                below.controller.resume();
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) screen.controller.stop();
            screen.controller.destroy();
        }
    }

    /** The screen on top, the one the user sees: the last opened that has not finished, or null. */
    private Screen top() {
        Screen top = null;
        for (Screen screen : mScreens) {
            if (!screen.controller.get().isFinishing()) top = screen;
        }
        return top;
    }

    private static Stage stageOf(Activity activity) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
    }

    /** A screen that openActivities created: the intent it was started with and the screen that asked for its result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity requester;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity requester) {
            this.controller = controller;
            this.intent = intent;
            this.requester = requester;
        }
    }

    /** Pumps until the app has asked for an Activity, then opens them as openActivities() does. */
    public Activity awaitActivity() throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Activity activity;
        while ((activity = openActivities()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no Activity started within " + timeoutMs + " ms");
            }
            pump(10);
        }
        return activity;
    }

    /** Presses a button of a unit's result popup, which the menu key opens. */
    public static void pressResult(Activity unit, int buttonId) {
        unit.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        popup.getContentView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, as the screen reaches a step; fails after timeoutMs. */
    public void until(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within " + timeoutMs + " ms");
            }
            pump(10);
        }
    }

    /** Opens the screens the app asks for until one of the given class is up and running, and returns it. */
    public <T extends Activity> T awaitScreen(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            openActivities();
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (type.isInstance(a) && !a.isFinishing()) {
                    return type.cast(a);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + type.getSimpleName() + " within " + timeoutMs + " ms");
            }
            pump(10);
        }
    }

    @Override
    public void close() throws Exception {
        host.close();
        controller.destroy();
    }
}
