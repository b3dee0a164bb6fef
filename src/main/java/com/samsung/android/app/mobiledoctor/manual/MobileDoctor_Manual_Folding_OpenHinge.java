/*
 * Runs a manual hinge test on a few foldable models: the user holds two outer touch targets on
 * either side of the fold, first as is and then with a weight, while a timer checks every 200 ms
 * which of four targets are pressed. Touch listeners only record press state and recolor the
 * circles and arrows. A Handler loop calls checkCondition, which counts how long a pressed
 * combination stays unchanged and records a pass or fail with a screenshot for each of two steps.
 * sendResult, guarded by the static isSent flag, reports both steps once and finishes; the display
 * density is forced to 480 at creation and restored whenever a result is set.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.view.SemWindowManager;

/**
 * Registers the activity as a manual diagnostics unit; the diag code from this annotation is what
 * isExceptedTest and the result builder look up through getDiagCode.
 */
@DiagnosticsUnitAnno(DiagCode = "AYA", DiagOrder = 30380, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Folding_OpenHinge extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Folding_OpenHinge";
    /**
     * mText shows the current instruction, mText_result shows PASS or FAIL, and mTextPreTest is
     * kept hidden.
     */
    TextView mText, mText_result, mTextPreTest;
    /**
     * The two outside buttons are the targets to hold; the two inside buttons start fully
     * transparent and only show when pressed.
     */
    Button outside1, inside1, inside2, outside2;
    /**
     * allow_1 to allow_4 are the arrows next to outside1, inside1, inside2 and outside2 in that
     * order.
     */
    ImageView GuideLine, allow_1, allow_2, allow_3, allow_4;
    /**
     * Message codes for mHandler: START_TEST installs the touch listeners once, CHECK drives the
     * repeating checkCondition poll.
     */
    private static final int CHECK = 0;
    private static final int START_TEST = 1;
    /**
     * Density saved before forcing 480; it is static, so it outlives this activity instance and
     * rollBackDensity can restore it from a later instance in the same process.
     */
    private static int mDensityBefore = 0;
    private static boolean isChangedDensity = false;
    /**
     * Static and shared by every instance in the process; once true, sendResult ignores further
     * calls and the CHECK loop stops rescheduling.
     */
    static boolean isSent;
    /**
     * mStep is 0 for the first hold and 1 for the weighted hold; times counts consecutive checks
     * with an unchanged touch combination.
     */
    int mStep, times;
    /**
     * Written by the touch listeners and read by checkCondition; both run on the main thread, so
     * no locking is used.
     */
    boolean isTouched_Out1, isTouched_In1, isTouched_In2, isTouched_Out2;
    /**
     * TestInfo_1 and TestInfo_2 keep the touch code from getResultInfo at the moment each step
     * decided; touchStatus is the code seen by the previous check.
     */
    private String TestInfo_1 = "", TestInfo_2 = "", touchStatus = "";
    boolean pass_1, pass_2, fail_1, fail_2;
    /**
     * Screenshots taken when each step decides; a null buffer means that step never decided and no
     * image key is sent for it.
     */
    byte[] imageBuffer1, imageBuffer2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may handle creation itself, in which case none of the test setup runs.
        if (handleOnCreate()) {
            return;
        }
        Log.i(TAG, "onCreate");

        // Units excluded for this device end with NA before any density change or layout is set
        // up.
        if (isExceptedTest(getDiagCode())) {
            doNA();
            return;
        }

        if (Build.MODEL.contains("F73") || Build.MODEL.contains("SCG23") || Build.MODEL.contains("SC-54D") || Build.MODEL.contains("W7024")) {
            // This is read before init() resets isSent to false. If a recreated instance already
            // sent a result, the density is not forced again here; a fresh launch always forces it.
            if (!isSent || savedInstanceState == null) {
                Log.i(TAG, "is not sent");
                getResulition();
            }
            if (Build.MODEL.contains("F70") || Build.MODEL.contains("SCV47") || Build.MODEL.contains("SCG04")
                    || Build.MODEL.contains("F71") || Build.MODEL.contains("F72") || Build.MODEL.contains("SC-54C")
                    || Build.MODEL.contains("SCG17") || Build.MODEL.contains("W7023")
                    || Build.MODEL.contains("F73") || Build.MODEL.contains("SCG23") || Build.MODEL.contains("SC-54D") || Build.MODEL.contains("W7024")) {
                // Landscape is requested before setContentView so the layout inflates for the
                // landscape orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_folding_flating);
            } else {
                setContentView(R.layout.activity_folding_flating_4profit);
            }

            // init must run after the isSent check above, because it clears the shared flag for
            // this new run.
            init();

            // Immersive full-screen flags hide the system bars so edge touches land on the targets
            // rather than the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    final WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(attributes);
                } catch (NoSuchFieldError NoField) {
                    Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }

            setTitleDescriptionText(getResources().getString(R.string.folding_open_hinge_title), null);
            // The result popup style is set to FAIL up front.
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

            outside1 = findViewById(R.id.ouside_1);
            inside1 = findViewById(R.id.inside_1);
            inside2 = findViewById(R.id.inside_2);
            outside2 = findViewById(R.id.outside_2);

            mText = findViewById(R.id.textView);
            mText_result = findViewById(R.id.result_textView);
            mTextPreTest = findViewById(R.id.textViewPreTest);
            GuideLine = findViewById(R.id.imageViewGuide);

            allow_1 = findViewById(R.id.allow_1);
            allow_2 = findViewById(R.id.allow_2);
            allow_3 = findViewById(R.id.allow_3);
            allow_4 = findViewById(R.id.allow_4);
            allow_1.setVisibility(View.INVISIBLE);
            allow_2.setVisibility(View.INVISIBLE);
            allow_3.setVisibility(View.INVISIBLE);
            allow_4.setVisibility(View.INVISIBLE);

            mText.setText(getString(R.string.folding_open_hinge_title));
            mTextPreTest.setVisibility(View.INVISIBLE);
            mText_result.setVisibility(View.INVISIBLE);

            // This overwrites the title text set just above, so the first instruction the user
            // sees is the NORMAL step prompt.
            mText.setText(getString(R.string.folding_open_hinge_NORMAL));
            outside1.setBackgroundResource(R.drawable.circle_inactive_2);
            outside2.setBackgroundResource(R.drawable.circle_inactive_2);
            outside1.setAlpha(100.0f);
            outside2.setAlpha(100.0f);
            inside1.setAlpha(0.0f);
            inside2.setAlpha(0.0f);

            // The listeners are attached 200 ms later through START_TEST rather than immediately,
            // and polling starts 200 ms after that.
            mHandler.sendEmptyMessageDelayed(START_TEST, 200);
        } else {
            doNS();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu, app switch and home are all passed to the base class as KEYCODE_MENU, so they get
        // the same handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_APP_SWITCH) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            keyCode = KeyEvent.KEYCODE_MENU;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false only for the model strings accepted by onCreate and true for every other
     * model.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle diagParam) {
        if (Build.MODEL.contains("F73") || Build.MODEL.contains("SCG23") || Build.MODEL.contains("SC-54D") || Build.MODEL.contains("W7024")) {
            return false;
        }
        return true;
    }

    /**
     * Resets step, counter and step outcomes; the touch flags and TestInfo strings are not touched
     * here.
     */
    private void init() {
        mStep = 0;
        times = 0;
        pass_1 = false; pass_2 = false; fail_1 = false; fail_2 = false;
        isSent = false;
    }

    /**
     * Decides each step by stability: times restarts at 0 whenever the touch code changes and the
     * step decides only when a check finds times already at 15. Holding one combination from the
     * first check gives 0→1 up to 14→15 over fifteen checks, and the sixteenth, about 3.2 s in,
     * decides.
     */
    private void checkCondition() {
        Log.i(TAG, "checkCondition");
        // For example, holding outside1 and outside2 gives "14"; lifting outside2 gives "1", which
        // differs, so the count restarts.
        if (!touchStatus.equals(getResultInfo())) {
            Log.i(TAG, "status changed!!");
            times = 0;
        }
        touchStatus = getResultInfo();

        // Once step one has an outcome and every target is released, the test moves to the
        // weighted step and restores the idle look of the circles.
        if (!isTouched_In1 && !isTouched_In2 && !isTouched_Out1 && !isTouched_Out2 && (pass_1 || fail_1)) {
            mStep = 1;
            mText.setText(getString(R.string.folding_open_hinge_WEIGHT));
            mText_result.setVisibility(View.INVISIBLE);
            outside1.setBackgroundResource(R.drawable.circle_inactive_2);
            outside2.setBackgroundResource(R.drawable.circle_inactive_2);
            outside1.setAlpha(100.0f);
            outside2.setAlpha(100.0f);
            inside1.setAlpha(0.0f);
            inside2.setAlpha(0.0f);
        } else if (isTouched_Out1 && isTouched_Out2) {
            Log.i(TAG, "OK conditions mStep : " + mStep);
            if (times == 15) {
                Log.i(TAG, "PASS!!");
                mText_result.setText("PASS");
                mText_result.setVisibility(View.VISIBLE);
                // The first step only records a pass and waits for release; the second step's pass
                // reports immediately through sendResult.
                if (mStep == 0) {
                    pass_1 = true;
                    TestInfo_1 = getResultInfo();
                    imageBuffer1 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
                } else {
                    pass_2 = true;
                    TestInfo_2 = getResultInfo();
                    imageBuffer2 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
                    sendResult("AUTO");
                }
            } else {
                times = times + 1;
            }
            // Inside targets touched while the good combination holds are shown dimmed rather than
            // red.
            if (isTouched_In1) {
                inside1.setBackgroundResource(R.drawable.circle_inactive_2);
                inside1.setAlpha(0.2f);
                allow_2.setVisibility(View.INVISIBLE);
            }
            if (isTouched_In2) {
                inside2.setBackgroundResource(R.drawable.circle_inactive_2);
                inside2.setAlpha(0.2f);
                allow_3.setVisibility(View.INVISIBLE);
            }
        } else if ((isTouched_In1 && isTouched_In2) || (isTouched_In1 && isTouched_Out2) || (isTouched_Out1 && isTouched_In2)) {
            Log.i(TAG, "NG conditions");
            if (times == 15) {
                Log.i(TAG, "FAIL!!  mStep : " + mStep);
                mText_result.setText("FAIL");
                mText_result.setVisibility(View.VISIBLE);
                // A fail in either step reports at once, so a failed first step never reaches the
                // weighted step.
                if (mStep == 0) {
                    fail_1 = true;
                    TestInfo_1 = getResultInfo();
                    imageBuffer1 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
                    sendResult("AUTO");
                } else {
                    fail_2 = true;
                    TestInfo_2 = getResultInfo();
                    imageBuffer2 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
                    sendResult("AUTO");
                }
            } else {
                times = times + 1;
            }
        }
    }

    /**
     * status is "AUTO" from checkCondition or the button names "pass", "fail" and "skip"; only the
     * first call per run has any effect.
     */
    private void sendResult(String status) {
        Log.i(TAG, "sendResult : " + status);
        if (isSent) {
            return;
        }
        isSent = true;

        Log.i(TAG, "TestResult_1 : " + pass_1 + "/ " + TestInfo_1);
        Log.i(TAG, "TestResult_2 : " + pass_2 + "/ " + TestInfo_2);

        // Each step is reported as pass, fail or NotTest, so a run ended by a button before both
        // steps decided still reports both slots.
        GDNotiBundle gdNotiBundle = new GDNotiBundle("TEST_RESULT")
                .putString("TestResult_1", pass_1 ? "pass" : (fail_1 ? "fail" : "NotTest")).putString("Info_1", TestInfo_1)
                .putString("TestResult_2", pass_2 ? "pass" : (fail_2 ? "fail" : "NotTest")).putString("Info_2", TestInfo_2);
        // Catching Error as well as Exception covers allocation failures while Base64-encoding
        // large screenshots; the bundle is then sent without the failed image.
        try {
            if (imageBuffer1 != null) {
                gdNotiBundle.putString("IMAGE1", Base64.encodeToString(imageBuffer1, Base64.DEFAULT));
            }
            if (imageBuffer2 != null) {
                gdNotiBundle.putString("IMAGE2", Base64.encodeToString(imageBuffer2, Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        sendDiagMessage(gdNotiBundle);

        if ("AUTO".equals(status)) {
            // Automatic outcome: both steps passed gives PASS, a fail in the first step gives
            // CHECK, and anything else, such as a fail in the weighted step, gives FAIL.
            if (pass_1 && pass_2) {
                Log.i(TAG, "[total count] pass");
                setGdResult(Defines.ResultType.PASS);
            } else if (fail_1) {
                Log.i(TAG, "[total count] check");
                setGdResult(Defines.ResultType.CHECK);
            } else {
                Log.i(TAG, "[total count] fail");
                setGdResult(Defines.ResultType.FAIL);
            }
        } else if ("pass".equals(status)) {
            Log.i(TAG, "[total count] pass");
            setGdResult(Defines.ResultType.PASS);
        } else if ("fail".equals(status)) {
            Log.i(TAG, "[total count] fail");
            setGdResult(Defines.ResultType.FAIL);
        } else if ("skip".equals(status)) {
            Log.i(TAG, "[total count] skip");
            setGdResult(Defines.ResultType.USKIP);
        } else {
            Log.i(TAG, "No case!!");
        }

        finish();
    }

    /**
     * Builds a touch code from the pressed targets in a fixed order, outside1 as 1, inside1 as 2,
     * inside2 as 3 and outside2 as 4; with nothing pressed it returns the empty string.
     */
    private String getResultInfo() {
        String result = "";
        if (isTouched_Out1) {
            result = result + "1";
        }
        if (isTouched_In1) {
            result = result + "2";
        }
        if (isTouched_In2) {
            result = result + "3";
        }
        if (isTouched_Out2) {
            result = result + "4";
        }
        return result;
    }

    /**
     * Each listener returns false so the button's own touch handling still runs; ACTION_CANCEL is
     * treated like ACTION_UP so an interrupted press does not leave a flag stuck true.
     */
    private void doReady4FlatTest() {
        outside1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouched_Out1 = true;
                        outside1.setBackgroundResource(R.drawable.circle_active_2);
                        allow_1.setImageResource(R.drawable.allow);
                        allow_1.setVisibility(View.VISIBLE);
                        Log.i(TAG, "outside1 ACTION_DOWN");
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isTouched_Out1 = false;
                        allow_1.setVisibility(View.INVISIBLE);
                        outside1.setBackgroundResource(R.drawable.circle_inactive_2);
                        Log.i(TAG, "outside1 ACTION_UP");
                        break;
                    }
                }
                return false;
            }
        });
        outside2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouched_Out2 = true;
                        outside2.setBackgroundResource(R.drawable.circle_active_2);
                        allow_4.setImageResource(R.drawable.allow);
                        allow_4.setVisibility(View.VISIBLE);
                        Log.i(TAG, "outside2 ACTION_DOWN");
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isTouched_Out2 = false;
                        allow_4.setVisibility(View.INVISIBLE);
                        outside2.setBackgroundResource(R.drawable.circle_inactive_2);
                        Log.i(TAG, "outside2 ACTION_UP");
                        break;
                    }
                }
                return false;
            }
        });
        inside1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouched_In1 = true;
                        // While both outer targets are held and the counter is running, an inner
                        // press is drawn dimmed instead of red.
                        if(times > 0 && isTouched_Out1 && isTouched_Out2){
                            inside1.setBackgroundResource(R.drawable.circle_inactive_2);
                            inside1.setAlpha(0.2f);
                            allow_2.setVisibility(View.INVISIBLE);
                        } else {
                            inside1.setAlpha(100.0f);
                            inside1.setBackgroundResource(R.drawable.circle_active_red_2);
                            allow_2.setImageResource(R.drawable.allow_red);
                            allow_2.setVisibility(View.VISIBLE);
                         }
                        Log.i(TAG, "inside1 ACTION_DOWN");
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isTouched_In1 = false;
                        allow_2.setVisibility(View.INVISIBLE);
                        inside1.setAlpha(0.0f);
                        Log.i(TAG, "inside1 ACTION_UP");
                        break;
                    }
                }
                return false;
            }
        });
        inside2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouched_In2 = true;
                        if(times > 0 && isTouched_Out1 && isTouched_Out2){
                            inside2.setBackgroundResource(R.drawable.circle_inactive_2);
                            inside2.setAlpha(0.2f);
                            allow_3.setVisibility(View.INVISIBLE);
                        } else {
                            inside2.setAlpha(100.0f);
                            inside2.setBackgroundResource(R.drawable.circle_active_red_2);
                            allow_3.setImageResource(R.drawable.allow_red);
                            allow_3.setVisibility(View.VISIBLE);
                        }
                        Log.i(TAG, "inside2 ACTION_DOWN");
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isTouched_In2 = false;
                        allow_3.setVisibility(View.INVISIBLE);
                        inside2.setAlpha(0.0f);
                        inside2.setBackgroundResource(R.drawable.circle_active_red_2);
                        Log.i(TAG, "inside2 ACTION_UP");
                        break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Resets a system property to 0 through a shell command and drops any pending CHECK or
        // START_TEST messages so no check runs after destruction.
        Utils.shellCommand("setprop net.mirrorlink.on 0");
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Pass, fail and skip buttons go through sendResult; other views are left to the base class,
     * and the activity finishes in every case.
     */
    @Override
    public void mOnClick(View target) {
        switch (target.getId()) {
            case R.id.btn_pass: {
                sendResult("pass");
                break;
            }
            case R.id.btn_fail: {
                sendResult("fail");
                break;
            }
            case R.id.btn_skip: {
                sendResult("skip");
                break;
            }
            default: {
                super.mOnClick(target);
                break;
            }
        }
        finish();
    }

    /**
     * Reads the current user density and, only when it is not 480, saves it and sets 480 through a
     * shell command, marking the change so rollBackDensity can undo it.
     */
    private void getResulition() {
        try {
            int mDensity = SemWindowManager.getInstance().getUserDensity();
            Log.i(TAG, " density : " + mDensity);
            if (mDensity != 480) {
                mDensityBefore = mDensity;
                Log.i(TAG, "mDensityBefore : " + mDensityBefore + " [cmd] wm density 480");
                String cmd1 = "wm density 480";
                String[] rps = {"sh", "-c", cmd1};
                Utils.shellCommand(rps);
                isChangedDensity = true;
            }
        } catch (Exception e) {
            Log.i(TAG, "setForcedDisplaySizeDensity() exception");
            e.printStackTrace();
            Dialog();
        } catch (Error e) {
            Log.i(TAG, "setForcedDisplaySizeDensity() exception");
            e.printStackTrace();
            Dialog();
        }
    }

    /**
     * Shows a non-cancelable notice when the density could not be read or changed; its confirm
     * button only logs, and the test keeps running.
     */
    private void Dialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.folding_flating_densityAlret)
        ).setCancelable(false).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Log.i(TAG, "Start TSP self test ");
            }
        });
        final AlertDialog alert = builder.create();
        alert.setTitle("Density is not appropriate");
        alert.show();
    }

    /**
     * Every result path comes through here, so the forced density is rolled back whenever a result
     * is set, including NA and NS.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AY", "FOLDING_OPEN_HINGE", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resultTxt)
        );
        rollBackDensity();
    }

    /**
     * Restores the saved density only if this process changed it and saved a nonzero value, then
     * clears both static fields so a later call does nothing.
     */
    private void rollBackDensity() {
        try {
            if (isChangedDensity && mDensityBefore != 0) {
                Log.i(TAG, "rollback mDensityBefore : " + mDensityBefore);
                String key = "wm density %d";
                String cmd1 = String.format(key, mDensityBefore);
                String[] rps = {"sh", "-c", cmd1};
                Utils.shellCommand(rps);
            }
            isChangedDensity = false;
            mDensityBefore = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleGdException(final GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Any result the base class sets is routed through the local overload so the density rollback
     * also happens there.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int requestCode) {
        setGdResult(resultType);
    }

    /**
     * Created with the default constructor on the thread that builds the activity, so its messages
     * run on that thread alongside the touch listeners.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHECK) {
                checkCondition();
                // The poll reschedules itself every 200 ms until a result has been sent.
                if (isSent) {
                    mHandler.removeMessages(CHECK);
                } else {
                    mHandler.sendEmptyMessageDelayed(CHECK, 200);
                }
            } else if (msg.what == START_TEST) {
                doReady4FlatTest();
                mHandler.sendEmptyMessageDelayed(CHECK, 200);
            }
        }
    };

    /**
     * Sets NA, finishes and reports the folding flatness result as na.
     */
    private void doNA() {
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] NA");
        finish();
        sendDiagResult("FoldingFlatness||na");
    }

    /**
     * Sets NS for unsupported models, finishes and reports the folding flatness result as na.
     */
    private void doNS() {
        setGdResult(Defines.ResultType.NS);
        Log.i(TAG, "[total count] NA");
        finish();
        sendDiagResult("FoldingFlatness||na");
    }
}
