/*
 * Runs a manual speaker and third-mic check in four stages driven by one start button and a yes/no
 * pair. A background task plays a bundled raw sample through a speaker track while the echo
 * recorder writes the capture to a PCM file. The user then says whether they heard the sample, and
 * a second task plays the file back for a second answer. The activity and both static tasks share
 * state through the activity's private fields. The audio route, mic check and volumes are set on
 * create and resume and restored on pause, and a ringing or active call ends the test as NA.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAudioEchoRecorder;
import com.samsung.android.app.mobiledoctor.control.GdAudioPath;
import com.samsung.android.app.mobiledoctor.control.GdAudioTrackPlayer;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "AHB", DiagOrder = 30291, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_Speaker_3rd_Mic_Test extends MobileDoctorBaseActivity {
    /**
     * Shared by the activity and both nested tasks, so every log line of the test carries the same
     * tag.
     */
    private static final String TAG = "GdSpeaker3rdMicTest";

    private TextView mDescriptionTextView;
    private Button mYesButton;
    private Button mNoButton;
    private Button mStartButton;

    private AudioManager mAudioManager;

    /**
     * The two "Played" flags are set when a task completes, and the two "OK" flags by the user's
     * answers. All start false, so a result sent early reports false for any stage not reached.
     */
    private boolean mIsSampleAudioPlayed;
    private boolean mIsSampleAudioPlayOK;
    private boolean mIsRecordedAudioPlayed;
    private boolean mIsRecordedAudioPlayOK;
    /**
     * Written on the record task's worker thread once recording and release finish, and read by
     * the play task. It stays null until then, and playback skips if it is still null.
     */
    private String mRecordedPcmFilePath;
    /**
     * Non-null while a recording task exists, which blocks a second start. It is cleared in that
     * task's onPostExecute.
     */
    private MyRecordTask mRecorderTask;
    /**
     * Non-null while playback runs, so replay requests are ignored. It is cleared only when
     * playback ends with the activity still alive.
     */
    private MyPlayTask mRecordedPlayTask;

    /**
     * Captured in onCreate before onResume raises both streams to maximum, then written back in
     * onPause so the user's levels return.
     */
    private int mCurrentMusicVolume;
    private int mCurrentVoiceCallVolume;

    /**
     * Stays "NONE" unless the mic or speaker fail button sets it, and is attached to the result as
     * the FAIL_PART extra.
     */
    private String mFailPart = "NONE";

    /**
     * Returns the same value as isNaCondition.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dm, GDBundle obj) {
        return isNaCondition();
    }

    // Models listed here support the test even when fewer than three mics are reported.
    private static boolean isNaCondition() {
        // getMicCount falls back to 0 when the feature cannot be read, so such a device counts as
        // having fewer than three mics. For example, with a count of 2 and a model string
        // containing "G98" this returns false, and with a count of 2 and no listed substring it
        // returns true.
        if (getMicCount() < 3) {
            String model = Build.MODEL;
            if (!model.contains("G98") && !model.contains("SC-51A") && !model.contains("SCG01") && !model.contains("SC-52A") && !model.contains("SCG02"))
                return true;
        }
        return false;
    }

    /**
     * Reports NA with the current flags and closes the screen.
     */
    private void doNA() {
        setGdResult(ResultType.NA);
        Log.i(TAG, "[total count] na");
        finish();
    }

    /**
     * Reports NS with the current flags and closes the screen.
     */
    private void doNS() {
        setGdResult(ResultType.NS);
        Log.i(TAG, "[total count] ns");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the base class handles this resume itself, none of the route or volume setup below
        // runs.
        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "onResume");

        // onPause turns the factory route and mic check off, so they are applied again on every
        // resume.
        setFactoryTestRouteDefault();
        setFactoryTestMicCheckDefault();

        // Max volume on music playing and voicecall stream.
        if (mAudioManager != null) {
            // Flag 0 changes the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        // mAudioManager stays null when onCreate leaves through the NS path, hence the check
        // before restoring.
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVoiceCallVolume, 0);
        }

        GdAudioPath audiopath = new GdAudioPath(mAudioManager);
        audiopath.setFactoryTestRouteOff();
        audiopath.setFactoryTestMicCheckOff();

        // Volumes and routes are restored before the base class pauses.
        super.onPause();
    }

    /**
     * Reads the multi-mic count from the floating feature table. NoClassDefFoundError is an Error
     * rather than an Exception, so it needs its own catch. Any failure yields 0.
     */
    private static int getMicCount() {
        try {
            return SemFloatingFeature.getInstance().getInt("SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        }

        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The base class can take over creation, in which case no layout or listener is set up.
        if (handleOnCreate()) {
            return;
        }

        Log.i(TAG, "onCreate");
        Log.i(TAG, "mMicCount = " + getMicCount());

        // Unsupported devices report NS and finish before the layout, call listener and audio
        // manager are set up.
        if (isExceptedTest(getDiagCode()) || isNaCondition() || Common.isNoSpeakerModel()) {
            Log.i(TAG, "Not Support spk_3rd_mic - N/S");
            Log.i(TAG, String.format("spk_3rd_mic BuiltInMic=%b SubMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
                    DeviceInfoManager.mBuintInMic,
                    DeviceInfoManager.mSubMic,
                    DeviceInfoManager.mWifiOnly,
                    DeviceInfoManager.mTablet,
                    DeviceInfoManager.mEarpieceReceiver));
            doNS();
            return;
        }

        setContentView(R.layout.sound_speaker_1st_mic_test);

        TelephonyManager tManager = (TelephonyManager)getSystemService
                (Context.TELEPHONY_SERVICE);
        // Registered here and removed with LISTEN_NONE in onDestroy.
        tManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // onCreate runs before onResume, so these reads capture the levels from before the test
        // maxes them.
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentVoiceCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        Log.i(TAG, "CurrentMusicVolume : " + mCurrentMusicVolume);
        Log.i(TAG, "CurrentVoiceCallVolume : " + mCurrentVoiceCallVolume);

        setFactoryTestRouteDefault();
        setFactoryTestMicCheckDefault();

        setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SPEAKER_3RD_MIC_TEST),
                getResources().getString(R.string.IDS_SOUND_SPEAKER_3RD_MIC_TEST_GUIDE));

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mYesButton = (Button) findViewById(R.id.play_sound_yes_button);
        mNoButton = (Button) findViewById(R.id.play_sound_no_button);
        mDescriptionTextView = (TextView) findViewById(R.id.play_sound_description_text);

        mStartButton = (Button) findViewById(R.id.play_sound_button);
        // The same button serves three stages: it starts recording here, and its listener is later
        // replaced by goPlayRecordedAudio and then by goConfirmRecordedAudioPlay.
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartButton clicked");
                // Disabling the button stops a double tap, and recordAudio also refuses to start
                // while a task exists.
                mStartButton.setEnabled(false);
                recordAudio();
            }
        });

        // Yes and No stay hidden and disabled until recording finishes and
        // goConfirmSampleAudioPlay shows them.
        mYesButton.setEnabled(false);
        mNoButton.setEnabled(false);

        mYesButton.setVisibility(View.INVISIBLE);
        mNoButton.setVisibility(View.INVISIBLE);
    }

    private void recordAudio() {
        // Only one recording task may exist. The field is cleared in MyRecordTask.onPostExecute.
        if (mRecorderTask != null) {
            Log.i(TAG, "Ignored. Recorder task is already running.");
            return;
        }
        mRecorderTask = new MyRecordTask(this);
        mRecorderTask.execute();
        Log.i(TAG, "record audio ready");
    }

    /**
     * A static nested class that holds the activity directly and reads and writes its private
     * fields. Its doInBackground returns null, so onPostExecute ignores its Boolean result.
     */
    private static class MyRecordTask extends AsyncTask<Object, Integer, Boolean> {

        private MobileDoctor_Manual_Sound_Speaker_3rd_Mic_Test mActivity;
        private GdAudioEchoRecorder mEchoRecorder;
        private String mOutputFilePath;

        public MyRecordTask(MobileDoctor_Manual_Sound_Speaker_3rd_Mic_Test activity) {
            mActivity = activity;
            mEchoRecorder = null;
        }

        /**
         * Called on the main thread from onDestroy while doInBackground may still be recording.
         * Before doInBackground creates the recorder, this does nothing.
         */
        public void cancelRecording() {
            if (mEchoRecorder != null) {
                mEchoRecorder.cancelRecording();
            }
        }

        /**
         * mkdir creates only the last path element, not missing parents, and any failure is
         * swallowed.
         */
        private void tryCreateDir(String path) {
            try {
                File outputDir = new File(path);
                if (!outputDir.exists()) {
                    outputDir.mkdir();
                }
            } catch (Exception e) {
                // ignore
            }

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.i(TAG, "record audio thread started");

            // Raises this worker thread to urgent audio priority so capture and playback are
            // scheduled ahead of ordinary work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // The 48000 rate and 16-bit encoding match both the output file name and MyPlayTask's
            // player settings, so the file is played back in the format it was written.
            mEchoRecorder = new GdAudioEchoRecorder(48000, 1, AudioFormat.ENCODING_PCM_16BIT, 1024);
            mEchoRecorder.createMainMicRecord();
            mEchoRecorder.createSpeakerTrack();

            mEchoRecorder.setAudioSourceFromResource(mActivity, R.raw.sw_st_13);
            String outputDirPath;
            // Repair mode writes under /data/log and then widens permissions with shell chmod.
            // Otherwise the dump goes to external storage.
            if (Utils.isDeviceUserRepairMode(mActivity))
                outputDirPath = "/data/log/GDDump";
            else
                outputDirPath = "/sdcard/GDDump";

            tryCreateDir(outputDirPath);

            if (Utils.isDeviceUserRepairMode(mActivity)) {
                try {
                    Utils.shellCommand("chmod -R 707 /data/log/GDDump");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With a diag code of AHB and no repair mode, this gives
            // "/sdcard/GDDump/AHB_48000_16bit_default.pcm".
            mOutputFilePath = outputDirPath + "/" + mActivity.getDiagCode() + "_48000_16bit_default.pcm";
            mEchoRecorder.setOutputFileName(mOutputFilePath);
            // Record and release run in sequence on this worker thread, so the path is published
            // to the activity only after release returns.
            mEchoRecorder.record(5);
            mEchoRecorder.release();
            Log.i(TAG, "record audio finished");
            mActivity.mRecordedPcmFilePath = mOutputFilePath;

            if (Utils.isDeviceUserRepairMode(mActivity)) {
                try {
                    Utils.shellCommand("chmod 604 " + mOutputFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // If the activity is finishing or destroyed, the UI is left alone. The task field is
            // still cleared below in either case.
            if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.mIsSampleAudioPlayed = true;
                mActivity.goConfirmSampleAudioPlay();
            }

            mActivity.mRecorderTask = null;
        }
    }

    /**
     * Plays the recorded PCM file on a worker thread, then moves the activity to the final
     * confirmation stage.
     */
    private static class MyPlayTask extends AsyncTask<Void, Void, Void> {

        private MobileDoctor_Manual_Sound_Speaker_3rd_Mic_Test mActivity;
        private GdAudioTrackPlayer mPlayer;

        public MyPlayTask(MobileDoctor_Manual_Sound_Speaker_3rd_Mic_Test activity) {
            mActivity = activity;
            mPlayer = null;
        }

        /**
         * Called from onDestroy. It does nothing until playRecordedAudio has created the player.
         */
        public void cancelPlaying() {
            if (mPlayer != null) {
                mPlayer.cancelPlaying();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
        }

        private void playRecordedAudio() {
            Log.i(TAG, "playRecordedAudio enter");

            // Play out the recorded audio
            if (mActivity.mRecordedPcmFilePath == null) {
                Log.i(TAG, "mRecordedPcmFilePath is null");
                return;
            }

            // Same rate and encoding as the recorder, so the samples are read back in their
            // recorded format.
            mPlayer = new GdAudioTrackPlayer(48000, 1, AudioFormat.ENCODING_PCM_16BIT, 1024);
            mPlayer.createSpeakerTrack();
            mPlayer.setInputSource(new File(mActivity.mRecordedPcmFilePath));
            mPlayer.play();
            mPlayer.release();

            Log.i(TAG, "playRecordedAudio finished");
        }

        @Override
        protected Void doInBackground(Void... params) {
            playRecordedAudio();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // The task field is cleared only inside this check, and clearing it lets the replay
            // button start a new task.
            if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.mIsRecordedAudioPlayed = true;
                mActivity.goConfirmRecordedAudioPlay();
                mActivity.mRecordedPlayTask = null;
            }
        }
    }

    /**
     * Android reports the current call state right after listen() registers. Opening the test
     * during a call therefore ends it at once as NA, and an incoming call later ends it the same
     * way. An idle state is only logged.
     */
    private final PhoneStateListener mPhoneStateListener
            = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_RINGING :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    setGdResult(ResultType.NA);
                    finish();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    setGdResult(ResultType.NA);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Handles the result popup buttons. Every branch, the default too, reaches finish().
     */
    @Override
    public void mOnClick(View view) {

        switch (view.getId()) {
            case R.id.btn_pass:
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_mic_fail:
                // mFailPart must be set before setGdResult, because that method reads it into the
                // FAIL_PART extra.
                mFailPart = "MIC";
                setGdResult(ResultType.FAIL);
                break;
            case R.id.btn_spk_fail:
                mFailPart = "SPK";
                setGdResult(ResultType.FAIL);
                break;
            case R.id.btn_skip:
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] SKip");
                break;
            default:
                // Other views go to the base handler, and the screen still closes afterwards.
                super.mOnClick(view);
                break;
        }

        finish();
    }

    /**
     * Second stage: either answer moves on to playback, and only mIsSampleAudioPlayOK records
     * which one was given.
     */
    private void goConfirmSampleAudioPlay() {

        Log.i(TAG, "goConfirmSampleAudioPlay");

        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP2);

        mStartButton.setEnabled(false);
        mStartButton.setVisibility(View.INVISIBLE);

        mYesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "ConfirmSampleAudioPlay YES");
                mIsSampleAudioPlayOK = true;
                goPlayRecordedAudio();
            }
        });
        mYesButton.setEnabled(true);
        mYesButton.setVisibility(View.VISIBLE);

        mNoButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "ConfirmSampleAudioPlay NO");
                mIsSampleAudioPlayOK = false;
                goPlayRecordedAudio();
            }
        });
        mNoButton.setEnabled(true);
        mNoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Third stage: it re-arms the start button to play the recording and hides the answer buttons
     * until playback ends.
     */
    private void goPlayRecordedAudio() {
        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP3);
        mYesButton.setVisibility(View.INVISIBLE);
        mYesButton.setEnabled(false);
        mNoButton.setVisibility(View.INVISIBLE);
        mNoButton.setEnabled(false);

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartButton clicked goPlayRecordedAudio");
                // A tap while a play task still exists is ignored by playRecordedAudioAsync.
                playRecordedAudioAsync();
                mStartButton.setEnabled(false);
            }
        });
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setEnabled(true);
    }

    private void playRecordedAudioAsync() {
        if (mRecordedPlayTask == null) {
            mRecordedPlayTask = new MyPlayTask(this);
            mRecordedPlayTask.execute();
        } else {
            Log.i(TAG, "Ignored. Maybe already playing the recorded audio.");
        }
    }

    private void stopPlayingRecordedAudio() {
        if (mRecordedPlayTask != null) {
            mRecordedPlayTask.cancelPlaying();
        }
    }

    /**
     * Fourth stage: the start button becomes Replay, and Yes and No give the final verdict.
     */
    private void goConfirmRecordedAudioPlay() {

        Log.i(TAG, "goConfirmRecordedAudioPlay");

        mStartButton.setEnabled(true);
        mStartButton.setText(R.string.IDS_SOUND_SPEAKER_REPLAY);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goReplayRecordedAudio();
            }
        });


        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP4);

        mYesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "mYesButton clicked recordedAudioPlay");
                mIsRecordedAudioPlayOK = true;

                // Sample yes and recording yes gives PASS. Sample no and recording yes gives FAIL,
                // and a No on the recording gives FAIL whatever the earlier answer.
                if (mIsSampleAudioPlayOK) {
                    setGdResult(ResultType.PASS);
                } else {
                    setGdResult(ResultType.FAIL);
                }

                finish();
            }
        });
        mYesButton.setVisibility(View.VISIBLE);
        mYesButton.setEnabled(true);

        mNoButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "mNoButton clicked recordedAudioPlay");
                mIsRecordedAudioPlayOK = false;
                setGdResult(ResultType.FAIL);
                finish();
            }
        });
        mNoButton.setVisibility(View.VISIBLE);
        mNoButton.setEnabled(true);
    }

    /**
     * Yes and No are hidden during replay and return when the play task's onPostExecute calls
     * goConfirmRecordedAudioPlay again.
     */
    private void goReplayRecordedAudio() {
        Log.i(TAG, "goReplayRecordedAudio");
        playRecordedAudioAsync();

        mStartButton.setEnabled(false);

        mYesButton.setVisibility(View.INVISIBLE);
        mYesButton.setEnabled(false);
        mNoButton.setVisibility(View.INVISIBLE);
        mNoButton.setEnabled(false);
    }

    private void stopRecording() {
        if (mRecorderTask != null) {
            mRecorderTask.cancelRecording();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Both running tasks are cancelled and call-state updates are unregistered before the base
        // class destroys the activity.
        stopPlayingRecordedAudio();
        stopRecording();
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Each call wraps the current mAudioManager in a new GdAudioPath.
     */
    private void setFactoryTestMicCheckDefault() {
        // Set factory test third mic check
        GdAudioPath audiopath = new GdAudioPath(mAudioManager);
        audiopath.setFactoryTestMicCheckThird();
    }

    private void setFactoryTestRouteDefault() {
        // Set factory test speaker check route
        GdAudioPath audiopath = new GdAudioPath(mAudioManager);
        audiopath.setFactoryTestRouteSpk();
    }

    /**
     * Sends the four stage flags both as a notification bundle and in the result text, so callers
     * get the flags as they stand at that moment. The FAIL_PART extra carries mFailPart.
     */
    private void setGdResult(ResultType resultType) {
        sendDiagMessage(new GDNotiBundle("SPK_3RD_PARAM")
                .putBoolean("SAMPLE_PLAYED", mIsSampleAudioPlayed)
                .putBoolean("RECORD_PLAYED", mIsRecordedAudioPlayed)
                .putBoolean("SAMPLE_RESULT", mIsSampleAudioPlayOK)
                .putBoolean("RECORD_RESULT", mIsRecordedAudioPlayOK));

        GdResultTxt gdResultTxt = new GdResultTxt("AH", "Speaker3rdMic", Utils.getResultString(resultType));
        gdResultTxt.addValue("S3MSamplePlayed", mIsSampleAudioPlayed);
        gdResultTxt.addValue("S3MRecordPlayed", mIsRecordedAudioPlayed);
        gdResultTxt.addValue("S3MSampleResult", mIsSampleAudioPlayOK);
        gdResultTxt.addValue("S3MRecordResult", mIsRecordedAudioPlayOK);

        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt)
                .addExtra("FAIL_PART", mFailPart));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception the base class forwards is reported as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int param) {
        // The bundle and int argument are ignored, and only the result type is used.
        setGdResult(resultType);
    }
}
