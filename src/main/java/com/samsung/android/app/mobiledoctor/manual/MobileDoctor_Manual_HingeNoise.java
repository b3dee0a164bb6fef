/*
 * Runs a manual hinge-noise check: the user records ten seconds from the main microphone, replays
 * it through the speaker, can compare it with fail and success reference clips, and then picks
 * pass, fail or skip. Recording, replay and reference playback each run in their own AsyncTask,
 * and the matching activity field doubles as a busy flag that the task clears in onPostExecute.
 * Music and call volumes are read in onCreate, music is raised to maximum in onResume, and both
 * are restored in onPause together with the factory audio routes. Every result path goes through
 * setGdResult, which reports whether a reference clip was started and whether the recording was
 * replayed.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAudioPath;
import com.samsung.android.app.mobiledoctor.control.GdAudioRecorder;
import com.samsung.android.app.mobiledoctor.control.GdAudioTrackPlayer;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

/**
 * The start button first starts a recording, then goPlayRecordedAudio reassigns it to replay; the
 * reference and restart buttons are created the first time a recording finishes.
 */
@DiagnosticsUnitAnno(DiagCode = "AY7", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_HingeNoise extends MobileDoctorBaseActivity {
    private static final String TAG = "GdHingeNoise";

    private Button mStartButton;
    private TextView mDescriptionTextView;
    private AudioManager mAudioManager;

    /**
     * Captured in onCreate before onResume raises the music volume, and written back in onPause.
     */
    private int mCurrentMusicVolume;
    private int mCurrentVoiceCallVolume;

    /**
     * A non-null task field means that task is running; the start methods refuse to launch a
     * second one, and each task nulls its own field in onPostExecute.
     */
    private MyRecordTask mRecorderTask;
    private MyPlayTask mRecordedPlayTask;
    private MySamplePlayTask mSamplePlayTask;

    private Button mFailureRefStartButton;
    private Button mSuccessRefStartButton;
    private Button mRestartButton;

    /**
     * The sample flag is set when a reference clip starts playing; the recorded flag only when a
     * replay finishes while the activity is still alive.
     */
    private boolean mIsSampleAudioPlayed;
    private boolean mIsRecordedAudioPlayed;
    /**
     * Null until the first recording finishes; the record task writes it from its worker thread
     * and MyPlayTask reads it.
     */
    private String mRecordedPcmFilePath;

    /**
     * Each call wraps the AudioManager in a new GdAudioPath; this one selects the speaker route
     * used for all playback here.
     */
    private void setFactoryTestRouteDefault() {
        GdAudioPath ap = new GdAudioPath(mAudioManager);
        ap.setFactoryTestRouteSpk();
    }

    private void setFactoryTestMicCheckDefault() {
        GdAudioPath ap = new GdAudioPath(mAudioManager);
        ap.setFactoryTestMicCheckMain();
    }

    private void playRecordedAudioAsync() {
        if(mRecordedPlayTask == null) {
            mRecordedPlayTask = new MyPlayTask(this);
            mRecordedPlayTask.execute();
        }
        else {
            Log.i(TAG,"Ignored. Maybe already playing the recorded audio.");
        }
    }

    private void stopPlayingRecordedAudio() {
        if(mRecordedPlayTask != null) {
            mRecordedPlayTask.cancelPlaying();
        }
    }

    /**
     * Runs after each recording and after each replay. The Add methods build their buttons on the
     * first call and only re-enable them later.
     */
    private void goPlayRecordedAudio() {
        AddFailureRefStartButton();
        AddSuccessRefStartButton();
        AddRestartButton();
        mDescriptionTextView.setText(R.string.IDS_HINGE_NOISE_TEST_STEP3);
        mStartButton.setText(R.string.IDS_HINGE_NOISE_TEST_START_BUTTON_REC);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"mStartButton clicked goPlayRecordedAudio");
                playRecordedAudioAsync();
                mStartButton.setEnabled(false);
                mRestartButton.setEnabled(false);
                mFailureRefStartButton.setEnabled(false);
                mSuccessRefStartButton.setEnabled(false);
                // Pass becomes selectable only once the user has started a replay; before that the
                // popup offers only fail or skip.
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
            }
        });
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setEnabled(true);
    }

    private void stopSampleAudioPlay() {
        if(mSamplePlayTask != null) {
            mSamplePlayTask.cancelPlaying();
            Log.i(TAG,"Sample audio player stop");
        }
    }

    /**
     * Returns at once if a reference clip is already playing. All four buttons stay disabled until
     * MySamplePlayTask.onPostExecute turns them back on.
     */
    private void playSampleAudio(int resId) {
        if(mSamplePlayTask != null) {
            Log.i(TAG,"sample audio is playing...");
            return;
        }

        mSuccessRefStartButton.setEnabled(false);
        mFailureRefStartButton.setEnabled(false);
        mStartButton.setEnabled(false);
        mRestartButton.setEnabled(false);

        mSamplePlayTask = new MySamplePlayTask(this, resId);
        mSamplePlayTask.execute();
        mIsSampleAudioPlayed = true;
        Log.i(TAG,"sample audio playing");
    }

    /**
     * Returns true only when a new recording task was started; the restart button disables the
     * other buttons only in that case.
     */
    private boolean recordAudio() {
        if(mRecorderTask == null) {
            mRecorderTask = new MyRecordTask(this);
            mRecorderTask.execute();
            Log.i(TAG,"record audio ready");
            return true;
        }
        else {
            Log.i(TAG,"Ignored. Recorder task is already running.");
            return false;
        }
    }

    /**
     * Ignores all three arguments and returns isNaCondition().
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dmInstance, GDBundle bundle) {
        return isNaCondition();
    }

    private static boolean isNaCondition(){
        // True unless the built-in mic flag is set and the model matches.
        return !(DeviceInfoManager.mBuintInMic && isHingeNoiseAvailableModel());
    }

    private static boolean isHingeNoiseAvailableModel(){
        // Substring match on Build.MODEL, so any model name containing one of these strings
        // counts.
        return Build.MODEL.contains("F71") || Build.MODEL.contains("SC-54B") || Build.MODEL.contains("SCG12");
    }

    /**
     * Calls finish() first and then records the NA result.
     */
    private void doNA() {
        finish();
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG,"[total count] na");
    }

    private void doNS(){
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the base class's handleOnResume returns true, the volume and route setup below is
        // skipped.
        if(handleOnResume()) return;

        Log.i(TAG, "onResume");

        if(mAudioManager != null){
            // Music is set to its maximum so replay is audible; flag 0 means no volume UI is
            // shown.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
        }
        setFactoryTestRouteDefault();
        setFactoryTestMicCheckDefault();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        // The null check covers an onCreate that returned before fetching the audio service.
        if(mAudioManager != null){
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVoiceCallVolume, 0);

            GdAudioPath ap = new GdAudioPath(mAudioManager);
            // Routes are switched off whenever the activity leaves the foreground; onResume
            // switches them back on.
            ap.setFactoryTestRouteOff();
            ap.setFactoryTestMicCheckOff();
        }

        super.onPause();
    }

    private void loadTestAreaAnimation() {
        // ImageDecoder and AnimatedImageDrawable need API 28. Older devices keep whatever the
        // layout defines, and a decode failure is only printed.
        if (Build.VERSION.SDK_INT >= 28) {
            ImageView testAreaImageView = findViewById(R.id.hinge_noise_test_area);
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), R.drawable.hinge_noise_area_ani));
                testAreaImageView.setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, no views or audio state are set up.
        if(handleOnCreate()) return;

        Log.i(TAG, "onCreate");

        // set activity variables
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // checking the precondition
        if(isExceptedTest(getDiagCode()) || isNaCondition())
        {
            Log.i(TAG,"Not Support hingeNoise - N/S");
            // Logs the device capability flags so an unsupported result can be diagnosed.
            Log.i(TAG,String.format("hingeNoise BuiltInMic=%b SubMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
                    DeviceInfoManager.mBuintInMic, DeviceInfoManager.mSubMic, DeviceInfoManager.mWifiOnly, DeviceInfoManager.mTablet, DeviceInfoManager.mEarpieceReceiver));
            // Reports NS and finishes before the layout is ever inflated.
            doNS();
            return;
        }

        setContentView(R.layout.hinge_noise);

        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentVoiceCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        setTitleDescriptionText(getResources().getString(R.string.IDS_HINGE_NOISE_TEST_TITLE),
                getResources().getString(R.string.IDS_HINGE_NOISE_TEST_DESC));
        // Until a replay has started, only fail or skip can be chosen.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mDescriptionTextView = findViewById(R.id.play_sound_description_text);
        mStartButton = findViewById(R.id.play_sound_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"mStartButton clicked");
                // The button stays disabled until the record task calls goPlayRecordedAudio.
                mStartButton.setEnabled(false);
                recordAudio();
            }
        });

        loadTestAreaAnimation();
    }

    private void AddRestartButton() {
        if(mRestartButton != null) {
            mRestartButton.setEnabled(true);
            return;
        }

        // Width 0 with weight 1 gives every button in the row an equal share; the start button is
        // switched to the same params so it shrinks to fit.
        mStartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout mButtonLayout = findViewById(R.id.button_layout);

        mRestartButton = new Button(this);
        mRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"mRestartButton clicked");
                // If a recording is already running, recordAudio returns false and the buttons are
                // left as they are.
                if (recordAudio()) {
                    mStartButton.setEnabled(false);
                    mFailureRefStartButton.setEnabled(false);
                    mSuccessRefStartButton.setEnabled(false);
                    mRestartButton.setEnabled(false);
                }
            }
        });
        mRestartButton.setTextSize(28.f);
        mRestartButton.setText(R.string.IDS_HINGE_NOISE_TEST_RESTART_BUTTON);
        mRestartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        mButtonLayout.addView(mRestartButton);
    }

    /**
     * Adds a red button that plays the failing reference clip; it is built only if the layout has
     * button_layout.
     */
    private void AddFailureRefStartButton() {
        if(mFailureRefStartButton != null) {
            mFailureRefStartButton.setEnabled(true);
            return;
        }

        mStartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout mButtonLayout = findViewById(R.id.button_layout);
        if(mButtonLayout != null){
            mFailureRefStartButton = new Button(this);
            mFailureRefStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"mFailureRefStartButton clicked");
                    playSampleAudio(R.raw.ay7_48000_16bit_default_fail);
                }
            });

            mFailureRefStartButton.setTextColor(Color.RED);
            mFailureRefStartButton.setTextSize(28.f);
            mFailureRefStartButton.setText(R.string.IDS_HINGE_NOISE_TEST_REF_START_BUTTON);
            mFailureRefStartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            mButtonLayout.addView(mFailureRefStartButton);
        }
    }

    /**
     * Same pattern as the failure button, but blue and playing the passing reference clip.
     */
    private void AddSuccessRefStartButton() {
        if(mSuccessRefStartButton != null) {
            mSuccessRefStartButton.setEnabled(true);
            return;
        }

        mStartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout mButtonLayout = findViewById(R.id.button_layout);
        if(mButtonLayout != null){
            mSuccessRefStartButton = new Button(this);
            mSuccessRefStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"mSuccessRefStartButton clicked");
                    playSampleAudio(R.raw.ay7_48000_16bit_default_success);
                }
            });

            mSuccessRefStartButton.setTextColor(Color.BLUE);
            mSuccessRefStartButton.setTextSize(28.f);
            mSuccessRefStartButton.setText(R.string.IDS_HINGE_NOISE_TEST_SUCCESS_REF_START_BUTTON);
            mSuccessRefStartButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            mButtonLayout.addView(mSuccessRefStartButton);
        }
    }

    /**
     * Every branch, including the base-class default, ends with finish().
     */
    @Override
    public void mOnClick(View v) {
        switch(v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG,"[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG,"[total count] fail");
                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG,"[total count] SKip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        finish();
    }

    private void stopRecording() {
        if(mRecorderTask != null) {
            mRecorderTask.cancelRecording();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");

        // Each stop only signals the helper inside a task. The tasks finish later, and their
        // onPostExecute checks isDestroyed before touching the UI.
        stopSampleAudioPlay();
        stopPlayingRecordedAudio();
        stopRecording();
        super.onDestroy();
    }

    /**
     * A static nested class, so it reaches the activity only through mActivity. Progress values
     * are seconds remaining.
     */
    private static class MyRecordTask extends AsyncTask<Object,Integer,Boolean> {
        private MobileDoctor_Manual_HingeNoise mActivity;
        private GdAudioRecorder mRecorder;
        /**
         * Recording length, also used as the countdown start.
         */
        private final int RECORDING_TIME_SECONDS = 10;
        public MyRecordTask(MobileDoctor_Manual_HingeNoise activity) {
            mActivity = activity;
            mRecorder = null;
        }
        public void cancelRecording() {
            if(mRecorder != null) {
                mRecorder.cancelRecording();
            }
        }
        /**
         * Uses mkdir, not mkdirs, so only the last path segment is created; any exception is
         * swallowed.
         */
        private void tryCreateDir(String path) {
            try {
                File f = new File(path);
                if(f.exists() == false) {
                    f.mkdir();
                }
            }
            catch(Exception e) {
                // ignored
            }
        }
        @Override
        protected Boolean doInBackground(Object... params) {
            Log.i(TAG, "record audio thread started");
            // Audio priority is applied to the pool thread running this task.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Uses the same four arguments as both players in this file, so the recording replays
            // in the same format, which matches the 48000_16bit file name.
            mRecorder = new GdAudioRecorder(48000, 1, 2, 1024);
            mRecorder.createMainMicRecord();

            // Repair mode writes under /data/log instead of external storage and then opens
            // permissions so the dump can be read.
            String dumpDir = "/sdcard/GDDump";
            if(Utils.isDeviceUserRepairMode(mActivity)) {
                dumpDir="/data/log/GDDump";
            }
            tryCreateDir(dumpDir);

            if(Utils.isDeviceUserRepairMode(mActivity)) {
                try {
                    Runtime.getRuntime().exec("chmod -R 707 /data/log/GDDump");
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // The name depends only on the diag code, so each new recording overwrites the last.
            // With code AY7 the result is /sdcard/GDDump/AY7_48000_16bit_default.pcm.
            String outPcmFilePath = dumpDir + "/" + mActivity.getDiagCode() + "_48000_16bit_default.pcm";
            mRecorder.setOutputFileName(outPcmFilePath);

            // Shows the full 10 before the first callback. The callback passes elapsed seconds, so
            // second 3 displays 7.
            publishProgress(RECORDING_TIME_SECONDS);

            mRecorder.record(RECORDING_TIME_SECONDS, new GdAudioRecorder.GdRecordingStateListener() {
                @Override
                public void onRecordProgress(int second) {
                    publishProgress(RECORDING_TIME_SECONDS-second);
                }
            });

            mRecorder.release();

            Log.i(TAG, "record audio finished");
            // Assigned only after release(), so the player never sees a path whose recording is
            // still in progress.
            mActivity.mRecordedPcmFilePath = outPcmFilePath;

            if(Utils.isDeviceUserRepairMode(mActivity)) {
                try {
                    String cmd = "chmod 604 " + outPcmFilePath;
                    Runtime.getRuntime().exec(cmd);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns null despite the Boolean type; onPostExecute does not look at the value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mDescriptionTextView.setText(R.string.IDS_HINGE_NOISE_TEST_STEP2);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Integer remainedTime = values[0];
            mActivity.mDescriptionTextView.setText(mActivity.getString(R.string.IDS_HINGE_NOISE_TEST_STEP2) + " (" + remainedTime + ")");
        }

        @Override
        protected void onPostExecute(Boolean isRecordSucceed) {
            super.onPostExecute(isRecordSucceed);

            // The UI is advanced only while the activity is alive, but the field is cleared either
            // way so the restart button can record again.
            if(!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.goPlayRecordedAudio();
            }

            mActivity.mRecorderTask = null;
        }
    }

    private static class MyPlayTask extends AsyncTask<Void,Void,Void> {
        private MobileDoctor_Manual_HingeNoise mActivity;
        private GdAudioTrackPlayer mPlayer;
        public MyPlayTask(MobileDoctor_Manual_HingeNoise activity) {
            mActivity = activity;
            mPlayer = null;
        }

        public void cancelPlaying() {
            if(mPlayer != null) {
                mPlayer.cancelPlaying();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mDescriptionTextView.setText(R.string.IDS_HINGE_NOISE_TEST_STEP4);
        }

        private void playRecordedAudio() {
            Log.i(TAG,"playRecordedAudio enter");
            // With no recording path nothing plays, and onPostExecute still runs as normal.
            if(mActivity.mRecordedPcmFilePath == null) {
                Log.i(TAG,"mRecordedPcmFilePath is null");
                return;
            }
            // Same format as the recorder, mono output to the speaker track.
            mPlayer = new GdAudioTrackPlayer(48000, 1, 2, 1024);
            mPlayer.createSpeakerTrack();
            File pcmFile = new File(mActivity.mRecordedPcmFilePath);
            mPlayer.setInputSource(pcmFile);
            mPlayer.play();
            // release() runs as soon as play() returns, including after cancelPlaying.
            mPlayer.release();
            Log.i(TAG,"playRecordedAudio finished");
        }

        @Override
        protected Void doInBackground(Void... params) {
            playRecordedAudio();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // goPlayRecordedAudio re-enables the buttons so the user can replay or record again.
            // The field is cleared only on this path.
            if(!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.mIsRecordedAudioPlayed = true;
                mActivity.goPlayRecordedAudio();
                mActivity.mRecordedPlayTask = null;
            }
        }
    }

    private static class MySamplePlayTask extends AsyncTask<Void,Void,Void> {
        private MobileDoctor_Manual_HingeNoise mActivity;
        private GdAudioTrackPlayer mPlayer;
        private int mSampleResId;
        public MySamplePlayTask(MobileDoctor_Manual_HingeNoise activity,int resId) {
            mActivity = activity;
            mPlayer = null;
            mSampleResId = resId;
        }

        public void cancelPlaying() {
            if(mPlayer != null) {
                mPlayer.cancelPlaying();
            }
        }

        private void playSampleAudio() {
            Log.i(TAG,"playSampleAudio enter");
            // Uses the same format as the recorder, so the raw reference clips must be stored that
            // way.
            mPlayer = new GdAudioTrackPlayer(48000, 1, 2, 1024);
            mPlayer.createSpeakerTrack();
            // Reads the raw resource chosen by the clicked button: the fail or the success
            // reference.
            mPlayer.setInputSourceFromResource(mActivity,mSampleResId);
            mPlayer.play();
            mPlayer.release();
            Log.i(TAG,"playSampleAudio finished");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            playSampleAudio();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Clearing the field lets the next reference clip play; all four buttons come back on
            // because playSampleAudio disabled them.
            if(!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.mSamplePlayTask = null;
                mActivity.mRestartButton.setEnabled(true);
                mActivity.mStartButton.setEnabled(true);
                mActivity.mFailureRefStartButton.setEnabled(true);
                mActivity.mSuccessRefStartButton.setEnabled(true);
            }
        }
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Both flags go out twice: as a notification bundle and inside the result text. This
        // happens on every outcome, including NA and NS.
        sendDiagMessage(new GDNotiBundle("HINGE_NOISE_PARAM")
                .putBoolean("SAMPLE_PLAYED", mIsSampleAudioPlayed)
                .putBoolean("RECORD_PLAYED", mIsRecordedAudioPlayed));

        GdResultTxt resultTxt = new GdResultTxt("AH", "HingeNoise", Utils.getResultString(resultType));
        resultTxt.addValue("hnSamplePlayed", mIsSampleAudioPlayed);
        resultTxt.addValue("hnRecordPlayed", mIsRecordedAudioPlayed);

        // The result string from Utils is passed both as the result text and to the builder.
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extraResultVal, int tabIndex) {
        setGdResult(resultType);
    }
}
