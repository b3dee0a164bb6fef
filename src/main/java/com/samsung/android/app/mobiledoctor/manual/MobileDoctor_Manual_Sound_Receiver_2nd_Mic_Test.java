/*
 * Runs a manual check of the earpiece receiver and secondary microphone by walking the user
 * through a short sequence of steps. Tapping start runs MyRecordTask, which records a resource
 * sample for five seconds into a PCM file. The user is then asked whether the sample was heard.
 * MyPlayTask then plays that file back through the receiver, and a second yes/no answer decides
 * the result. The tasks share state with the activity through mRecordedPcmFilePath and the four
 * played/OK flags, which setGdResult reports. A ringing or active call ends the test as NA, and
 * missing hardware ends it as NS before any layout is shown.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAudioEchoRecorder;
import com.samsung.android.app.mobiledoctor.control.GdAudioPath;
import com.samsung.android.app.mobiledoctor.control.GdAudioTrackPlayer;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "AHA", DiagOrder = 30291, DiagType= DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test extends MobileDoctorBaseActivity {
    private final static String TAG = "GdReceiver2ndMicTest";
    private Button mStartButton;
    private Button mYesButton;
    private Button mNoButton;

    private TextView mDescriptionTextView;
    private AudioManager mAudioManager;
    private MyRecordTask mRecorderTask;
    private MyPlayTask mRecordedPlayTask;
    /**
     * Written by MyRecordTask on its background thread once recording and release have finished,
     * and read by MyPlayTask. It stays null until a recording completes, and in that case playback
     * returns without playing anything.
     */
    private String mRecordedPcmFilePath;

    /**
     * Captured in onCreate before onResume raises the streams to maximum, so onPause can put back
     * the user's own levels.
     */
    private int mCurrentMusicVolume;
    private int mCurrentVoiceCallVolume;

    /**
     * These four flags start false and are only ever reported by setGdResult. mIsSampleAudioPlayed
     * is set when recording finishes, because the recording step is also the sample-playback step.
     */
    private boolean mIsSampleAudioPlayed;
    private boolean mIsRecordedAudioPlayed;
    private boolean mIsSampleAudioPlayOK;
    private boolean mIsRecordedAudioPlayOK;

    /**
     * Registered in onCreate and unregistered in onDestroy. Any ringing or off-hook state ends the
     * test as NA, even mid-recording; idle is only logged.
     */
    private final PhoneStateListener mPhoneStateListener =  new PhoneStateListener() {
       @Override
       public void onCallStateChanged(int state, String ignored) {
           switch (state) {
           case TelephonyManager.CALL_STATE_RINGING:
               Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
               doNA();
               break;
           case TelephonyManager.CALL_STATE_OFFHOOK:
               Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
               doNA();
               break;
           case TelephonyManager.CALL_STATE_IDLE:
               Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
               break;
           default:
               break;
           }
       }
    };

    /**
     * Routes output to the receiver. It is applied in onCreate and again on every onResume,
     * because onPause switches the factory route off.
     */
    private void setFactoryTestRouteDefault() {
        GdAudioPath audioPath = new GdAudioPath(mAudioManager);
        audioPath.setFactoryTestRouteRcv();
    }

    /**
     * Selects the sub-microphone check path. Like the output route, it is re-applied on each
     * resume after onPause turns it off.
     */
    private void setFactoryTestMicCheckDefault() {
        GdAudioPath audioPath = new GdAudioPath(mAudioManager);
        audioPath.setFactoryTestMicCheckSub();
    }

    /**
     * Last step. The start button becomes a replay button, and the yes/no buttons now decide the
     * final result and close the screen.
     */
    private void goConfirmRecordedAudioPlay() {
        Log.i(TAG, "goConfirmRecordedAudioPlay");
        mStartButton.setEnabled(true);
        mStartButton.setText(R.string.IDS_SOUND_SPEAKER_REPLAY);
        mStartButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test.this.goReplayRecordedAudio();
            }
        });

        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP4);
        mYesButton.setOnClickListener(new View.OnClickListener(){
            @Override
           public void onClick(View v) {
                Log.i(TAG, "mYesButton clicked recordedAudioPlay");
                mIsRecordedAudioPlayOK = true;
                // PASS needs both answers to be yes. For example, if the sample step was answered
                // no and this step yes, the result is FAIL.
                if(mIsSampleAudioPlayOK)
                    setGdResult(Defines.ResultType.PASS);
                else
                    setGdResult(Defines.ResultType.FAIL);
                MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test.this.finish();
            }
        });
        mYesButton.setVisibility(View.VISIBLE);
        mYesButton.setEnabled(true);

        mNoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mNoButton clicked recordedAudioPlay");
                mIsRecordedAudioPlayOK = false;
                // A no here fails the test regardless of the sample answer.
                setGdResult(Defines.ResultType.FAIL);
                MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test.this.finish();
            }
        });
        mNoButton.setVisibility(View.VISIBLE);
        mNoButton.setEnabled(true);
    }

    /**
     * Allows only one playback at a time. mRecordedPlayTask is cleared in
     * MyPlayTask.onPostExecute, so a tap during playback is ignored rather than starting a second
     * track.
     */
    private void playRecordedAudioAsync() {
        if(mRecordedPlayTask == null) {
            mRecordedPlayTask = new MyPlayTask(this);
            mRecordedPlayTask.execute();
        }
        else {
            Log.i(TAG, "Ignored. Maybe already playing the recorded audio.");
        }
    }

    private void stopPlayingRecordedAudio() {
        if(mRecordedPlayTask != null) {
            mRecordedPlayTask.cancelPlaying();
        }
    }

    /**
     * Hides the answer buttons while the file replays. When playback ends,
     * MyPlayTask.onPostExecute calls goConfirmRecordedAudioPlay, which shows them again.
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

    /**
     * Third step, reached after either answer in the sample step. Only the start button is active,
     * and it launches playback of the recorded file.
     */
    private void goPlayRecordedAudio() {
        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP3);
        mYesButton.setVisibility(View.INVISIBLE);
        mYesButton.setEnabled(false);
        mNoButton.setVisibility(View.INVISIBLE);
        mNoButton.setEnabled(false);
        mStartButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartButton clicked goPlayRecordedAudio");
                playRecordedAudioAsync();
                // Disabled so that a repeated tap cannot queue input while the first playback is
                // still starting; it is re-enabled by goConfirmRecordedAudioPlay.
                mStartButton.setEnabled(false);
            }
        });
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setEnabled(true);
    }

    /**
     * Second step, shown once recording finishes. Both answers move on to playback; only
     * mIsSampleAudioPlayOK records which answer was given.
     */
    private void goConfirmSampleAudioPlay() {
        Log.i(TAG, "goConfirmSampleAudioPlay");
        mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP2);
        mStartButton.setEnabled(false);
        mStartButton.setVisibility(View.INVISIBLE);

        mYesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ConfirmSampleAudioPlay YES");
                mIsSampleAudioPlayOK = true;
                MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test.this.goPlayRecordedAudio();
            }
        });
        mYesButton.setEnabled(true);
        mYesButton.setVisibility(View.VISIBLE);

        mNoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ConfirmSampleAudioPlay NO");
                mIsSampleAudioPlayOK = false;
                MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test.this.goPlayRecordedAudio();
            }
        });
        mNoButton.setEnabled(true);
        mNoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the start button handler, which disables the button first. mRecorderTask is set
     * back to null in MyRecordTask.onPostExecute.
     */
    private void recordAudio() {
        if(mRecorderTask != null) {
            Log.i(TAG, "Ignored. Recorder task is already running.");
        }
        mRecorderTask = new MyRecordTask(this);
        mRecorderTask.execute();
        Log.i(TAG, "record audio ready");
    }

    /**
     * Gives the same verdict as isNsCondition, so it returns true for devices lacking a sub mic or
     * an earpiece receiver.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle param) {
        return isNsCondition();
    }

    /**
     * Returns true when the device is unsupported. For example, a Wi-Fi-only tablet with a sub mic
     * gets false from hasEarpieceReceiver, so this returns true.
     */
    private static boolean isNsCondition() {
        if(!(DeviceInfoManager.mSubMic && hasEarpieceReceiver())) return true;
        if(Utils.isNoReceiverModel()) return true;
        return false;
    }

    /**
     * Used by the call-state listener. It reports NA and closes the screen.
     */
    private void doNA() {
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG,"[total count] na");
        this.finish();
    }

    private void doNS() {
        setGdResult(Defines.ResultType.NS);
        this.finish();
    }

    /**
     * When handleOnResume returns true, the rest is skipped. Otherwise routing is re-applied and
     * both music and voice-call volume go to their maximum on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(handleOnResume()) return;
        Log.i(TAG,"onResume");
        setFactoryTestRouteDefault();
        setFactoryTestMicCheckDefault();
        // mAudioManager is null when onCreate stopped early on the NS path, so the volume change
        // is skipped there.
        if(mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ), 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL ), 0);
        }
    }

    /**
     * Restores the volumes saved in onCreate and turns both factory paths off, so leaving the
     * screen does not keep maximum volume or receiver routing.
     */
    @Override
    protected void onPause() {
        Log.i(TAG,"onPause");
        if(mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVoiceCallVolume, 0);
        }

        GdAudioPath audioPath = new GdAudioPath(mAudioManager);
        audioPath.setFactoryTestRouteOff();
        audioPath.setFactoryTestMicCheckOff();
        super.onPause();
    }

    private static boolean hasEarpieceReceiver() {
        // A Wi-Fi-only tablet never counts as having a receiver, whatever mEarpieceReceiver says.
        if(DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet){
            return false;
        }
        if(DeviceInfoManager.mEarpieceReceiver) {
            return true;
        }
        return false;
    }

    /**
     * The NS check comes before setContentView. Unsupported devices therefore never inflate the
     * layout, register the call listener or read volumes, and the views stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(handleOnCreate()) return;
        Log.i(TAG,"onCreate");
        if(isExceptedTest(getDiagCode()) || isNsCondition()) {
            Log.i(TAG, "Not Support rcv_2nd_mic - N/S");
            // Logs the hardware flags behind the NS decision.
            String desc = String.format("rcv_2nd_mic BuiltInMic=%b SubMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
                    DeviceInfoManager.mBuintInMic, DeviceInfoManager.mSubMic, DeviceInfoManager.mWifiOnly, DeviceInfoManager.mTablet, DeviceInfoManager.mEarpieceReceiver);
            Log.i(TAG, desc);
            doNS();
            return;
        }

        setContentView(R.layout.sound_receiver_2nd_mic_test);

        TelephonyManager telephonyManager= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Read before any route or volume change, so these are the levels to restore in onPause.
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentVoiceCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        Log.i(TAG,"CurrentMusicVolume : " + mCurrentMusicVolume);
        Log.i(TAG,"CurrentVoiceCallVolume : " + mCurrentVoiceCallVolume);

        setFactoryTestRouteDefault();
        setFactoryTestMicCheckDefault();

        setTitleDescriptionText(this.getResources().getString(R.string.IDS_SOUND_RECEIVER_2ND_MIC_TEST), 
                this.getResources().getString(R.string.IDS_SOUND_RECEIVER_2ND_MIC_TEST_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mYesButton = (Button)findViewById(R.id.play_sound_yes_button);
        mNoButton = (Button)findViewById(R.id.play_sound_no_button);
        mDescriptionTextView = (TextView)findViewById(R.id.play_sound_description_text);

        mStartButton = (Button)findViewById(R.id.play_sound_button);
        // First step: the button disables itself and starts recording.
        mStartButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartButton clicked");
                mStartButton.setEnabled(false);
                recordAudio();
            }
        });

        // Initially only the start button can be used; the answer buttons appear after recording.
        mYesButton.setEnabled(false);
        mNoButton.setEnabled(false);
        mYesButton.setVisibility(View.INVISIBLE);
        mNoButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Handles the result popup buttons. Every branch, including the delegated default, is followed
     * by finish().
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()){
        case R.id.btn_skip:
            setGdResult(Defines.ResultType.USKIP);
            Log.i(TAG,"[total count] SKip");
            break;
        case R.id.btn_pass:
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG,"[total count] pass");
            break;
        case R.id.btn_fail:
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG,"[total count] fail");
            break;
        default:
            super.mOnClick(v);
            break;
        }

        this.finish();
    }

    private void stopRecording() {
        if(mRecorderTask != null)
            mRecorderTask.cancelRecording();
    }

    /**
     * Cancels playback and recording so the background tasks stop holding the audio device. Both
     * tasks check isDestroyed in onPostExecute before touching the UI.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");

        stopPlayingRecordedAudio();
        stopRecording();

        // Unregisters the listener registered in onCreate. On the NS path it was never registered.
        TelephonyManager telephonyManager= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    /**
     * Sends the four flags both as a notification bundle and in the result text. Their values are
     * those at call time; for example, an NA from an incoming call before any step reports all
     * four as false.
     */
    private void setGdResult(Defines.ResultType result) {
        sendDiagMessage(new GDNotiBundle("RCV_2ND_PARAM")
                .putBoolean("SAMPLE_PLAYED", mIsSampleAudioPlayed)
                .putBoolean("RECORD_PLAYED", mIsRecordedAudioPlayed)
                .putBoolean("SAMPLE_RESULT", mIsSampleAudioPlayOK)
                .putBoolean("RECORD_RESULT", mIsRecordedAudioPlayOK));
        GdResultTxt gdResultTxt = new GdResultTxt("AH", "Receiver2ndMic", Utils.getResultString(result));
        gdResultTxt.addValue("R2MSamplePlayed", mIsSampleAudioPlayed);
        gdResultTxt.addValue("R2MRecordPlayed", mIsRecordedAudioPlayed);
        gdResultTxt.addValue("R2MSampleResult", mIsSampleAudioPlayOK);
        gdResultTxt.addValue("R2MRecordResult", mIsRecordedAudioPlayOK);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), this.getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Routes results set through the base-class signature to the local version, ignoring the
     * bundle and extra, so the flags are always included.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int extra) {
        setGdResult(result);
    }

    /**
     * Background task for the recording step. It holds the activity explicitly, so it can publish
     * the file path and advance the UI when it finishes.
     */
    private static class MyRecordTask extends AsyncTask<Object, Integer, Boolean>
    {
        private MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test mActivity;
        private GdAudioEchoRecorder mEchoRecorder;
        private String mOutputFilePath;

        public MyRecordTask(MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test activity) {
            mActivity = activity;
            mEchoRecorder = null;
        }

        public void cancelRecording() {
            if(mEchoRecorder != null)
                mEchoRecorder.cancelRecording();
        }

        private void tryCreateDir(String path) {
            try {
                File f = new File(path);
                if(!f.exists())
                    f.mkdir();
            } catch (Exception e) {}
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.i(TAG, "record audio thread started");
            // Raises the worker thread to urgent audio priority so reading buffers keeps up with
            // capture.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // 48 kHz mono 16-bit in 1024-frame buffers. MyPlayTask uses the same values, because
            // the raw PCM file carries no header and must be read back in the same format.
            int samplingRate = 48000;
            int numInputChannels = 1;
            int numBytesPerSample = 2;
            int numFramesPerBuffer = 1024;

            mEchoRecorder = new GdAudioEchoRecorder(samplingRate, numInputChannels, numBytesPerSample, numFramesPerBuffer);
            mEchoRecorder.createCamcorderRecord();
            mEchoRecorder.createReceiverTrack();
            mEchoRecorder.setAudioSourceFromResource(mActivity, R.raw.sw_st_13);

            String filePath;
            // Repair mode writes under /data/log; otherwise the dump goes to external storage.
            if(Utils.isDeviceUserRepairMode(mActivity))
            {
                filePath="/data/log/GDDump";
            }
            else
            {
                filePath="/sdcard/GDDump";
            }

            // Uses mkdir, so only the last path component is created, and any exception is
            // swallowed.
            tryCreateDir(filePath);

            // Opens directory permissions in repair mode; a failing shell command is only printed.
            if(Utils.isDeviceUserRepairMode(mActivity))
            {
                try{
                    Utils.shellCommand("chmod -R 707 /data/log/GDDump");
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            }
            // The bit depth is 8 times the bytes per sample. With a diag code of AHA the name is
            // AHA_48000_16bit_default.pcm, so each run overwrites the previous file.
            mOutputFilePath = filePath + "/" + mActivity.getDiagCode() + "_" + samplingRate + "_"+8*numBytesPerSample+"bit_default.pcm";
            mEchoRecorder.setOutputFileName(mOutputFilePath);

            final int kRecordingDurationSeconds = 5;
            // Blocks the worker thread for the five-second recording unless cancelRecording stops
            // it early. The recorder is released before the path is published.
            mEchoRecorder.record(kRecordingDurationSeconds);
            mEchoRecorder.release();
            Log.i(TAG, "record audio finished");

            // Published only after release, so the play task never reads a file still being
            // written by this run.
            mActivity.mRecordedPcmFilePath = mOutputFilePath;
    
            Log.i(TAG, "recorded file:" + mActivity.mRecordedPcmFilePath);

            if(Utils.isDeviceUserRepairMode(mActivity))
            {
                try{
                    Utils.shellCommand("chmod 604 " + mOutputFilePath);
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            }

            // The result is not inspected; onPostExecute advances the flow no matter how recording
            // went.
            return null;
        }

        private void deleteFile(String path) {
            try {
                File f = new File(path);
                f.delete();
            } catch (Exception e) {}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts.
            mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the activity is closing, the UI is left alone, but the task reference is still
            // cleared below.
            if(!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.mIsSampleAudioPlayed = true;
                mActivity.goConfirmSampleAudioPlay();
            }
            mActivity.mRecorderTask = null;
        }
    }

    /**
     * Background task that plays the recorded PCM file through the receiver; it is created fresh
     * for each play or replay.
     */
    private static class MyPlayTask extends AsyncTask<Void, Void, Void>
    {
        private MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test mActivity;
        private GdAudioTrackPlayer mPlayer;

        public MyPlayTask(MobileDoctor_Manual_Sound_Receiver_2nd_Mic_Test activity) {
            mActivity = activity;
            mPlayer = null;
        }

        public void cancelPlaying() {
            if(mPlayer != null)
                mPlayer.cancelPlaying();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
        }

        /**
         * Returns early when no recording exists. onPostExecute still marks the recording as
         * played and moves to the confirm step.
         */
        private void playRecordedAudio() {
            Log.i(TAG, "playRecordedAudio enter");
            if(mActivity.mRecordedPcmFilePath == null) {
                Log.i(TAG, "mRecordedPcmFilePath is null");
                return;
            }

            int samplingRate = 48000;
            int numOutputChannels = 1;
            int numBytesPerSample = 2;
            int numFramesPerBuffer = 1024;
            mPlayer = new GdAudioTrackPlayer(samplingRate, numOutputChannels, numBytesPerSample, numFramesPerBuffer);
            mPlayer.createReceiverTrack();
            mPlayer.setInputSource(new File(mActivity.mRecordedPcmFilePath));
            // Blocks until the file has played or cancelPlaying stops it; the player is then
            // released.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the activity is closing, this returns before clearing mRecordedPlayTask, so the
            // reference is only reset on a normal finish.
            if(mActivity.isDestroyed() || mActivity.isFinishing()) return;

            // Marks the recording as played and shows the answer buttons; replays come back here
            // after each playback.
            mActivity.mIsRecordedAudioPlayed = true;
            mActivity.goConfirmRecordedAudioPlay();
            mActivity.mRecordedPlayTask = null;
        }
    }
}
