/*
 * Shows a table of aperture center measurements passed in through the launching Intent, colours
 * each value by whether it lies inside a supplied range, and hands a pass or fail result code back
 * to the caller. onCreate blocks system keys, keeps the screen on, takes a wake lock and reads the
 * measurement arrays and durability settings. onResume builds the table once through initTable,
 * which also sets mPassCenterRange. Outside durability mode a delayed handler message then
 * finishes the screen with that verdict; the pass and fail buttons and GD exceptions also end it
 * through finishTest.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.util.Arrays;
import com.samsung.android.compat.SemCompat;

public class MobileDoctor_Manual_Camera_Aperture_Result extends MobileDoctorBaseActivity implements View.OnClickListener {
    private static final String TAG = "Camera_Aperture_Result";

    /**
     * Sized to 10 only until onCreate replaces both arrays with the Intent extras.
     */
    private float[] mResultCenterF24F15 = new float[10];
    private float[] mResultCenterF24F15Pass = new float[10];
    /**
     * Inclusive bounds for checkInRange: index 0 is the lower limit and index 1 the upper.
     */
    private float[] mCenterRange;
    private boolean mIsDurabilityTest = false;
    private boolean mIsResultDisplayAll = false;
    /**
     * Read from the Intent, but in display-all durability mode initTable resets it and recounts it
     * from the out-of-range rows.
     */
    private int mFailCount = 0;
    private int mTotalCount = 0;
    /**
     * Starts true and is cleared by any out-of-range value in initTable; the handler and the final
     * result text both read it.
     */
    private boolean mPassCenterRange = true;
    /**
     * Keeps initTable to a single run, so resuming again does not append a second set of rows.
     */
    private boolean mTableInitialized = false;
    private String mResult = "PASS";
    private TextView txt_center_result;

    private TextView txt_count;
    private TextView txt_result_f24;
    private TextView txt_result_f15;
    private TextView mTextResult;

    /**
     * Delay in milliseconds, 3000, before the non-durability screen finishes on its own.
     */
    public static final int DISPLAY_RESULTS_TIMEOUT   = 3 * 1000;
    public static final int FINISH_DISPLAY_RESULTS    = 100;
    public static final int ROW_COUNT_15_MODE         = 5;

    /**
     * Bound to the main looper, so the delayed finish runs on the UI thread.
     */
    private Handler mMainHandler = new MainHandler(Looper.getMainLooper());
    private PowerManager.WakeLock mWakeLock = null;


    /**
     * Pass finishes with RESULT_OK and fail with RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pass_button:
                finishTest(Activity.RESULT_OK, true);
                break;
            case R.id.fail_button:
                finishTest(Activity.RESULT_CANCELED, false);
                break;
        }
    }

    /**
     * Returning true consumes menu and recent-apps presses so they never reach the base activity;
     * all other keys fall through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the window manager, through SemCompat, to deliver the given key to this activity; a
     * RemoteException is only printed.
     */
    public void setSystemKeyBlock(ComponentName activityname, int keycode){
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            SemCompat.requestSystemKeyEvent(wm, keycode, activityname, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports that it handled creation, none of the setup below runs.
        if(handleOnCreate()){
            return;
        }

        setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME);
        setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER);
        setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH);
        setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_UP);
        setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_DOWN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.cam_aperture_result_display);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    |PowerManager.FULL_WAKE_LOCK
                                    |PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    |PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLock.acquire();

        Intent intent = getIntent();
        // getFloatArrayExtra returns null for an absent extra, so these fields can be null here.
        mResultCenterF24F15 = intent.getFloatArrayExtra("result_center_f24_f15");
        mResultCenterF24F15Pass = intent.getFloatArrayExtra("result_center_f24_f15_pass");
        mCenterRange = intent.getFloatArrayExtra("center_range");
        mIsDurabilityTest = intent.getBooleanExtra("durability_test", false);
        Log.i(TAG, "mIsDurabilityTest "+mIsDurabilityTest);
        // Only durability runs carry fail and total counts and the display-all flag.
        if(mIsDurabilityTest) {
            mFailCount = intent.getIntExtra("fail_count", 0);
            Log.i(TAG, "mFailCount : "+mFailCount);
            mTotalCount = intent.getIntExtra("total_count", 0);
            Log.i(TAG, "mTotalCount : " + mTotalCount);
            mTotalCount = intent.getIntExtra("total_count", 0);
            mIsResultDisplayAll = intent.getBooleanExtra("result_display_all", false);
            Log.i(TAG, "mIsResultDisplayAll : "+mIsResultDisplayAll);

            // With no failures and display-all off, the table shows the pass array instead of the
            // measured one.
            if(mFailCount == 0 && !mIsResultDisplayAll) {
                mResultCenterF24F15 = mResultCenterF24F15Pass;
            }
        }

        Log.i(TAG, "mResultCenterF24F15 "+ Arrays.toString(mResultCenterF24F15));
        Log.i(TAG, "mResultCenterF24F15Pass "+ Arrays.toString(mResultCenterF24F15Pass));
        Log.i(TAG, "mCenterRange "+ Arrays.toString(mCenterRange));
    }

    @Override
    protected void onPause() {
        // The lock is released and dropped; only onCreate creates it, so resuming does not take it
        // again.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                Log.i(TAG, "releaseWakelock");
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the base class handles the resume, table building is skipped.
        if(handleOnResume()) {
            return;
        }

        if (!mTableInitialized) {
            mTableInitialized = true;
            initTable();
        }
    }

    /**
     * Both ends are inclusive: with range {1.0, 2.0}, 2.0 gives true and 2.001 gives false. A NaN
     * result fails both comparisons and gives false.
     */
    private boolean checkInRange(final float result, final float range[]) {
        if(result >= range[0] && result <= range[1]) {
            Log.v(TAG, "result : "+result+" "+range[0]+" ~ "+range[1]+" -> true");
            return true;
        }
        else {
            Log.v(TAG, "result : "+result+" "+range[0]+" ~ "+range[1]+" -> false");
            return false;
        }
    }

    /**
     * Turns the delayed FINISH_DISPLAY_RESULTS message into a finish whose code follows
     * mPassCenterRange.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage msg : " + msg.what);
            switch (msg.what) {
                case FINISH_DISPLAY_RESULTS:
                    // A pass finishes with RESULT_OK; a fail, like the fail button or an error,
                    // returns RESULT_CANCELED.
                    if (mPassCenterRange == true) {
                        Log.i(TAG, "--- ALL PASS ---");
                        finishTest(Activity.RESULT_OK, true);
                    } else {
                        Log.i(TAG, "--- Exgist Fail ---");
                        finishTest(Activity.RESULT_CANCELED, false);
                    }
                    break;
            }
        }
    }

    /**
     * The returned Intent only names the aperture test class and carries no extras; the caller
     * learns the outcome from the result code alone.
     */
    private void finishTest(int result, boolean isPass) {
        Intent intent = new Intent(this, MobileDoctor_Manual_Camera_Aperture.class);

        if (result == Activity.RESULT_CANCELED) {
            Log.v(TAG, "Result canceled");
        } else {
            Log.v(TAG, "Result OK");
        }

        setResult(result, intent);
        finish();
    }

    /**
     * Builds one row per result value, then a spec row and a result row, and sets the large
     * verdict text.
     */
    private void initTable() {
        int Row_Count = 0;

        // Row count example: outside durability it is 5. In durability without display-all, fail
        // count 0 gives 5, 3 gives 3 and 7 gives 5. With display-all it is the total count.
        if(mIsDurabilityTest == false) {
            Row_Count = ROW_COUNT_15_MODE;
        } else {
            if (mIsResultDisplayAll == false) {
                Row_Count = (mFailCount == 0 || mFailCount > ROW_COUNT_15_MODE) ? ROW_COUNT_15_MODE:mFailCount;
            } else {
                Row_Count = mTotalCount;        //Display Result All!!!
                // Zeroed here so the loop below can count the failures again from the values it
                // shows.
                mFailCount = 0;                 //Reset mFailCount!!!
            }
        }

        mTextResult = (TextView)findViewById(R.id.final_result);

        TableLayout table_result = null;
        TableRow.LayoutParams tbrow_layout = null;
        TableLayout.LayoutParams tblayout_layout = null;

        // One params object is shared by every cell, so any change to its margins affects all the
        // cells that use it.
        tbrow_layout = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tblayout_layout = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams tbrow_0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        table_result = (TableLayout) this.findViewById(R.id.table_layout);

        tbrow_layout.setMargins(2, 0, 2, 0);
        // Each row holds a 1-based index cell and the matching value from mResultCenterF24F15.
        for (int count = 0; count < Row_Count; count++) {
            tblayout_layout.setMargins(2, 0, 2, 2);
            TableRow tbrow = new TableRow(this);
            tbrow.setLayoutParams(tblayout_layout);
            txt_count = new TextView(this);
            txt_count.setText(String.valueOf(count+1));
            txt_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            txt_count.setGravity(Gravity.CENTER);
            txt_count.setBackgroundColor(Color.WHITE);
            txt_count.setTextColor(Color.BLACK);
            txt_count.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            txt_count.setLayoutParams(tbrow_layout);
            tbrow.addView(txt_count);

            float resultValue = 0;
            boolean isOK_center = true;

            try {
                // Reading index count means the array must have at least Row_Count entries.
                resultValue = mResultCenterF24F15[count];
                txt_center_result = new TextView(this);
                // Shown with three decimals, so 1.23456 appears as 1.235.
                txt_center_result.setText(String.format("%.3f", resultValue));
                isOK_center = checkInRange(resultValue, mCenterRange);

                if(isOK_center == false) {
                    // A single failing value makes the whole run fail; it is never set back to
                    // true.
                    mPassCenterRange = false;
                    txt_center_result.setTextColor(Color.RED);
                } else {
                    txt_center_result.setTextColor(Color.BLUE);
                }
                txt_center_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                txt_center_result.setGravity(Gravity.CENTER);
                txt_center_result.setBackgroundColor(Color.WHITE);
                txt_center_result.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
                txt_center_result.setLayoutParams(tbrow_layout);
                tbrow.addView(txt_center_result);
                table_result.addView(tbrow);

                // Only display-all durability mode recounts failures, which feeds the Fail Count
                // line below.
                if(mIsDurabilityTest == true && mIsResultDisplayAll == true) {
                    if (isOK_center == true) {
                        Log.v(TAG, "All Pass");
                    } else {
                        Log.v(TAG, "There is a Fail item");
                        mFailCount++;
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                finishTest(RESULT_CANCELED, false);
            }
        }

        // The spec row shows the bounds as lower~upper.
        TableRow tbrow_spec = new TableRow(this);
        tblayout_layout.setMargins(2, 0, 2, 2);
        tbrow_spec.setLayoutParams(tblayout_layout);

        txt_count = new TextView(this);
        txt_count.setText("Spec");
        txt_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txt_count.setGravity(Gravity.CENTER);
        txt_count.setBackgroundColor(Color.WHITE);
        txt_count.setTextColor(Color.BLACK);
        txt_count.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        txt_count.setLayoutParams(tbrow_layout);
        tbrow_spec.addView(txt_count);

        txt_count = new TextView(this);
        txt_count = new TextView(this);
        // This reads mCenterRange outside the try block, so both bounds must be present here.
        txt_count.setText(String.valueOf(mCenterRange[0])+"~"+String.valueOf(mCenterRange[1]));
        txt_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txt_count.setGravity(Gravity.CENTER);
        txt_count.setBackgroundColor(Color.WHITE);
        txt_count.setTextColor(Color.BLACK);
        txt_count.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        txt_count.setLayoutParams(tbrow_layout);
        tbrow_spec.addView(txt_count);

        table_result.addView(tbrow_spec);

        tbrow_layout.setMargins(2, 0, 2, 0);
        tblayout_layout.setMargins(2, 0, 2, 2);
        // The result row repeats the overall verdict beneath the spec.
        TableRow tbrow_last = new TableRow(this);
        tbrow_last.setLayoutParams(tblayout_layout);

        txt_count = new TextView(this);
        txt_count.setText("Result");
        txt_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txt_count.setGravity(Gravity.CENTER);
        txt_count.setBackgroundColor(Color.WHITE);
        txt_count.setTextColor(Color.BLACK);
        txt_count.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        txt_count.setLayoutParams(tbrow_layout);
        tbrow_last.addView(txt_count);

        txt_count = new TextView(this);
        if(mPassCenterRange == true) {
            txt_count.setText("PASS");
            txt_count.setTextColor(Color.BLUE);
        } else {
            txt_count.setText("Fail");
            txt_count.setTextColor(Color.RED);
        }
        txt_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txt_count.setGravity(Gravity.CENTER);
        txt_count.setBackgroundColor(Color.WHITE);
        txt_count.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        txt_count.setLayoutParams(tbrow_layout);
        tbrow_last.addView(txt_count);

        table_result.addView(tbrow_last);

        // Durability runs add the total count to the verdict, and on failure the fail count as
        // well.
        if(mPassCenterRange == true) {
            if (!mIsDurabilityTest) {
                mTextResult.setText("PASS");
            } else {
                mTextResult.setText("PASS"+"\n\n"+"Total Count : "+ String.valueOf(mTotalCount));
            }
            mTextResult.setTextColor(Color.BLUE);
        } else {
            if(!mIsDurabilityTest) {
                mTextResult.setText("FAIL");
            } else {
                mTextResult.setText("FAIL" + "\n\n" + "Fail Count : " + String.valueOf(mFailCount) + "\n" + "Total Count : " + String.valueOf(mTotalCount));
            }
            mTextResult.setTextColor(Color.RED);
        }

        mTextResult.setVisibility(View.VISIBLE);

        // Only non-durability runs finish automatically after the timeout; durability runs wait
        // for a button press.
        if(mIsDurabilityTest == false) {
            mMainHandler.sendEmptyMessageDelayed(FINISH_DISPLAY_RESULTS, DISPLAY_RESULTS_TIMEOUT);
        }
    }

    /**
     * GD results are ignored on this screen.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle returnBundle, int EvtCnt) {
        //do nothing
    }

    /**
     * Any GD exception ends the test as a fail.
     */
    @Override
    public void handleGdException(GDBundle handler) {
        finishTest(RESULT_CANCELED, false);
    }
}
