/*
 * Records audio into a file through an AudioRecord for a set number of seconds, optionally feeds
 * each buffer to an AudioAnalyzer, and reports elapsed whole seconds to a listener. A caller sets
 * the output path and creates the record with createMainMicRecord or createSubMicRecord, then
 * calls record. record blocks until the time is over or cancelRecording sets the shared volatile
 * flag from another thread. Because record releases the AudioRecord when it ends, each recording
 * needs a fresh create call, while the analyzer result stays readable through
 * getAudioAnalyzerResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.GdElapsedTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Mono or Stereo record with AudioRecord for analyze
 */
class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private AudioRecord mAudioRecord;
    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;
    private int mBufferSizeInBytes;
    /**
     * Volatile so that a cancel issued on another thread is seen by the read loop; release clears
     * it again.
     */
    private volatile boolean mCancelRecording;
    private String mOutputFileNamePath;
    /**
     * Created on the first analyzed buffer and kept for later record calls on this recorder.
     */
    private AudioAnalyzer mAudioAnlz;
    private boolean mEnabledAudioAnalyzer = true;

    public AudioRecorder(int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSizeInBytes = bufferSizeInBytes;
    }

    public void enableAudioAnalyzer(boolean enable) {
        mEnabledAudioAnalyzer = enable;
    }

    /**
     * Returns INVALID until a record call has created an analyzer.
     */
    public String getAudioAnalyzerResult() {
        return mAudioAnlz != null ? mAudioAnlz.getResult() : "INVALID";
    }

    /**
     * Replaces any earlier record, using the constructor's rate, channel and format settings;
     * createSubMicRecord differs only in the VOICE_COMMUNICATION source.
     */
    public void createMainMicRecord() {
        releaseRecord();
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                mSampleRateInHz,
                mChannelConfig,
                mAudioFormat,
                mBufferSizeInBytes);
    }

    public void createSubMicRecord() {
        releaseRecord();
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                mSampleRateInHz,
                mChannelConfig,
                mAudioFormat,
                mBufferSizeInBytes);
    }

    private void releaseRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Clearing the flag here keeps a later record call from stopping at once.
     */
    public void release() {
        mCancelRecording = false;
        releaseRecord();
    }

    public void cancelRecording() {
        Log.i(TAG, "cancel recording requested.");
        mCancelRecording = true;
    }

    public void setOutputFileName(String path) {
        mOutputFileNamePath = path;
    }

    private void tryDeleteFile(String filepath) {
        if (filepath == null) {
            return;
        }
        try {
            File file = new File(filepath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
    }

    private void tryCreateDir(String dir) {
        if (dir == null) {
            return;
        }

        try {
            File makedir = new File(dir);
            if (!makedir.exists()) {
                makedir.mkdir();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Deletes any existing file at the path, then opens a new stream; returns null if the path is
     * unset or the open fails.
     */
    private FileOutputStream makeRecordFileOutputStream() {
        FileOutputStream fos = null;

        if (mOutputFileNamePath == null) {
            Log.i(TAG, "Ignored. OutputFileName is not set.");
            return null;
        }

        tryDeleteFile(mOutputFileNamePath);

        try {
            fos = new FileOutputStream(mOutputFileNamePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fos;
    }

    /**
     *  stop when timeover
     * @param stopRecordTimeInSeconds
     */
    public void record(int stopRecordTimeInSeconds, GdRecordingStateListener callback) {
        // Needs a positive buffer size, an output path and a record made by one of the create
        // methods.
        if (mBufferSizeInBytes < 1 || mOutputFileNamePath == null || mAudioRecord == null) {
            Log.i(TAG, "Ignored to record. " +
                    "Please check the parameters.");
            return;
        }

        Log.i(TAG, "recording...");
        int bufferReadResult;

        byte[] buffer = new byte[mBufferSizeInBytes];
        FileOutputStream fos = makeRecordFileOutputStream();
        if (fos == null) {
            Log.e(TAG, "Output file cannot be opened; the recording is not saved.");
        }
        GdElapsedTimer elapsedTimer = new GdElapsedTimer();

        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "startRecording failed.", e);
            // The stream may be null here, so its close is guarded; the record is released because
            // the cleanup below is skipped.
            try {
                fos.close();
            } catch (Exception ignored) {
            }
            mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        int lastReportedTimeInSeconds = 0;
        // Each pass reads one buffer, so the time and cancel checks run once per buffer.
        while (!elapsedTimer.isTimeOver(stopRecordTimeInSeconds) && !mCancelRecording) {
            bufferReadResult = mAudioRecord.read(buffer, 0, mBufferSizeInBytes);

            // Write failures, including those from a stream that never opened, are printed and do
            // not stop the loop.
            if (bufferReadResult > 0) {
                try {
                    fos.write(buffer, 0, bufferReadResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mEnabledAudioAnalyzer) {
                try {
                    if (mAudioAnlz == null) {
                        // The analyzer gets half the buffer's byte count; Error is caught too, so
                        // an analyzer failure cannot end the recording.
                        mAudioAnlz = new AudioAnalyzer(AudioAnalyzer.TestMICType.STEREO, mBufferSizeInBytes / 2);
                    }
                    mAudioAnlz.storedata(buffer, bufferReadResult);
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
            }

            // Calls the listener at most once per new whole second; its exceptions are printed and
            // ignored.
            if (lastReportedTimeInSeconds < elapsedTimer.getElapsedSeconds()) {
                lastReportedTimeInSeconds = elapsedTimer.getElapsedSeconds();
                try {
                    callback.onRecordProgress(lastReportedTimeInSeconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // release() clears the cancel flag, so keep its state first
        boolean cancelled = mCancelRecording;
        try {
            release();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs makeTopFreq after the loop, so getAudioAnalyzerResult returns the result computed
        // here.
        if (mEnabledAudioAnalyzer) {
            try {
                if (mAudioAnlz != null) {
                    mAudioAnlz.makeTopFreq();
                }
            } catch (Error | Exception e) {
                e.printStackTrace();
            }
        }

        // A cancelled recording leaves no file behind.
        if (cancelled) {
            Log.i(TAG, "Recording audio was cancelled.");
            deleteFile(mOutputFileNamePath);
        }

        Log.i(TAG, "recording... finished");
    }

    /**
     * Unlike tryDeleteFile, deletes without checking that the file exists.
     */
    private void deleteFile(String filePath) {
        if (filePath == null) {
            return;
        }

        try {
            File f = new File(filePath);
            f.delete();
        } catch (Exception e) {

        }
    }

    /**
     * Called on the thread running record, with whole elapsed seconds.
     */
    public interface GdRecordingStateListener {
        void onRecordProgress(int recordedTimeInSeconds);
    }
}
