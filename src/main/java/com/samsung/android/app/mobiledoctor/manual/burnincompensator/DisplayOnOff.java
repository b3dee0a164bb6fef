/*
 * Turns the screen off and back on by injecting sleep and wakeup key events. It then optionally
 * sends a done signal and shows the activity's finish button, and always keeps the patch view on
 * screen. Below API 34 the steps are chained through mHandler messages: off after 500 ms, on 2 s
 * later, finish 2 s after that. From API 34 one worker thread runs the steps with sleeps. The
 * activity's static doNotRunOnOffFunction flag, plus doNotReleaseWakeLockOnPause on API 34, stays
 * true during the cycle and is cleared at its end.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.app.Instrumentation;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;

public class DisplayOnOff {
    /** lcd off*/
    public static final int MSG_LCD_OFF = 0;

    /** lcd on*/
    public static final int MSG_LCD_ON = 1;

    /** send finish signal*/
    public static final int MSG_SEND_FINISH_SIGNAL = 2;
    protected final MobileDoctorManualBurnInCalTest mainActivity;



    public DisplayOnOff(MobileDoctorManualBurnInCalTest activity) {
        mainActivity = activity;
    }

    public void displayOnOff() {
        displayOnOff(null);
    }
    /**
     * A null option means no done signal and no finish button. The option is kept in a field that
     * the last step reads, so a new call before a cycle ends changes what that cycle does.
     */
    public void displayOnOff(Option option) {
        if(option == null) option = new Option();
        current_option = option;
        if(Build.VERSION.SDK_INT < 34) {
            mHandler.sendEmptyMessageDelayed(MSG_LCD_OFF, 500);
        }
        else {
            // Keys are injected off the main thread because Instrumentation's synchronous key
            // injection cannot run on it.
            new Thread(() -> {
                try {
                    MobileDoctorManualBurnInCalTest.doNotReleaseWakeLockOnPause.set(true);
                    MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(true);
                    Log.i("MobileDoctorManualBurnInCalTest", "MSG_LCD_OFF");
                    Instrumentation mInstance = new Instrumentation();
                    mInstance.sendKeyDownUpSync(KeyEvent.KEYCODE_SOFT_SLEEP);
                    Thread.sleep(100);
                    mInstance.sendKeyDownUpSync(KeyEvent.KEYCODE_SOFT_SLEEP);
                    Thread.sleep(1600);
                    Log.i("MobileDoctorManualBurnInCalTest", "MSG_LCD_ON");
                    Instrumentation instrumentation = new Instrumentation();
                    instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);
                    Thread.sleep(3000);
                    Log.i("MobileDoctorManualBurnInCalTest", "MSG_SEND_FINISH_SIGNAL");
                    if (current_option.sendDoneSignal) {
                        new NetworkSender().sendProcessSignal();
                    }
                    // Views may only be changed on the UI thread, so the finish step and the flag
                    // reset are posted there.
                    mainActivity.runOnUiThread(() -> {
                        if(current_option.setFinishButtonVisible) {
                            mainActivity.mButtonFinish.setVisibility(View.VISIBLE);
                        }
                        mainActivity.mPatchView.setKeepOnScreen(true);
                        MobileDoctorManualBurnInCalTest.doNotReleaseWakeLockOnPause.set(false);
                        MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(false);
                    });
                } catch (InterruptedException e) {
                    // An interrupt aborts the cycle with an exception on this worker thread, so
                    // the flags stay set and no finish step runs.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    private Option current_option;
    /**
     * Both flags default to false, so the no-argument constructor gives a cycle with no signal and
     * no button.
     */
    public static class Option {
        public boolean sendDoneSignal = false;
        public boolean setFinishButtonVisible = false;
        public Option(boolean sendDoneSignal, boolean setFinishButtonVisible) {
            this.sendDoneSignal = sendDoneSignal;
            this.setFinishButtonVisible = setFinishButtonVisible;
        }
        public Option() {

        }
    }
    /**
     * Built without an explicit Looper, so DisplayOnOff must be created on a thread that has one.
     * MSG_SEND_FINISH_SIGNAL updates views on that thread, which therefore needs to be the UI
     * thread.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LCD_OFF:
                    new Thread(() -> {
                        Log.i("MobileDoctorManualBurnInCalTest", "MSG_LCD_OFF");
                        MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(true);
                        Instrumentation mInstance = new Instrumentation();
                        // The wake lock is released before sleep and acquired again right after.
                        // The isHeld check avoids releasing a lock that is not held.
                        if (mainActivity.wakeLock.isHeld()) {
                            mainActivity.wakeLock.release();
                        }
                        mInstance.sendKeyDownUpSync(KeyEvent.KEYCODE_SOFT_SLEEP);
                        mainActivity.wakeLock.acquire();
                        mHandler.sendEmptyMessageDelayed(MSG_LCD_ON, 2000);
                    }).start();
                    break;
                case MSG_LCD_ON:
                    new Thread(() -> {
                        Log.i("MobileDoctorManualBurnInCalTest", "MSG_LCD_ON");
                        MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(true);
                        Instrumentation instrumentation = new Instrumentation();
                        instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);
                        mHandler.sendEmptyMessageDelayed(MSG_SEND_FINISH_SIGNAL, 2000);
                    }).start();
                    break;
                case MSG_SEND_FINISH_SIGNAL:
                    Log.i("MobileDoctorManualBurnInCalTest", "MSG_SEND_FINISH_SIGNAL");
                    if (current_option.sendDoneSignal) {
                        new NetworkSender().sendProcessSignal();
                    }
                    if(current_option.setFinishButtonVisible) {
                        mainActivity.mButtonFinish.setVisibility(View.VISIBLE);
                    }
                    mainActivity.mPatchView.setKeepOnScreen(true);
                    MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(false);
                    break;
            }
            return true;
        }
    });
}
