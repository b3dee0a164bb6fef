package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the voice of the call test (the service starts it when the operator dials) into
 * files/voice_record.3gp. The call test stops the recording and deletes the file, except after a
 * speaker or microphone failure, when the recording is kept.
 */
public class GdVoiceRecordingManager {
    private static final String TAG = "GdVoiceRecordingManager";
    private final File mRecordFile;
    private MediaRecorder mRecorder = null;

    public GdVoiceRecordingManager(Context context) {
        mRecordFile = new File(context.getFilesDir(), "voice_record.3gp");
    }

    public void startRecordVoice() {
        stopRecordVoice();
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            Log.i(TAG, "startRecordVoice " + mRecordFile);
        } catch (Exception e) {
            Log.e(TAG, "startRecordVoice failed : " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stopRecordVoice() {
        if (mRecorder == null)
            return;
        try {
            mRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stopRecordVoice : " + e.getMessage());
        }
        mRecorder.release();
        mRecorder = null;
        Log.i(TAG, "stopRecordVoice");
    }

    public void deletedVoiceRecord() {
        Log.i(TAG, "deletedVoiceRecord " + mRecordFile.delete());
    }
}
