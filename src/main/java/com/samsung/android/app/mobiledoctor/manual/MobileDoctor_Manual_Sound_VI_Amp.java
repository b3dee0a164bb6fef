/*
 * Runs a manual speaker check that plays a bundled clip at full music volume and judges each
 * speaker channel from temperature readings in sysfs files. onCreate builds the screen only on
 * supported models not excluded from testing, and the start button launches a background thread
 * that runs startViAmpDiag for fifteen seconds while counting down on the button. The per-channel
 * failure flags from that run choose between doPass and doFail. The skip, pass and fail buttons
 * reach the same result methods, whose stopViAmpDiag call aborts a running countdown. Every result
 * path stops playback, finishes the activity and reports through setGdResult, and a headset-plug
 * receiver keeps the start button disabled while a headset is plugged in.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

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

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "AH6", DiagOrder = 30280, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_VI_Amp extends MobileDoctorBaseActivity {
    private static final String TAG = "VI_Amp";

    /**
     * True while startViAmpDiag is between starting playback and its final check; stopViAmpDiag
     * clears it, so the polling loop notices within about one second and returns false.
     */
    private boolean mIsTestRunning;
    private String mTotalResult;

    /**
     * Countdown shown on the start button: the click sets it to 15 and the UI thread subtracts one
     * per loop second, so it shows 0 after a full run.
     */
    private int mWaitCount;
    private Button mStartButton;
    private MediaPlayer mMediaPlayer;
    private boolean mIsPlugged = false;
    /**
     * Failure tags that doFail appends and setGdResult attaches to FAIL results; onCreate resets
     * it to empty.
     */
    private String mFailAppendix = "";

    /**
     * Per-channel verdicts, cleared at the start of each run and set from the readings afterwards;
     * any flag that is true leads the worker thread to doFail.
     */
    private boolean mRightAmpFailure = false;
    private boolean mRightSpkFailure = false;
    private boolean mLeftAmpFailure = false;
    private boolean mLeftSpkFailure = false;
    private MusicIntentReceiver myReceiver;


    /**
     * Returns true when the model does not support the VI amp test.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager,
                                             GDBundle gdBundle) {
        // Returns true for unsupported models, so a caller reading true skips this unit.
        return !isViAmpSupportedModel();
    }

    private static boolean isViAmpSupportedModel() {
        boolean isViamp_on = false;
        String modelName = Build.MODEL;
        // Support is a substring match on the build model, so any model string containing G97
        // qualifies.
        if (modelName.contains("G97") == true) {
            isViamp_on = true;
        }
        return isViamp_on;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate reports true, the rest of setup is skipped and no receiver is
        // registered.
        if (handleOnCreate()) {
            return;
        }

        mFailAppendix = "";
        mIsPlugged = false;
        // Setup runs only when this diag code is not excluded and the model is supported;
        // otherwise the else branch closes the screen and reports NS.
        if (!isExceptedTest(getDiagCode()) && isViAmpSupportedModel()) {
            setContentView(R.layout.sound_vi_amp);
            setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_VI_AMP), "");
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
            myReceiver = new MusicIntentReceiver();
            IntentFilter intent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // From Android O on, the flag-taking overload registers the receiver as exported;
            // older versions use the two-argument form. The headset-plug broadcast is sticky, so
            // the receiver also learns the current plug state soon after registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(myReceiver, intent, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(myReceiver, intent);
            }
            mStartButton = (Button) findViewById(R.id.start_sound);
            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The countdown starts at 15 to match the fifteen one-second waits in
                    // startViAmpDiag.
                    mWaitCount = 15;
                    mStartButton.setText(String.valueOf(mWaitCount));
                    mStartButton.setEnabled(false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // startViAmpDiag returns false when the run is stopped early or no
                            // AudioManager is available; then no result is reported here and only
                            // the button is re-enabled.
                            if (startViAmpDiag()) {
                                if (mLeftAmpFailure || mLeftSpkFailure
                                        || mRightAmpFailure || mRightSpkFailure) {
                                    doFail();
                                } else {
                                    doPass();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mStartButton.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }
            });

            if (mIsPlugged) {
                mStartButton.setEnabled(false);
            }
        } else {
            this.finish();
            setGdResult(Defines.ResultType.NS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleOnResume();
    }

    @Override
    protected void onDestroy() {
        // myReceiver stays null when onCreate returned early or took the unsupported branch, so
        // unregistering is skipped in those cases.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Calls stopViAmpDiag first so that any countdown still running sees mIsTestRunning false and
     * reports nothing more. The toast goes through runOnUiThread because this method may run on
     * the worker thread.
     */
    private void doPass() {
        stopViAmpDiag();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MobileDoctor_Manual_Sound_VI_Amp.this, R.string.pass, Toast.LENGTH_SHORT).show();
            }
        });

        mTotalResult = "pass";

        String resultMessage = "VIAmp||" + mTotalResult;
        this.finish();
        sendDiagResult(resultMessage);
        setGdResult(Defines.ResultType.PASS);
        Log.i(TAG, "[total count] pass");
    }

    private void doFail() {
        stopViAmpDiag();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MobileDoctor_Manual_Sound_VI_Amp.this, R.string.fail, Toast.LENGTH_SHORT).show();
            }
        });

        mTotalResult = "fail";

        String resultMessage = "VIAmp||" + mTotalResult;
        // With only the left speaker and right amp flags set, the message becomes
        // VIAmp||fail||L_SPK_FAIL&&R_AMP_FAIL&&, in the fixed order left speaker, left amp, right
        // speaker, right amp.
        String failMessage = resultMessage + "||";

        if (mLeftSpkFailure) {
            failMessage += "L_SPK_FAIL&&";
            mFailAppendix += "L_SPK_FAIL&&";
        }
        if (mLeftAmpFailure) {
            failMessage += "L_AMP_FAIL&&";
            mFailAppendix += "L_AMP_FAIL&&";
        }
        if (mRightSpkFailure) {
            failMessage += "R_SPK_FAIL&&";
            mFailAppendix += "R_SPK_FAIL&&";
        }
        if (mRightAmpFailure) {
            failMessage += "R_AMP_FAIL&&";
            mFailAppendix += "R_AMP_FAIL&&";
        }
        this.finish();

        // Sends each channel's four flags as separate booleans alongside the joined text sent by
        // sendDiagResult.
        sendDiagMessage(new GDNotiBundle("VI_AMP_FAIL_RESULT")
                .putBoolean("L_SPK_FAIL", mLeftSpkFailure)
                .putBoolean("L_AMP_FAIL", mLeftAmpFailure)
                .putBoolean("R_SPK_FAIL", mRightSpkFailure)
                .putBoolean("R_AMP_FAIL", mRightAmpFailure));
        sendDiagResult(failMessage);
        setGdResult(Defines.ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

    /**
     * Reports a user skip, reached from the skip button, stopping any running countdown first.
     */
    private void doNA() {
        stopViAmpDiag();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MobileDoctor_Manual_Sound_VI_Amp.this, R.string.skipped, Toast.LENGTH_SHORT).show();
            }
        });

        mTotalResult = "skip";

        String resultMessage = "VIAmp||" + mTotalResult;
        this.finish();
        sendDiagResult(resultMessage);
        setGdResult(Defines.ResultType.USKIP);
        Log.i(TAG, "[total count] Skip");
    }

    @Override
    public void mOnClick(View v) {
        // The skip, fail and pass buttons map to the three result methods; any other view falls
        // through to the base handler.
        switch (v.getId()) {
            case R.id.btn_skip:
                doNA();
                break;
            case R.id.btn_fail:
                doFail();
                break;
            case R.id.btn_pass:
                doPass();
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Stops the clip without releasing it, since release happens on the next run or in onDestroy.
     * Clearing the flag is what ends the polling loop. The method always returns true.
     */
    private boolean stopViAmpDiag() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        mIsTestRunning = false;
        Log.i(TAG, "stopViAmpDiag");
        return true;
    }

    private boolean startViAmpDiag() {
        Log.i(TAG, "executeViAmpDiag");
        mRightAmpFailure = false;
        mRightSpkFailure = false;
        mLeftAmpFailure = false;
        mLeftSpkFailure = false;

        // Baseline reads: the max-temperature values are only checked later to be non-empty, and
        // the over-temperature counts are read and discarded.
        String r_max_temp = readOneLine("/sys/class/cirrus/cirrus_bd/max_temp_right");
        readOneLine("/sys/class/cirrus/cirrus_bd/over_temp_count_right");

        String l_max_temp = readOneLine("/sys/class/cirrus/cirrus_bd/max_temp_left");
        readOneLine("/sys/class/cirrus/cirrus_bd/over_temp_count_left");
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            Log.i(TAG, "am is null\n");
            return false;
        }

        mIsTestRunning = true;
        // The saved volume is restored on both exits that follow, the early-stop return inside the
        // loop and the normal end of the wait.
        int mPreviousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Releases the player left from an earlier run before a new one is created.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(this, R.raw.act_aaa_10sec);
        // Sets music volume to the stream maximum; multiplying by 100 and dividing by 100 leaves
        // it unchanged, for example 15 stays 15.
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100 / 100, 0);
        // MediaPlayer.create returns null on failure; then the wait and readings still run without
        // playback.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        // Fifteen one-second waits, each followed by a stop check and a countdown tick posted to
        // the UI thread.
        for (int i = 0; i < 15; i++) {

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                // An interrupted sleep ends the wait early, but the code still restores volume and
                // goes on to evaluate the readings.
                break;
            }

            if (!mIsTestRunning) {
                Log.i(TAG, "test was stopped...");
                am.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
                return false;
            }

            Log.i(TAG, "wait " + i + "sec \n");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWaitCount--;
                    mStartButton.setText(String.valueOf(mWaitCount));
                }
            });
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
        if (!mIsTestRunning) {
            Log.i(TAG, "test was stopped....");
            return false;
        }

        String r_max_after = readOneLine("/sys/class/cirrus/cirrus_bd/max_temp_right");
        String r_over_after = readOneLine("/sys/class/cirrus/cirrus_bd/over_temp_count_right");
        // A channel is judged only when its baseline max temperature was non-empty and both
        // after-readings parse as numbers; otherwise it logs not supported and leaves its flags
        // false.
        if (r_max_temp != null && !r_max_temp.isEmpty()
                && isNumeric(r_max_after) && isNumeric(r_over_after)) {
            double maxTemp = Double.valueOf(r_max_after);
            double overTemp = Double.valueOf(r_over_after);


            // A nonzero over-temperature count marks a speaker failure whatever the max
            // temperature. A count of 0 marks an amp failure only below 50, so max 42 fails the
            // amp while max 60 passes. For example, a count of 2 with max 30 gives a speaker
            // failure and no amp failure.
            if (overTemp == 0) {
                if (maxTemp < 50) {
                    Log.i(TAG, "Right AMP problem\n");
                    mRightAmpFailure = true;
                }
            } else {
                Log.i(TAG, "Right SPK problem or contact problem\n");
                mRightSpkFailure = true;
            }

            Log.i(TAG, "Right maxTemp=" + maxTemp + " overTemp=" + overTemp + "\n");
        } else {
            Log.i(TAG, "Right not support\n");
        }

        String l_max_after = readOneLine("/sys/class/cirrus/cirrus_bd/max_temp_left");
        String l_over_after = readOneLine("/sys/class/cirrus/cirrus_bd/over_temp_count_left");
        // Same rule as the right channel, applied to the left channel's files.
        if (l_max_temp != null && !l_max_temp.isEmpty()
                && isNumeric(l_max_after) && isNumeric(l_over_after)) {
            double maxTemp = Double.valueOf(l_max_after);
            double overTemp = Double.valueOf(l_over_after);

            if (overTemp == 0) {
                if (maxTemp < 50) {
                    Log.i(TAG, "Left AMP problem\n");
                    mLeftAmpFailure = true;
                }
            } else {
                Log.i(TAG, "Left SPK problem or contact problem\n");
                mLeftSpkFailure = true;
            }

            Log.i(TAG, "Left maxTemp=" + maxTemp + " overTemp=" + overTemp + "\n");
        } else {
            Log.i(TAG, "Left not support\n");
        }

        Log.i(TAG, "executeViAmpDiag finished");
        return true;
    }

    /**
     * Null and strings Double.valueOf rejects, including the empty string, return false.
     */
    private static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        try {
            Double.valueOf(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the trimmed first line, null when the file is empty, and an empty string when
     * opening or reading throws. The reader is closed in every case.
     */
    public static String readOneLine(String filename) {
        final int BUFFER = 8096; /* readLine buffer size */
        BufferedReader br = null;
        String line = "";
        try {
            br = new BufferedReader(new FileReader(filename), BUFFER);
            line = br.readLine();
            if (line != null) {
                line = line.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the extras and target unit and routes to the private overload so every result
     * carries the same text format.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle extras, int targetUnit) {
        setGdResult(result);
    }

    /**
     * Builds the result text with the result string; only FAIL results add the VIAmpFailure value
     * taken from mFailAppendix.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AH", "VIAmp", Utils.getResultString(resultType));
        if (resultType == Defines.ResultType.FAIL) {
            gdResultTxt.addValue("VIAmpFailure", mFailAppendix);
        }
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType),  getDiagCode(),
                "", gdResultTxt));
    }

    private class MusicIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A state of 0 means unplugged and 1 means plugged; a missing extra reads as -1
                // and only gets logged. While plugged, the start button stays disabled.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.i(TAG, "Headset is unplugged");
                        mIsPlugged = false;
                        if (mStartButton != null) {
                            mStartButton.setEnabled(true);
                        }
                        break;
                    case 1:
                        Log.i(TAG, "Headset is plugged");
                        mIsPlugged = true;
                        if (mStartButton != null) {
                            mStartButton.setEnabled(false);
                        }
                        break;
                    default:
                        Log.i(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }
}
