package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the voice of the call test's call into the app's files folder. The service starts it
 * (startVoiceRecording) and hands it to the call test, which stops it and deletes the recording
 * unless the operator reports a fault.
 */
public class GdVoiceRecordingManager {
    private static final String TAG = "GdVoiceRecordingManager";
    private final Context mContext;
    private MediaRecorder mRecorder = null;
    private File mRecordFile = null;

    public GdVoiceRecordingManager(Context context) {
        mContext = context;
    }

    public void startRecordVoice() {
        stopRecordVoice();
        mRecordFile = new File(mContext.getFilesDir(), "call_test_" + System.currentTimeMillis() + ".amr");
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            Log.i(TAG, "startRecordVoice " + mRecordFile);
        } catch (Exception e) {
            Log.e(TAG, "startRecordVoice failed " + e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stopRecordVoice() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecordVoice " + e);
        }
        mRecorder.release();
        mRecorder = null;
        Log.i(TAG, "stopRecordVoice");
    }

    public void deletedVoiceRecord() {
        if (mRecordFile != null && mRecordFile.delete()) {
            Log.i(TAG, "deletedVoiceRecord " + mRecordFile);
        }
        mRecordFile = null;
    }
}
