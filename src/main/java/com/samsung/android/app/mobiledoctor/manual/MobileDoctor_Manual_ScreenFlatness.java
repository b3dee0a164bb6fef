/*
 * Runs a manual screen flatness check on the devices matched by isGalaxyZFoldModels, judging each
 * selected half of the display by whether it registers any touch during a timed window. onCreate
 * shows two toggle images and a start button. The start button hands control to
 * startLeftScreenFlatnessTest or startRightScreenFlatnessTest, which rebuild the layout with a
 * TouchAreaView on the half under test and a start button on the other half. Pressing that button,
 * or a volume key, opens a 2000 ms recording window, and mMessagesHandler drives the rest: it
 * animates a DiagProgressView, closes the window, shows PASS or FAIL, runs the right half if it
 * was also selected, and finally reports through setGdResult. The two touch-point sets are shared
 * by reference between the activity and the TouchAreaViews, so the points a view records are what
 * the handler and the report read.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered under diag code AY6 as a manual unit with Repair false; the result text built in
 * setGdResult uses the shorter key "AY".
 */
@DiagnosticsUnitAnno(DiagCode = "AY6", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_ScreenFlatness extends MobileDoctorBaseActivity {

    private static final String TAG = "ScreenFlatness";

    /**
     * Set while the left (or top) image is toggled on; decides whether the left test runs first
     * and is written into the report.
     */
    private boolean mLeftTopSelected;

    /**
     * Set while the right (or bottom) image is toggled on; decides whether
     * MESSAGE_GOTO_RIGHT_SCREEN_TEST runs the right test or goes straight to the result.
     */
    private boolean mRightBottomSelected;

    private ImageView mLeftTopImageView;

    private ImageView mRightBottomImageView;

    private Button mStartButton;

    /**
     * Touch view covering the half under test, created anew by startLeftScreenFlatnessTest and
     * switched to non-recording when the window expires.
     */
    private TouchAreaView mLeftTopTouchAreaView;

    private TouchAreaView mRightBottomTouchAreaView;

    /**
     * Start button of the current run layout while it awaits its first press; set to null once
     * pressed, so onKeyUp cannot trigger it again.
     */
    private Button mDiagStartButton;

    /**
     * Points touched on the left half during its window; any entry fails that half.
     */
    private Set<TouchPoint> mLeftTopTouchPoints;

    private Set<TouchPoint> mRightBottomTouchPoints;

    /**
     * Sweeping view shown on the opposite half while the left window is open; nulling it when the
     * window closes also ends its refresh loop.
     */
    private DiagProgressView mLeftDiagProgressView;

    private DiagProgressView mRightDiagProgressView;

    /**
     * When set, the run layout stacks the halves vertically, so halves are split by height and the
     * line sweeps horizontally.
     */
    private boolean mIsZFlipSeries = false;

    /**
     * Length of each recording window; with the refresh interval it gives 2000 / 17 = 117
     * refreshes per window.
     */
    private final int SCREEN_TEST_TIME_MS = 2000;
    private final int SCREEN_RESULT_SHOW_TIME_MS = 1500;
    private final int SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS = 17;

    /**
     * Message codes for mMessagesHandler; they only need to be distinct from each other.
     */
    private final int MESSAGE_LEFT_SCREEN_TEST_TIME_EXPIRED = 12345;
    private final int MESSAGE_RIGHT_SCREEN_TEST_TIME_EXPIRED = 12346;
    private final int MESSAGE_GOTO_RIGHT_SCREEN_TEST = 12347;
    private final int MESSAGE_GOTO_RESULT_TEST = 12348;
    private final int MESSAGE_LEFT_SCREEN_TEST_DIAG_PROGRESS_REFRESH = 12349;
    private final int MESSAGE_RIGHT_SCREEN_TEST_DIAG_PROGRESS_REFRESH = 12350;

    /**
     * Every timed step of a run goes through this handler on the main thread, so the steps never
     * overlap and views can be touched directly.
     */
    private Handler mMessagesHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Refresh loop: each message redraws the view and re-posts itself every 17 ms for as
            // long as the view field is non-null.
            if (msg.what == MESSAGE_LEFT_SCREEN_TEST_DIAG_PROGRESS_REFRESH) {
                if (mLeftDiagProgressView != null) {
                    mLeftDiagProgressView.invalidate();
                    mMessagesHandler.sendEmptyMessageDelayed(
                            MESSAGE_LEFT_SCREEN_TEST_DIAG_PROGRESS_REFRESH,
                            SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
                }
            } else if (msg.what == MESSAGE_RIGHT_SCREEN_TEST_DIAG_PROGRESS_REFRESH) {
                if (mRightDiagProgressView != null) {
                    mRightDiagProgressView.invalidate();
                    mMessagesHandler.sendEmptyMessageDelayed(
                            MESSAGE_RIGHT_SCREEN_TEST_DIAG_PROGRESS_REFRESH,
                            SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
                }
            } else if (msg.what == MESSAGE_LEFT_SCREEN_TEST_TIME_EXPIRED) {
                // Recording stops first, so touches after the 2000 ms window do not reach the set
                // that decides the verdict.
                mLeftTopTouchAreaView.setRecordTouchPoint(false);
                LinearLayout rightRootLayout = (LinearLayout) findViewById(R.id.right_root);
                // Removing the progress view and nulling its field ends the refresh loop, because
                // the next pending refresh sees null and does not re-post.
                rightRootLayout.removeView(mLeftDiagProgressView);
                mLeftDiagProgressView = null;

                // The verdict is shown in the half that held the progress view, not the half that
                // was tested.
                if (!mLeftTopTouchPoints.isEmpty()) {
                    appendResultTextView(rightRootLayout, "FAIL", Color.RED);
                } else {
                    appendResultTextView(rightRootLayout, "PASS", Color.BLUE);
                }
                // The PASS or FAIL text stays visible for 1500 ms before the run moves on.
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_GOTO_RIGHT_SCREEN_TEST,
                        SCREEN_RESULT_SHOW_TIME_MS);
            } else if (msg.what == MESSAGE_GOTO_RIGHT_SCREEN_TEST) {
                // Reached only after a left test; when only the right half was selected, the start
                // button calls startRightScreenFlatnessTest directly.
                if (mRightBottomSelected) {
                    startRightScreenFlatnessTest();
                } else {
                    mMessagesHandler.sendEmptyMessage(MESSAGE_GOTO_RESULT_TEST);
                }
            } else if (msg.what == MESSAGE_RIGHT_SCREEN_TEST_TIME_EXPIRED) {
                // Mirrors the left expiry step, with the roles of the two halves swapped.
                mRightBottomTouchAreaView.setRecordTouchPoint(false);
                LinearLayout leftRootLayout = (LinearLayout) findViewById(R.id.left_root);
                leftRootLayout.removeView(mRightDiagProgressView);
                mRightDiagProgressView = null;

                if (!mRightBottomTouchPoints.isEmpty()) {
                    appendResultTextView(leftRootLayout, "FAIL", Color.RED);
                } else {
                    appendResultTextView(leftRootLayout, "PASS", Color.BLUE);
                }
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_GOTO_RESULT_TEST,
                        SCREEN_RESULT_SHOW_TIME_MS);
            } else if (msg.what == MESSAGE_GOTO_RESULT_TEST) {
                // Overall PASS needs both sets empty; a half that was not tested keeps an empty
                // set and so cannot fail the run.
                if (mLeftTopTouchPoints.isEmpty() && mRightBottomTouchPoints.isEmpty()) {
                    setGdResult(Defines.ResultType.PASS);
                } else {
                    setGdResult(Defines.ResultType.FAIL);
                }
                // After the result is set the activity ends; onDestroy then drops any messages
                // still queued.
                finish();
            }
        }

        // Builds a large centred verdict label sized to the width of the half it is added to.
        private void appendResultTextView(LinearLayout layoutView, String msg, int color) {
            TextView resultTextView = new TextView(MobileDoctor_Manual_ScreenFlatness.this);
            resultTextView.setTextSize(60);
            resultTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            resultTextView.setWidth(layoutView.getWidth());
            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // The 200 px top margin places the label below the top edge of the half.
            param.setMargins(10, 200, 10, 10);
            resultTextView.setLayoutParams(param);
            resultTextView.setText(msg);
            resultTextView.setTextColor(color);
            resultTextView.setGravity(Gravity.CENTER);
            layoutView.addView(resultTextView);
        }

    };

    /**
     * One recorded touch position in the touch view's own coordinates; equality works on whole
     * pixels through hashCode.
     */
    class TouchPoint {
        float x;
        float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
            Log.i(TAG, "newTouchPoint x=" +x +",y="+y);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            // Two points are equal exactly when their hash codes match, so a HashSet keeps one
            // entry per truncated pixel position.
            return ((hashCode()) == (obj.hashCode()));
        }

        @Override
        public int hashCode() {
            // Truncates both coordinates and packs them, e.g. (12.7, 340.2) gives 12 * 10000 + 340
            // = 120340.
            return (((int) x) * 10000 + (int) y);
        }
    }

    /**
     * True only when Build.MODEL matches none of the flip or fold checks below.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceMgr, GDBundle bundle) {
        return !isGalaxyZFlipModels() && !isGalaxyZFoldModels();
    }

    public boolean onPreStart(Context context) {

        return false;
    }

    /**
     * Returns the number of distinct pixel positions recorded, or 0 for a null set.
     */
    public int getTouchCounts(Set<TouchPoint> touchPoints) {
        if (touchPoints != null) {
            return touchPoints.size();
        }

        return 0;
    }

    /**
     * Formats up to 20 points as "x,y:" pairs in the set's iteration order, e.g. "12,340:15,342:",
     * and returns "NA" for a null or empty set.
     */
    public String getTouchPoints(Set<TouchPoint> touchPoints) {
        StringBuilder sb = new StringBuilder();

        int index = 20;
        if (touchPoints != null) {
            for (TouchPoint point : touchPoints) {
                if (index <= 0) {
                    break;
                } else {
                    index--;
                }
                sb.append(String.format("%d,%d:", (int) point.x, (int) point.y));
            }
        }

        if (sb.length() == 0) {
            return "NA";
        }
        return sb.toString();
    }

    /**
     * Always returns false, so every check that calls it sees no flip model.
     */
    private static boolean isGalaxyZFlipModels() {
        return false;
    }

    /**
     * A model qualifies when Build.MODEL contains any of the six listed substrings.
     */
    private static boolean isGalaxyZFoldModels() {
        if (Build.MODEL.contains("F926") || Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SCG11")
                || Build.MODEL.contains("F93") || Build.MODEL.contains("SC-55C") || Build.MODEL.contains("SCG16")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class handles creation itself, none of the setup below runs.
        if (handleOnCreate())
            return;
        Log.i(TAG, "onCreate");

        setContentView(R.layout.manual_screen_flatness);

        // An excepted code ends the test with NA before any fields are set, so setGdResult sees
        // null touch sets.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "ScreenFlatness excepted");
            finish();
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // Models outside the supported lists end with NS.
        if (!(isGalaxyZFlipModels() || isGalaxyZFoldModels())) {
            Log.i(TAG, "ScreenFlatness Not Supported");
            finish();
            setGdResult(Defines.ResultType.NS);
            return;
        }

        if (isGalaxyZFlipModels()) {
            mIsZFlipSeries = true;
        }

        // Both touch sets are created here and handed later to the touch views, which add to these
        // same instances.
        mLeftTopSelected = false;
        mRightBottomSelected = false;
        mLeftTopTouchPoints = new HashSet<TouchPoint>();
        mRightBottomTouchPoints = new HashSet<TouchPoint>();

        // Hides the status and navigation bars so the whole panel is available to the touch area.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_SCREENFLATNESS),
                getResources().getString(R.string.IDS_MANUAL_SCREENFLATNESS_GUIDE));
        // Uses the FAIL_SKIP result popup style; mOnClick maps its buttons to results.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        if (mIsZFlipSeries) {
            TextView leftDescriptionTextView = findViewById(R.id.textview_left_description);
            leftDescriptionTextView.setText(R.string.SCREEN_FLATNESS_TOP);
            TextView rightDescriptionTextView = findViewById(R.id.textview_right_description);
            rightDescriptionTextView.setText(R.string.SCREEN_FLATNESS_BOTTOM);
        }

        mLeftTopImageView = findViewById(R.id.imageview_left);
        // Each ACTION_DOWN toggles the left selection and swaps the image between active and
        // inactive.
        mLeftTopImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mLeftTopSelected) {
                            mLeftTopImageView.setImageResource(R.drawable.pass_active);
                            mLeftTopSelected = true;
                        } else {
                            mLeftTopImageView.setImageResource(R.drawable.pass_inactive);
                            mLeftTopSelected = false;
                        }
                        // The start button is enabled only while at least one half is selected;
                        // mStartButton is assigned later in onCreate, but this listener runs only
                        // on touches after onCreate returns.
                        if (!mLeftTopSelected && !mRightBottomSelected) {
                            mStartButton.setEnabled(false);
                        } else {
                            mStartButton.setEnabled(true);
                        }
                        break;
                }

                // Returning true consumes the gesture, so one tap toggles only once.
                return true;
            }
        });

        // Same toggle logic for the right or bottom half.
        mRightBottomImageView = findViewById(R.id.imageview_right);
        mRightBottomImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mRightBottomSelected) {
                            mRightBottomImageView.setImageResource(R.drawable.pass_active);
                            mRightBottomSelected = true;
                        } else {
                            mRightBottomImageView.setImageResource(R.drawable.pass_inactive);
                            mRightBottomSelected = false;
                        }
                        if (!mLeftTopSelected && !mRightBottomSelected) {
                            mStartButton.setEnabled(false);
                        } else {
                            mStartButton.setEnabled(true);
                        }
                        break;
                }

                return true;
            }
        });

        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot start a second run.
                view.setEnabled(false);
                // The left test is preferred; the right one then follows through the handler if it
                // was also selected.
                if (mLeftTopSelected) {
                    hideDescription();
                    startLeftScreenFlatnessTest();
                } else if (mRightBottomSelected) {
                    hideDescription();
                    startRightScreenFlatnessTest();
                }
            }
        });
        mStartButton.setEnabled(false);
    }

    /**
     * Replaces the whole screen with the run layout, fills the left half with a fresh touch view
     * and waits for the start button on the right half.
     */
    private void startLeftScreenFlatnessTest() {
        int width = Common.getDeviceWidth(this);
        int height = Common.getDeviceHeight(this);
        if (mIsZFlipSeries) {
            // setContentView discards the selection views, so their listeners no longer receive
            // touches.
            setContentView(R.layout.manual_screen_flatness_run_horizontal);
            height /= 2;
        } else {
            setContentView(R.layout.manual_screen_flatness_run);
            // Side-by-side halves share the width; e.g. a width of 2176 gives each half 1088.
            width /= 2;
        }
        LinearLayout layout = findViewById(R.id.left_root);
        layout.setMinimumWidth(width);
        layout.setMinimumHeight(height);
        mLeftTopTouchAreaView = new TouchAreaView(this, mLeftTopTouchPoints);
        // Clears whatever the layout declared in left_root so the touch view is its only child.
        layout.removeAllViews();
        layout.addView(mLeftTopTouchAreaView);

        // The trigger sits on the opposite half, away from the area being tested.
        mDiagStartButton = findViewById(R.id.right_start_button);
        mDiagStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                // Recording starts together with the 2000 ms expiry timer, so the window begins at
                // this press.
                mLeftTopTouchAreaView.setRecordTouchPoint(true);
                mLeftTopTouchAreaView.invalidate();
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_LEFT_SCREEN_TEST_TIME_EXPIRED, SCREEN_TEST_TIME_MS);
                // Nulling the field stops onKeyUp from pressing this button again.
                mDiagStartButton = null;

                LinearLayout rightRootLayout = (LinearLayout) findViewById(R.id.right_root);
                // The button's half is cleared and reused for the sweeping progress view.
                rightRootLayout.removeAllViews();
                mLeftDiagProgressView = new DiagProgressView(MobileDoctor_Manual_ScreenFlatness.this);
                rightRootLayout.addView(mLeftDiagProgressView);
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_LEFT_SCREEN_TEST_DIAG_PROGRESS_REFRESH,
                        SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
            }
        });
    }

    /**
     * Mirror of the left test, with the touch view in right_root and the trigger and progress view
     * in left_root.
     */
    private void startRightScreenFlatnessTest() {
        int width = Common.getDeviceWidth(this);
        int height = Common.getDeviceHeight(this);
        if (mIsZFlipSeries) {
            setContentView(R.layout.manual_screen_flatness_run_horizontal);
            height /= 2;
        } else {
            setContentView(R.layout.manual_screen_flatness_run);
            width /= 2;
        }
        LinearLayout layout = findViewById(R.id.right_root);
        layout.setMinimumWidth(width);
        layout.setMinimumHeight(height);
        mRightBottomTouchAreaView = new TouchAreaView(this, mRightBottomTouchPoints);
        layout.removeAllViews();
        layout.addView(mRightBottomTouchAreaView);

        mDiagStartButton = findViewById(R.id.left_start_button);
        mDiagStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                mRightBottomTouchAreaView.setRecordTouchPoint(true);
                mRightBottomTouchAreaView.invalidate();
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_RIGHT_SCREEN_TEST_TIME_EXPIRED, SCREEN_TEST_TIME_MS);
                mDiagStartButton = null;

                LinearLayout leftRootLayout = (LinearLayout) findViewById(R.id.left_root);
                leftRootLayout.removeAllViews();
                mRightDiagProgressView = new DiagProgressView(MobileDoctor_Manual_ScreenFlatness.this);
                leftRootLayout.addView(mRightDiagProgressView);
                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_RIGHT_SCREEN_TEST_DIAG_PROGRESS_REFRESH,
                        SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
            }
        });
    }

    /**
     * Draws a blurred green line that moves one step further on each invalidate from the refresh
     * loop.
     */
    class DiagProgressView extends View {
        int mI, mStep;

        public DiagProgressView(Context context) {
            super(context);
            mI = 0;
            mStep = 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The view is repainted from white on each refresh, so only the current line position
            // is visible.
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(20);
            paint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
            // The line sweeps the whole view once per test period, one step per refresh
            if (mIsZFlipSeries) {
                canvas.drawLine(mI, 0, mI, getHeight(), paint);
                if (mStep == 0) {
                    // The step is fixed on the first draw, e.g. a width of 1080 gives 1080 / (2000
                    // / 17) = 1080 / 117 = 9 px; a dimension below 117 yields 0, so the step is
                    // recomputed each draw and the line stays at 0.
                    mStep = getWidth() / (SCREEN_TEST_TIME_MS / SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
                }
            } else {
                canvas.drawLine(0, mI, getWidth(), mI, paint);
                if (mStep == 0) {
                    mStep = getHeight() / (SCREEN_TEST_TIME_MS / SCREEN_TEST_DIAG_PROGRESS_REFRESH_TIME_MS);
                }
            }
            // The first line is drawn at 0, and later lines advance by mStep per refresh.
            mI += mStep;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Black area that records touches into the shared set while recording is on and draws them as
     * green dots.
     */
    class TouchAreaView extends View {

        private boolean mIsRecord;
        private Set<TouchPoint> mTouchPoint;

        public TouchAreaView(Context context, Set<TouchPoint> touchPoint) {
            super(context);
            mTouchPoint = touchPoint;
            mIsRecord = false;
        }

        public void setRecordTouchPoint(boolean isRecord) {
            mIsRecord = isRecord;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches before the start press and after expiry are consumed but not stored.
            if (mIsRecord) {
                // Each motion event, including moves and the lift, adds a point; repeats on the
                // same pixel collapse in the set.
                mTouchPoint.add(new TouchPoint(event.getX(), event.getY()));
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(10);
            // All recorded points are redrawn on each invalidate, so the dots build up over the
            // window.
            for (TouchPoint point : mTouchPoint) {
                canvas.drawPoint(point.x, point.y, paint);
            }
            Log.i(TAG, "drawed");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        handleOnResume();
    }

    /**
     * Removes all queued timer and refresh messages so none runs after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        mMessagesHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the pass, fail and skip buttons to PASS, FAIL and USKIP; other ids go to the base
     * class.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                finish();
                setGdResult(Defines.ResultType.PASS);
                break;
            case R.id.btn_fail:
                finish();
                setGdResult(Defines.ResultType.FAIL);
                break;
            case R.id.btn_skip:
                finish();
                setGdResult(Defines.ResultType.USKIP);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Builds the result text and a notification bundle from the selection flags and both touch
     * sets, then hands the result on through setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AY", TAG, Utils.getResultString(result));
        resultTxt.addValue("LeftTopSelected", mLeftTopSelected);
        resultTxt.addValue("RightBottomSelected", mRightBottomSelected);
        // The sets are null when the test ended before they were created, e.g. on NA or NS; then
        // the text omits counts and points.
        if (mLeftTopTouchPoints != null) {
            resultTxt.addValue("LeftTopTouchCounts", getTouchCounts(mLeftTopTouchPoints));
            resultTxt.addValue("LeftTopTouchPoints", getTouchPoints(mLeftTopTouchPoints));
        }
        if (mRightBottomTouchPoints != null) {
            resultTxt.addValue("RightBottomTouchCounts", getTouchCounts(mRightBottomTouchPoints));
            resultTxt.addValue("RightBottomTouchPoints", getTouchPoints(mRightBottomTouchPoints));
        }

        // The bundle keys are always filled: getTouchCounts and getTouchPoints turn null sets into
        // 0 and "NA".
        sendDiagMessage(new GDNotiBundle("SCREEN_FLATNESS_INFO").putBoolean("LEFT_TOP_SELECTED", mLeftTopSelected)
                .putBoolean("RIGHT_BOTTOM_SELECTED", mRightBottomSelected)
                .putInt("LEFT_TOP_TOUCH_COUNTS", getTouchCounts(mLeftTopTouchPoints))
                .putString("LEFT_TOP_TOUCH_POINTS", getTouchPoints(mLeftTopTouchPoints))
                .putInt("RIGHT_BOTTOM_TOUCH_COUNTS", getTouchCounts(mRightBottomTouchPoints))
                .putString("RIGHT_BOTTOM_TOUCH_POINTS", getTouchPoints(mRightBottomTouchPoints)));

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    /**
     * Any diagnostic exception reported to this activity ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the bundle and transaction id and reports through the single-argument setGdResult.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int transactionId) {
        setGdResult(result);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Either volume key presses the waiting start button once, so the run can begin without
        // touching the screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mDiagStartButton != null) {
                mDiagStartButton.performClick();
                mDiagStartButton = null;
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
