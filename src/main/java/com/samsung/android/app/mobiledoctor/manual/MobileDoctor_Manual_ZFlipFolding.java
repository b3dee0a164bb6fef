/*
 * Runs a manual hinge test on a foldable device: the user must hold the fold at two angles, each
 * for five seconds, and then open the device flat for a pass. The folding-state sensor drives a
 * warm-up in the NOT_READY state: three strict close/open cycles, then ten seconds kept closed.
 * The main accelerometer is averaged over ten samples, and each average goes on the UI thread to
 * the handler for the current FoldingStatus and to SupportPeriodHandler. The sub accelerometer
 * only updates whether the device is lying on a table, and the angle handlers read that flag.
 * Pass, fail, skip and N/A are each reported through sendDiagResult and setGdResult, and
 * mIsResultSent keeps any second report from being sent.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Presentation;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.LtUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.List;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AY1", DiagOrder = 30360, Repair = false)
public class MobileDoctor_Manual_ZFlipFolding extends MobileDoctorBaseActivity {
    private static final String TAG = "ZFlipFolding";

    /**
     * Sensor type id passed to getDefaultSensor and matched in mAccListener; only the readings
     * from this sensor decide table placement.
     */
    private static final int SEM_ACCELEROMETER_SUB = 65687;

    /**
     * Bounds on zAngle used only by SupportPeriodHandler, which shows the guarantee message inside
     * 65..105 after the test has passed.
     */
    private static final int MIN_DEFAULT_ANGLE = 65;
    private static final int MAX_DEFAULT_ANGLE = 105;

    /**
     * First hold window on zAngle: 104..105, which the guide shows as 180 - zAngle, so 76 down to
     * 75 degrees.
     */
    private static final int DIAG_1ST_START_ANGLE = 104;
    private static final int DIAG_1ST_STOP_ANGLE = 105;
    /**
     * Once the hold starts, the window widens by this margin on each side, to 103..106, so small
     * jitter does not restart the five-second timer.
     */
    private static final int DIAG_1ST_MARGIN = 1;

    /**
     * Second hold window: zAngle 65..66, shown as 115..114 degrees, widened to 64..67 while
     * holding.
     */
    private static final int DIAG_2ND_START_ANGLE = 65;
    private static final int DIAG_2ND_STOP_ANGLE = 66;
    private static final int DIAG_2ND_MARGIN = 1;

    private static final int COLOR_WHITE = Color.argb(255, 255, 255, 255);
    private static final int COLOR_GREEN = Color.argb(255, 0, 255, 0);
    private static final int COLOR_BLACK = Color.argb(255, 0, 0, 0);
    private static final int COLOR_RED= Color.argb(255, 255, 0, 0);
    private static final int COLOR_BLUE= Color.argb(255, 0, 0, 255);
    /**
     * Background of the colour view until goReady sets it to white.
     */
    private static final int COLOR_DEFAULT = Color.argb(255, 255, 0, 255);

    /**
     * With a checker not marked successful in MIN_DONE or MAX_DONE, a zAngle of 135 or more (shown
     * as 45 degrees or less) returns the state to READY.
     */
    private static final int READY_ANGLE = 135;

    SensorManager mSensorManager;
    Sensor mMainAccSensor, mSubAccSensor;

    /**
     * Separate ten-sample windows: the main one feeds the state handlers and the sub one feeds
     * mIsPlacedOnTable.
     */
    private AccAverage mMainAverageCounter;
    private AccAverage mSubAverageCounter;
    private SupportPeriodHandler mSupportPeriodHandler;

    /**
     * Set by the first of doPass, doNA or the fail and skip buttons, so a result is sent once even
     * if more than one path runs.
     */
    private boolean mIsResultSent;

    /**
     * True for models whose name has a listed fragment; showTextSubDisplay then keeps the default
     * text size on the cover screen.
     */
    private boolean mIsVerticalFolderModel;

    private TextView mAppendixGuideTextView;
    private TextView mOperationGuideTextView;
    private TextView mResultTextView;
    private ImageView mImageView;

    /**
     * Each holds "F" until the matching state is reached and then "T"; getTriedHistory joins them
     * into the "try" value of the result.
     */
    private String mTriedMinEnter;
    private String mTriedMaxEnter;
    private String mTriedReady;

    /**
     * Static, so one toast is shared by all instances, and showToast cancels it before showing the
     * next.
     */
    private static Toast mToast;

    private TextView mMinPassTextView;
    private TextView mMaxPassTextView;

    private FreeStopChecker mMinFreeStopChecker;
    private FreeStopChecker mMaxFreeStopChecker;
    /**
     * Inclusive zAngle bounds for the hold in progress, set when MIN_ENTER or MAX_ENTER is
     * entered.
     */
    private long mFreeStopMinMarginAngle;
    private long mFreeStopMaxMarginAngle;
    /**
     * Written on the sub accelerometer path and read by the angle handlers; it stays false until
     * the first sub average arrives.
     */
    private boolean mIsPlacedOnTable;
    private FoldingStatus mFoldingStatus;

    private Sensor mFoldingSensor;

    private FoldingStateListener mFoldingSensorEvtListener;

    /**
     * Counts of close and open events in the warm-up; the listener advances them only in strict
     * alternation, and goReady zeroes them.
     */
    private int mFoldedCount;
    private int mUnfoldedCount;
    private boolean m3TimeFolded;
    /**
     * m10SecWaiting is true while the closed-for-ten-seconds countdown runs, and m10SecWaited is
     * true once it has reached zero.
     */
    private boolean m10SecWaiting;
    private boolean m10SecWaited;
    private long m10SecStartTime;

    /**
     * Created once on the cover display and reused, so later calls only change the text;
     * hideTextSubDisplay drops it.
     */
    private Presentation mSubDisplayTextDialog = null;
    private TextView mSubDisplayTextView = null;

    /**
     * Last countdown value drawn, so the guide and cover text change only when the whole second
     * changes.
     */
    private int mLastDisplayedSeconds = 0;

    /**
     * States follow the order listed; handleMinEnter and handleMaxEnter go back to NOT_READY
     * through goReady when the device leaves the table, and the DONE handlers can go back to
     * READY.
     */
    private enum FoldingStatus {
        NOT_READY,
        READY,
        MIN_ENTER,
        MIN_DONE,
        MAX_ENTER,
        MAX_DONE
    }

    /**
     * The folding listener is created here so that onCreate can register it right away.
     */
    public MobileDoctor_Manual_ZFlipFolding() {
        mFoldingSensorEvtListener = new FoldingStateListener();
    }

    /**
     * Clears the turn-screen-on flag before dismissing, and nulls both fields so the next
     * showTextSubDisplay builds a new presentation.
     */
    private void hideTextSubDisplay() {
        if (mSubDisplayTextDialog != null) {
            mSubDisplayTextDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            mSubDisplayTextDialog.dismiss();
        }

        mSubDisplayTextView = null;
        mSubDisplayTextDialog = null;
    }

    private void showTextSubDisplay(String message) {
        // No cover text is shown on any model whose name contains one of these fragments.
        if (Build.MODEL.contains("F92") || Build.MODEL.contains("F93") ||
                Build.MODEL.contains("F94") || Build.MODEL.contains("SC-55C") ||
                Build.MODEL.contains("SC-55D") || Build.MODEL.contains("SCG16") ||
                Build.MODEL.contains("SCG22") || Build.MODEL.contains("W9024")) {
            return;
        }

        DisplayManager mDM = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (mDM == null) {
            return;
        }

        // The second built-in display returned is taken as the cover screen.
        Display[] displays = mDM.getDisplays("com.samsung.android.hardware.display.category.BUILTIN");
        if (displays == null) {
            return;
        }

        Display coverDisplay = displays[1];
        Log.i(TAG, "init_DisplaySub coverDisplay : " + coverDisplay);

        if (coverDisplay != null) {
            // If a presentation already exists, only its text changes; otherwise one is built with
            // a full-size, centred text view on a white background.
            if (mSubDisplayTextDialog != null) {
                if (mSubDisplayTextView != null) {
                    mSubDisplayTextView.setText(message);
                }
            } else {
                Presentation mPresentation = new Presentation(this, coverDisplay);
                Log.i(TAG, "init_DisplaySub mPresentation : " + mPresentation);

                TextView mTextView = new TextView(this);
                mTextView.setText(message);
                mTextView.setBackgroundColor(getResources().getColor(R.color.white));

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                mTextView.setGravity(Gravity.CENTER);
                mPresentation.addContentView(mTextView, params);

                if (!mIsVerticalFolderModel) {
                    mTextView.setTextSize(40);
                }

                mSubDisplayTextDialog = mPresentation;
                mSubDisplayTextView = mTextView;
            }

            // show and the turn-screen-on flag are applied on every call, including reuse, so the
            // cover screen comes on for each update.
            mSubDisplayTextDialog.show();
            Window w = mSubDisplayTextDialog.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Handles the folding-state sensor's close, half-folded and open events while in NOT_READY,
     * and after it only an open, which lifts the power key block. The user must close and open
     * the device three times in strict alternation. Then the user closes it and keeps it closed
     * for ten seconds before the angle checks begin.
     */
    private class FoldingStateListener implements SensorEventListener {
        /**
         * Compared with event.values[0] as exact float values.
         */
        private static final float TABLE_MODE_EVENT_CLOSE = 0;
        private static final float TABLE_MODE_EVENT_HALF_FOLDED = 1;
        private static final float TABLE_MODE_EVENT_OPEN = 2;

        @Override
        public void onAccuracyChanged(Sensor sensor, int acc) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            // After NOT_READY only an open event is acted on, to lift the power key block, so
            // folding during the angle checks does not touch the counters.
            if (mFoldingStatus != FoldingStatus.NOT_READY) {
                // An open event still lifts the power key block that a close in NOT_READY set.
                if (event.values[0] == TABLE_MODE_EVENT_OPEN) {
                    LtUtil.setSystemKeyBlock(MobileDoctor_Manual_ZFlipFolding.this.getComponentName(),
                            KeyEvent.KEYCODE_POWER, false);
                }
                return;
            }

            float foldingState = event.values[0];

            Log.i(TAG, "FoldingStateListener, onSensorChanged event0 :  " + foldingState);

            if (foldingState == TABLE_MODE_EVENT_CLOSE) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_CLOSE");

                // The power key stays blocked while the device is closed in the warm-up, and the
                // next open lifts the block.
                LtUtil.setSystemKeyBlock(MobileDoctor_Manual_ZFlipFolding.this.getComponentName(),
                        KeyEvent.KEYCODE_POWER, true);

                // A close counts only when the counts are equal, so the sequence runs 1/0, 1/1,
                // 2/1, 2/2, 3/2, 3/3; a second close in a row, e.g. at 1/0, changes nothing and
                // only redraws the count.
                if (!m3TimeFolded && mFoldedCount == 0 && mUnfoldedCount == 0) {
                    ++mFoldedCount;
                    vibrate();
                } else if (!m3TimeFolded && mFoldedCount == 1 && mUnfoldedCount == 1) {
                    ++mFoldedCount;
                    vibrate();
                } else if (!m3TimeFolded && mFoldedCount == 2 && mUnfoldedCount == 2) {
                    ++mFoldedCount;
                    vibrate();
                }

                // The guide shows the counts as "(folded/unfolded)", e.g. "(2/1)".
                if (mFoldedCount < 3) {
                    Log.i(TAG, "mFoldedCont=" + mFoldedCount + " mUnfoldedCount=" + mUnfoldedCount);
                    setOperationGuideText(String.format("%s(%d/%d)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_READY_FOLDING_COUNT_MSG),
                            mFoldedCount, mUnfoldedCount));
                }

                // After three cycles, the first close starts the ten-second timer; a zero start
                // time means it can start only once per goReady.
                if (m3TimeFolded && !m10SecWaiting && !m10SecWaited && m10SecStartTime == 0) {
                    m10SecWaiting = true;
                    m10SecStartTime = System.currentTimeMillis();
                    hideBlockScreenNotification();
                }
            } else if (foldingState == TABLE_MODE_EVENT_HALF_FOLDED) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_HALF_FOLDED");

                // Any half fold during the countdown starts the whole warm-up over.
                if (m10SecWaiting) {
                    goReady();
                }
            } else if (foldingState == TABLE_MODE_EVENT_OPEN) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN");

                LtUtil.setSystemKeyBlock(MobileDoctor_Manual_ZFlipFolding.this.getComponentName(),
                        KeyEvent.KEYCODE_POWER, false);

                // An open during the countdown runs goReady first, so the counts are 0/0, none of
                // the branches below match, and the guide shows "(0/0)".
                if (m10SecWaiting) {
                    goReady();
                }

                if (!m3TimeFolded && mFoldedCount == 1 && mUnfoldedCount == 0) {
                    ++mUnfoldedCount;
                    vibrate();
                } else if (!m3TimeFolded && mFoldedCount == 2 && mUnfoldedCount == 1) {
                    ++mUnfoldedCount;
                    vibrate();
                } else if (!m3TimeFolded && mFoldedCount == 3 && mUnfoldedCount == 2) {
                    ++mUnfoldedCount;
                    vibrate();
                }

                if (mUnfoldedCount < 3) {
                    Log.i(TAG, "mFoldedCont=" + mFoldedCount + " mUnfoldedCount=" + mUnfoldedCount);
                    setOperationGuideText(String.format("%s(%d/%d)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_READY_FOLDING_COUNT_MSG),
                            mFoldedCount, mUnfoldedCount));
                }
            }

            // Runs after either event; at 3/3 the cycles are complete and the guide asks the user
            // to keep the device closed for ten seconds.
            if (!m3TimeFolded && mFoldedCount == 3 && mUnfoldedCount == 3) {
                m3TimeFolded = true;
                m10SecWaiting = false;
                setOperationGuideText(String.format("%s",
                        getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_READY_10_SEC_MSG)));
            }
        }
    };

    /**
     * Called for each averaged main sample in NOT_READY; the countdown advances only as averages
     * arrive, about once per ten sensor samples.
     */
    private void handleNOTREADY(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        // The sample after the countdown hits zero moves the state to READY, with a vibration.
        if (m3TimeFolded && m10SecWaited) {
            setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG);
            vibrate();

            mFoldingStatus = FoldingStatus.READY;
            mTriedReady = "T";

            Log.i(TAG, "mFoldingStatus READY");
        } else if (m3TimeFolded && m10SecWaiting) {
            long currTimeMillis = System.currentTimeMillis();
            // If 3.4 s have passed, elapsed is 3 and the guide shows 7; the first average after
            // the close shows 10.
            int elapsedSeconds = getElapsedSeconds(m10SecStartTime, currTimeMillis);
            int seconds = 10 - elapsedSeconds;

            // Because mLastDisplayedSeconds is reset to 0, a countdown value of 0 is never drawn,
            // but a negative value is.
            if (mLastDisplayedSeconds != seconds) {
                mLastDisplayedSeconds = seconds;
                hideBlockScreenNotification();
                setOperationGuideText(String.valueOf(seconds));
                // sub display
                showTextSubDisplay(String.format("%d", seconds));

                // Reaching zero or below ends the wait and removes the cover text; the READY move
                // comes on the next average.
                if (seconds <= 0) {
                    m10SecWaited = true;
                    hideTextSubDisplay();
                }
            }
        }
    }

    /**
     * Whole seconds by truncating division; 9999 ms gives 9.
     */
    private int getElapsedSeconds(long start, long end) {
        int elapsedSeconds = (int) ((end - start) / 1000);
        Log.i(TAG, "elapsed sec=" + elapsedSeconds);
        return elapsedSeconds;
    }

    private boolean isPlacedOnTable() {
        return mIsPlacedOnTable;
    }

    /**
     * Cancels the previous toast first, so a warning raised on every average does not build up a
     * queue.
     */
    private void showToast(int msgId) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT);
        if (mToast != null) {
            mToast.show();
        }
    }

    /**
     * Waits for the first hold angle with the device on the table; off the table it only warns and
     * stays in READY.
     */
    private void handleReady(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        if (isPlacedOnTable()) {
            // zAngle must be 104 or 105 to start the first hold.
            if (zAngle >= DIAG_1ST_START_ANGLE && zAngle <= DIAG_1ST_STOP_ANGLE) {
                setImageViewColor(COLOR_GREEN);
                setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_REMOVE_HAND_MSG);

                if (isPlacedOnTable()) {
                    mFoldingStatus = FoldingStatus.MIN_ENTER;
                    mTriedMinEnter = "T";

                    Log.i(TAG, "mFoldingStatus MIN_ENTER");

                    // Widens the window to 103..106 and resets the checker, so the five seconds
                    // count from this sample.
                    mFreeStopMinMarginAngle = DIAG_1ST_START_ANGLE - DIAG_1ST_MARGIN;
                    mFreeStopMaxMarginAngle = DIAG_1ST_STOP_ANGLE + DIAG_1ST_MARGIN;
                    mMinFreeStopChecker.reset();
                }
            } else {
                setImageViewColor(COLOR_WHITE);

                // Below zAngle 10 the degree value is left out; at 120 the guide shows 60.
                if (isAngleDisplay(zAngle)) {
                    setOperationGuideText(String.format("%s (%d%s)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG),
                            180 - zAngle,getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_DEGREE)));
                } else {
                    setOperationGuideText(String.format("%s",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG)));
                }
            }
        } else {
            showToast(R.string.IDS_FAULTY_SUB_ZFLIP_REMOVE_HAND_TOAST_MSG);
        }
    }

    /**
     * Checks that the first fold is held still within the widened window for five seconds with the
     * device on the table.
     */
    private void handleMinEnter(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        if (isPlacedOnTable()) {
            // Leaving 103..106 restarts the timer, so the five seconds must be unbroken.
            if (zAngle < mFreeStopMinMarginAngle || zAngle > mFreeStopMaxMarginAngle) {
                setImageViewColor(COLOR_WHITE);
                mMinFreeStopChecker.reset();

                if (isAngleDisplay(zAngle)) {
                    setOperationGuideText(String.format("%s (%d%s)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG),
                            180 - zAngle, getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_DEGREE)));
                } else {
                    setOperationGuideText(String.format("%s",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG)));
                }
            } else {
                setImageViewColor(COLOR_GREEN);

                // Seconds since the last reset, i.e. since the angle last came back into the
                // window.
                int elapsedSeconds = mMinFreeStopChecker.getElapsedSeconds();

                if (elapsedSeconds >= 5) {
                    mMinFreeStopChecker.setResult(true);
                    mFoldingStatus = FoldingStatus.MIN_DONE;

                    Log.i(TAG, "mFoldingStatus MIN_DONE SUCCESS");

                    setImageViewColor(COLOR_WHITE);
                    setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MAX_ENTER1_MSG);
                    mMinPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_PASS_MSG);
                    mMinPassTextView.setTextColor(COLOR_BLUE);
                } else {
                    // Shows the seconds left, e.g. "(3)" after 2 s.
                    setOperationGuideText(String.format("%s (%d)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_CHECKING_MSG),
                            5 - elapsedSeconds));
                }
            }
        } else {
            // Lifting the device during the hold cancels it and runs goReady, so the warm-up must
            // be repeated.
            showToast(R.string.IDS_FAULTY_SUB_ZFLIP_REMOVE_HAND_TOAST_MSG);
            goReady();
        }
    }

    /**
     * After the first hold passes, waits for the second angle and then MAX_ENTER, which needs the
     * table as well.
     */
    private void handleMinDone(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        // The first checker is not marked successful here, so the next state can only be READY,
        // once the device is opened to READY_ANGLE or more; both results are then cleared.
        if (!mMinFreeStopChecker.isSuccess()) {
            setImageViewColor(COLOR_WHITE);

            if (zAngle >= READY_ANGLE) {
                setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG);
                vibrate();

                mFoldingStatus = FoldingStatus.READY;
                mMinPassTextView.setText("");
                mMinFreeStopChecker.reset();
                mMaxPassTextView.setText("");
                mMaxFreeStopChecker.reset();

                Log.i(TAG, "mFoldingStatus READY from MIN_DONE");
            }

            return;
        }

        // zAngle must be 65 or 66; the view turns green even off the table, but the state does not
        // change until the device is placed.
        if ((zAngle < DIAG_2ND_START_ANGLE || zAngle > DIAG_2ND_STOP_ANGLE)
                || !mMinFreeStopChecker.isSuccess()) {
            setImageViewColor(COLOR_WHITE);

            if (isAngleDisplay(zAngle)) {
                setOperationGuideText(String.format("%s (%d)",
                        getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MAX_ENTER1_MSG),
                        180 - zAngle));
            } else {
                setOperationGuideText(String.format("%s",
                        getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MAX_ENTER1_MSG)));
            }
        } else {
            setImageViewColor(COLOR_GREEN);
            setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_REMOVE_HAND_MSG);

            if (isPlacedOnTable()) {
                mFoldingStatus = FoldingStatus.MAX_ENTER;
                mTriedMaxEnter = "T";

                Log.i(TAG, "mFoldingStatus MAX ENTER");

                // Window widened to 64..67 for the second hold.
                mFreeStopMinMarginAngle = DIAG_2ND_START_ANGLE - DIAG_2ND_MARGIN;
                mFreeStopMaxMarginAngle = DIAG_2ND_STOP_ANGLE + DIAG_2ND_MARGIN;
                mMaxFreeStopChecker.reset();
            }
        }
    }

    /**
     * Same hold check as handleMinEnter, for the second angle.
     */
    private void handleMaxEnter(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        if (isPlacedOnTable()) {
            if (zAngle < mFreeStopMinMarginAngle || zAngle > mFreeStopMaxMarginAngle) {
                setImageViewColor(COLOR_WHITE);
                mMaxFreeStopChecker.reset();

                if (isAngleDisplay(zAngle)) {
                    setOperationGuideText(String.format("%s (%d)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MAX_ENTER1_MSG),
                            180 - zAngle));
                } else {
                    setOperationGuideText(String.format("%s",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MAX_ENTER1_MSG)));
                }
            } else {
                setImageViewColor(COLOR_GREEN);

                int elapsedSeconds = mMaxFreeStopChecker.getElapsedSeconds();

                // On success, the result popup now also offers pass, and the device must be opened
                // flat to finish.
                if (elapsedSeconds >= 5) {
                    mMaxFreeStopChecker.setResult(true);
                    mFoldingStatus = FoldingStatus.MAX_DONE;

                    Log.i(TAG, "mFoldingStatus MAX DONE SUCCESS");

                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);

                    setImageViewColor(COLOR_WHITE);
                    setAppendixGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_TO_NEXT_MSG);
                    mMaxPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_PASS_MSG);
                    mMaxPassTextView.setTextColor(COLOR_BLUE);

                    if (mResultTextView != null) {
                        mResultTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_PASS_MSG);
                    }
                } else {
                    setOperationGuideText(String.format("%s (%d)",
                            getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_CHECKING_MSG),
                            5 - elapsedSeconds));
                }
            }
        } else {
            showToast(R.string.IDS_FAULTY_SUB_ZFLIP_REMOVE_HAND_TOAST_MSG);
            goReady();
        }
    }

    /**
     * After both holds, waits for the main accelerometer's z axis to be near vertical.
     */
    private void handleMaxDone(long[] angle) {
        if (angle == null) {
            return;
        }

        long zAngle = angle[2];

        if (!mMaxFreeStopChecker.isSuccess()) {
            setImageViewColor(COLOR_WHITE);

            if (zAngle >= READY_ANGLE) {
                setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_MIN_ENTER1_MSG);
                vibrate();

                mFoldingStatus = FoldingStatus.READY;
                mMinPassTextView.setText("");
                mMinFreeStopChecker.reset();
                mMaxPassTextView.setText("");
                mMaxFreeStopChecker.reset();

                Log.i(TAG, "mFoldingStatus READY from MAX_DONE");
            }

            return;
        }

        // zAngle of 3 or less means the main body lies flat, face up, within 3 degrees; both
        // checkers must be marked successful.
        if (zAngle <= 3 && mMinFreeStopChecker.isSuccess() && mMaxFreeStopChecker.isSuccess()) {
            doPass();
        }
    }

    /**
     * Vibrates for 500 ms; does nothing if the service is missing.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }

    private void setImageViewColor(int color) {
        if (mImageView != null) {
            mImageView.setBackgroundColor(color);
        }
    }

    /**
     * Turns one accelerometer reading into the angle in degrees between each axis and the measured
     * vector; (0, 0, 9.81) gives (90, 90, 0).
     */
    private long[] getAngle(float[] values) {
        long[] ret = null;

        // Readings without exactly three values give null, which putAccs ignores.
        if (values == null || values.length != 3) {
            return null;
        }

        float xValue = values[0];
        float yValue = values[1];
        float zValue = values[2];

        double absValue = Math.sqrt(xValue * xValue + yValue * yValue + zValue * zValue);

        // For an all-zero reading the divisions give NaN, and Math.round(NaN) is 0.
        long xAngle = Math.round(Math.acos(xValue / absValue) * 180.0 / 3.141592);
        long yAngle = Math.round(Math.acos(yValue / absValue) * 180.0 / 3.141592);
        long zAngle = Math.round(Math.acos(zValue / absValue) * 180.0 / 3.141592);

        ret = new long[3];
        ret[0] = xAngle;
        ret[1] = yAngle;
        ret[2] = zAngle;

        return ret;
    }

    /**
     * One listener serves both accelerometers and tells them apart by sensor type.
     */
    SensorEventListener mAccListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                // Main accelerometer: averages the angles and runs the state machine on the UI
                // thread.
                case Sensor.TYPE_ACCELEROMETER: {
                    mMainAverageCounter.putAccs(getAngle(event.values.clone()));
                    final long[] angle = mMainAverageCounter.getAverage();

                    // getAverage is null except when the ring index has just wrapped, i.e. every
                    // tenth stored sample.
                    if (angle == null) {
                        return;
                    }

                    // SupportPeriodHandler runs before the state handler, so a state handler that
                    // sets the guide text overwrites its text for that sample.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSupportPeriodHandler.handleAngle(angle);

                            if (angle != null) {
                                switch (mFoldingStatus) {
                                    case NOT_READY:
                                        handleNOTREADY(angle);
                                        break;
                                    case READY:
                                        handleReady(angle);
                                        break;
                                    case MIN_ENTER:
                                        handleMinEnter(angle);
                                        break;
                                    case MIN_DONE:
                                        handleMinDone(angle);
                                        break;
                                    case MAX_ENTER:
                                        handleMaxEnter(angle);
                                        break;
                                    case MAX_DONE:
                                        handleMaxDone(angle);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
                break;
                // Sub accelerometer: each ten-sample average sets the table placement.
                case SEM_ACCELEROMETER_SUB: {
                    mSubAverageCounter.putAccs(getAngle(event.values.clone()));
                    final long[] angle = mSubAverageCounter.getAverage();

                    if (angle == null) {
                        return;
                    }

                    if (angle != null) {
                        mIsPlacedOnTable = isPlaceOnTable(angle[0], angle[1], angle[2]);
                    }
                }
                break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * True for models with the listed name fragments or for those the Common helpers report.
     */
    private static boolean isFlexModeSupport() {
        if (Build.MODEL.contains("F70") || Build.MODEL.contains("SCV47") ||
                Build.MODEL.contains("SCG04") || Common.isFolderableModels() ||
                Common.hasMidSubDispModel()) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when the accelerometer flag is false or flex mode is unsupported.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo,
                                             GDBundle bundle) {
        return !DeviceInfoManager.mAccelerometer || !isFlexModeSupport();
    }

    /**
     * Sets up the result state, registers the folding sensor, finds the views and starts in
     * NOT_READY.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class can take over creation, and then nothing here runs.
        if (handleOnCreate()) {
            return;
        }

        mIsVerticalFolderModel = false;

        if (Build.MODEL.contains("F707") || Build.MODEL.contains("F700")
                || Build.MODEL.contains("SCV47")) {
            mIsVerticalFolderModel = true;
        }

        // Set before any early exit, because doNS and doNA reach setGdResult, which reads these
        // through getTriedHistory.
        mTriedMinEnter = "F";
        mTriedMaxEnter = "F";
        mTriedReady = "F";
        mIsResultSent = false;
        mFoldingStatus = FoldingStatus.NOT_READY;

        Log.i(TAG, "mFoldingStatus NOT_READY");

        mIsPlacedOnTable = false;
        mMinFreeStopChecker = new FreeStopChecker();
        mMaxFreeStopChecker = new FreeStopChecker();

        // No accelerometer, an excepted diag code or no flex mode ends the test as NS.
        if (!DeviceInfoManager.mAccelerometer || isExceptedTest(getDiagCode()) || !isFlexModeSupport()) {
            Log.i(TAG, "Not Support zflip folding feature - N/A");

            doNS();

            return;
        }

        setContentView(R.layout.zflip_folding);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (mSensorManager != null) {
            // folding state sensor type
            List<Sensor> sensors = mSensorManager.getSensorList(65695);
            // An empty list makes get(0) throw, which ends the test as N/A.
            if (sensors != null) {
                try {
                    mFoldingSensor = sensors.get(0);
                } catch (Exception e) {
                    e.printStackTrace();

                    Log.e(TAG, "foldStateSensor failed.");

                    doNA();

                    return;
                }

                if (mFoldingSensor != null) {
                    mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    Log.i(TAG, "FoldingStateListener, registered.");
                }
            }
        }

        // These must exist before onResume registers mAccListener, whose callbacks use them.
        mMainAverageCounter = new AccAverage();
        mSubAverageCounter = new AccAverage();
        mSupportPeriodHandler = new SupportPeriodHandler();

        mImageView = findViewById(R.id.color_image_view);
        mAppendixGuideTextView = findViewById(R.id.appendix_guide);
        mOperationGuideTextView = findViewById(R.id.operation_guide);
        mResultTextView = findViewById(R.id.result_section);
        mMinPassTextView = findViewById(R.id.min_test_result);
        mMaxPassTextView = findViewById(R.id.max_test_result);

        mImageView.setBackgroundColor(COLOR_DEFAULT);

        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING),
                getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_GUIDE));
        // Only fail and skip are offered until handleMaxEnter sets PASS_FAIL_SKIP.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSubAccSensor = mSensorManager.getDefaultSensor(SEM_ACCELEROMETER_SUB);

        // Applies the current system configuration once at start.
        onConfigurationChanged(Resources.getSystem().getConfiguration());

        // Must follow the findViewById calls, because goReady writes to the result text views
        // without null checks.
        goReady();
    }

    private void setOperationGuideText(int strId) {
        if (mOperationGuideTextView != null) {
            mOperationGuideTextView.setText(strId);
        }
    }

    private void setOperationGuideText(String strId) {
        if (mOperationGuideTextView != null) {
            mOperationGuideTextView.setText(strId);
        }
    }

    private void setOperationGuideTextColor(int color) {
        if (mOperationGuideTextView != null) {
            mOperationGuideTextView.setTextColor(color);
        }
    }

    private void setOperationGuideBackgroundColor(int color) {
        if (mOperationGuideTextView != null) {
            mOperationGuideTextView.setBackgroundColor(color);
        }
    }

    private void setAppendixGuideText(int strId) {
        if (mAppendixGuideTextView != null) {
            mAppendixGuideTextView.setText(strId);
        }
    }

    private void setAppendixGuideText(String strId) {
        if (mAppendixGuideTextView != null) {
            mAppendixGuideTextView.setText(strId);
        }
    }

    private void setAppendixGuideTextColor(int color) {
        if (mAppendixGuideTextView != null) {
            mAppendixGuideTextView.setTextColor(color);
        }
    }

    /**
     * Resets the warm-up counters, flags and both checkers, clears both results, and returns to
     * NOT_READY.
     */
    private void goReady() {
        mFoldedCount = 0;
        mUnfoldedCount = 0;
        m3TimeFolded = false;
        m10SecWaited = false;
        m10SecWaiting = false;
        mLastDisplayedSeconds = 0;
        m10SecStartTime = 0;

        // Shows an empty cover presentation, building it if needed.
        showTextSubDisplay("");

        mFoldingStatus = FoldingStatus.NOT_READY;

        Log.i(TAG, "mFoldingStatus NOT_READY");

        setImageViewColor(COLOR_WHITE);
        setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_READY_MSG);
        mMinPassTextView.setText("");
        mMinFreeStopChecker.reset();
        mMaxPassTextView.setText("");
        mMaxFreeStopChecker.reset();
    }

    /**
     * Starts both accelerometers at game rate and keeps the screen on and shown over the lock
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) {
            return;
        }

        if (mSensorManager != null) {
            mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mAccListener, mSubAccSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Dismisses the cover text and unregisters both listeners if doPass has not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideTextSubDisplay();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccListener);
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            Log.i(TAG, "FoldingStateListener, unregistered.");
        }
    }

    /**
     * Reached from handleMaxDone or the pass button; it stops sensing and screen flags before
     * reporting.
     */
    private void doPass() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccListener);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            Log.i(TAG, "FoldingStateListener, unregistered.");
        }
        // With the manager nulled, onDestroy skips a second unregister.
        mSensorManager = null;

        Log.i(TAG, "Accelerometer test pass and go to next TC");

        finish();

        // finish has already been called, so only the report is skipped when a result was sent.
        if (mIsResultSent) {
            return;
        }

        mIsResultSent = true;

        sendDiagResult("zflipfolding||pass");
        setGdResult(Defines.ResultType.PASS);

        Log.i(TAG, "[total count] pass");
    }

    /**
     * Reports NS through setGdResult only; it neither checks nor sets mIsResultSent and sends no
     * diag string.
     */
    private void doNS() {
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Reports N/A once, both as the "zflipfolding||na" string and as the GD result.
     */
    private void doNA() {
        finish();

        if (mIsResultSent) {
            return;
        }

        mIsResultSent = true;

        sendDiagResult("zflipfolding||na");
        setGdResult(Defines.ResultType.NA);

        Log.i(TAG, "[total count] na");
    }

    /**
     * Fail and skip report once, like doNA; pass delegates to doPass, and other ids go to the base
     * class.
     */
    @Override
    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.btn_fail:

                Log.i(TAG, "Accelerometer test pass and go to next TC");

                finish();

                if (mIsResultSent) {
                    return;
                }

                mIsResultSent = true;

                sendDiagResult("zflipfolding||fail");
                setGdResult(Defines.ResultType.FAIL);

                Log.i(TAG, "[total count] fail");

                break;
            case R.id.btn_pass:
                doPass();

                break;
            case R.id.btn_skip:
                Log.i(TAG, "Accelerometer test pass and go to next TC");

                finish();

                if (mIsResultSent) {
                    return;
                }

                mIsResultSent = true;

                sendDiagResult("zflipfolding||skip");
                setGdResult(Defines.ResultType.USKIP);

                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(v);
        }
    }

    /**
     * After the test passes (MAX_DONE), shows whether the current zAngle is inside the free-stop
     * guarantee range, with bounds that shift by the margin depending on direction.
     */
    private class SupportPeriodHandler {
        private boolean mIsInGuarantee;
        private boolean mIsStateToggle;
        private long mLastAngle;

        private static final int MARGIN_ANGLE = DIAG_2ND_MARGIN;
        private static final int DEFAULT_RECOVER_MARGIN_ANGLE = 10;

        private long mMinCreteriaAngle;
        private long mMaxCreteriaAngle;

        public SupportPeriodHandler() {
            mIsInGuarantee = false;
            mIsStateToggle = false;
            mLastAngle = 0;
            // Starts at 64..105.
            mMinCreteriaAngle = MIN_DEFAULT_ANGLE - MARGIN_ANGLE;
            mMaxCreteriaAngle = MAX_DEFAULT_ANGLE;
        }

        /**
         * True when curr is at least the stored angle; e.g. 100 then 104 gives true. It is called
         * only on toggles, so the stored angle is the one at the last toggle.
         */
        public boolean isAngleIncreased(long curr) {
            long last = mLastAngle;
            mLastAngle = curr;
            return (last - curr) <= 0;
        }

        private void updateText() {
            if (mIsInGuarantee) {
                setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_FREE_STOP_GUARANTEE_MSG);
                setOperationGuideTextColor(COLOR_BLACK);
                setOperationGuideBackgroundColor(COLOR_GREEN);
            } else {
                setOperationGuideText(R.string.IDS_FAULTY_SUB_ZFLIP_FOLDING_FREE_STOP_NOT_GUARANTEE_MSG);
                setOperationGuideTextColor(COLOR_BLACK);
                setOperationGuideBackgroundColor(COLOR_RED);
            }
        }

        /**
         * Does nothing outside MAX_DONE; off the table it blanks the guide, otherwise it updates
         * the bounds and message on each average.
         */
        public void handleAngle(long[] angle) {
            if (mFoldingStatus == FoldingStatus.MAX_DONE) {
                if (!isPlacedOnTable()) {
                    setOperationGuideText("");
                    setOperationGuideBackgroundColor(COLOR_WHITE);
                    return;
                }

                if (angle != null) {
                    long zAngle = angle[2];

                    // A toggle is a change in whether zAngle is inside the current bounds compared
                    // with the last sample.
                    if (zAngle >= mMinCreteriaAngle && zAngle <= mMaxCreteriaAngle) {
                        if (!mIsInGuarantee) {
                            mIsStateToggle = true;
                            mIsInGuarantee = true;
                        } else {
                            mIsStateToggle = false;
                        }
                    } else {
                        if (mIsInGuarantee) {
                            mIsStateToggle = true;
                            mIsInGuarantee = false;
                        } else {
                            mIsStateToggle = false;
                        }
                    }

                    // On a toggle with a rising or equal angle the bounds become 64..104; with a
                    // falling angle they become 66..106.
                    if (mIsStateToggle) {
                        if (isAngleIncreased(zAngle)) {
                            mMinCreteriaAngle = MIN_DEFAULT_ANGLE - MARGIN_ANGLE;
                            mMaxCreteriaAngle = DIAG_1ST_START_ANGLE;
                        } else {
                            mMinCreteriaAngle = MIN_DEFAULT_ANGLE + MARGIN_ANGLE;
                            mMaxCreteriaAngle = MAX_DEFAULT_ANGLE + MARGIN_ANGLE;
                        }
                    }

                    // Far from both edges, the bounds return to 65..105: zAngle below 55, from 76
                    // to 94, or above 115; this runs after the toggle step and overrides it.
                    if (zAngle < MIN_DEFAULT_ANGLE - DEFAULT_RECOVER_MARGIN_ANGLE ||
                            (zAngle > MIN_DEFAULT_ANGLE + DEFAULT_RECOVER_MARGIN_ANGLE &&
                                    zAngle < MAX_DEFAULT_ANGLE - DEFAULT_RECOVER_MARGIN_ANGLE) ||
                            zAngle > MAX_DEFAULT_ANGLE + DEFAULT_RECOVER_MARGIN_ANGLE) {
                        mMinCreteriaAngle = MIN_DEFAULT_ANGLE;
                        mMaxCreteriaAngle = MAX_DEFAULT_ANGLE;
                    }

                    updateText();
                }
            }
        }
    }

    /**
     * Ring buffer of the last ten angle triples, averaged as one block each time it wraps.
     */
    private class AccAverage {
        private static final int COUNT = 10;

        private long[] mAccXs;
        private long[] mAccYs;
        private long[] mAccZs;

        private int mIndex;

        public AccAverage() {
            mAccXs = new long[COUNT];
            mAccYs = new long[COUNT];
            mAccZs = new long[COUNT];

            mIndex = 0;
        }

        /**
         * A null or short input leaves the index unchanged, so if the index was already 0, the
         * next getAverage returns the previous block again.
         */
        public void putAccs(long[] accs) {
            if (accs == null || accs.length < 3) {
                return;
            }

            long x = accs[0];
            long y = accs[1];
            long z = accs[2];

            mAccXs[mIndex] = x;
            mAccYs[mIndex] = y;
            mAccZs[mIndex] = z;

            mIndex++;

            if (mIndex >= COUNT) {
                mIndex = 0;
            }
        }

        /**
         * Non-null only right after the tenth, twentieth, and so on, stored sample.
         */
        public long[] getAverage() {
            // execute get average after adding COUNT times
            if (mIndex != 0) {
                return null;
            }

            long[] avgs = new long[3];

            avgs[0] = getAverage(mAccXs);
            avgs[1] = getAverage(mAccYs);
            avgs[2] = getAverage(mAccZs);

            return avgs;
        }

        /**
         * Integer division truncates; a sum of 1045 gives 104.
         */
        private long getAverage(long[] data) {
            long sum = 0;

            for (int i = 0; i < COUNT; i++) {
                sum += data[i];
            }

            return sum / COUNT;
        }
    }

    /**
     * Ready, min-enter and max-enter flags in that order; "TTF" means the first hold was started
     * but the second never was.
     */
    private String getTriedHistory() {
        return mTriedReady + mTriedMinEnter + mTriedMaxEnter;
    }

    /**
     * Builds the GD result with the "try" history and hands it to setResult with this test's diag
     * code.
     */
    private void setGdResult(Defines.ResultType type) {
        GdResultTxt gdResultTxt = new GdResultTxt("AY", "zflipfolding", Utils.getResultString(type));
        gdResultTxt.addValue("try", getTriedHistory());

        setResult(type, new GdResultTxtBuilder(this,
                Utils.getResultString(type),
                getDiagCode(), "", gdResultTxt));
    }

    /**
     * Any GD exception is reported as N/A.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Routes the base class's result call to the local builder, ignoring the bundle and fail
     * count.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int failCount) {
        setGdResult(resultType);
    }

    /**
     * The guide shows a degree value only when zAngle is 10 or more.
     */
    private boolean isAngleDisplay(long zAngle) {
        return zAngle >= 10;
    }

    /**
     * Timer and pass flag for one hold; reset restarts the timer and clears the flag.
     */
    private class FreeStopChecker {
        private long mStartTime;
        private boolean mResult;

        public FreeStopChecker() {
            reset();
        }

        public void reset() {
            mStartTime = SystemClock.elapsedRealtime();
            mResult = false;
        }

        public int getElapsedSeconds() {
            // Whole seconds since reset, taken modulo 60, so 65 s reads as 5.
            return ((int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000)) % 60;
        }

        /**
         * Compares the modulo-60 seconds with the given limit.
         */
        public boolean isTimeOver(long timeOver) {
            return getElapsedSeconds() >= timeOver;
        }

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean isSuccess() {
            return mResult;
        }
    }

    /**
     * On the table means the x and y axes are within 3 degrees of horizontal and z is within 3
     * degrees of the measured vector.
     */
    private boolean isPlaceOnTable(long xAngle, long yAngle, long zAngle) {
        if (xAngle >= 87 && xAngle <= 93
                && yAngle >= 87 && yAngle <= 93
                && zAngle >= -3 && zAngle <= 3) {
            return true;
        }

        return false;
    }
}
