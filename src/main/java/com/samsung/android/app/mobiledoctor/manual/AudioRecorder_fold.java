/*
 * Records audio from either the main microphone source or the voice-communication source into a
 * file for a set number of seconds, optionally handing each buffer to an AudioAnalyzer_fold. The
 * calls must come in this order: construct with the format values, call createMainMicRecord or
 * createSubMicRecord, call setOutputFileName, optionally call enableAudioAnalyzer, then call
 * record on a worker thread. Another thread may call cancelRecording, which sets a volatile flag
 * that record checks on every pass of its read loop. record ends by releasing the AudioRecord, so
 * a create method must run again before the next recording.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.GdElapsedTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class AudioRecorder_fold {
    private static final String TAG = "AudioRecorder_fold";

    /**
     * These four values are passed unchanged to every AudioRecord this class creates;
     * mBufferSizeInBytes also sizes the read buffer in record and must be at least 1 or record
     * does nothing.
     */
    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;
    private int mBufferSizeInBytes;
    private String mOutputFileNamePath;
    private AudioRecord mAudioRecord;
    private boolean mEnabledAudioAnalyzer = false;
    /**
     * Replaced on each loop pass of record while analysis is enabled, so after a recording it
     * holds the analyzer built from the last buffer read.
     */
    private AudioAnalyzer_fold mAudioAnlz;

    public interface GdRecordingStateListener {
        public void onRecordProgress(int elapsedSeconds);
    }

    public void enableAudioAnalyzer(boolean enable) {
        mEnabledAudioAnalyzer = enable;
    }

    /**
     * Returns null until record has built an analyzer.
     */
    public String getAudioAnalyzerResult(){
        if (mAudioAnlz == null) {
            return null;
        }
        return mAudioAnlz.getResult();
    }

    public AudioRecorder_fold(int rate, int channel, int pcm, int bufferSize) {
        mSampleRateInHz = rate;
        mChannelConfig = channel;
        mAudioFormat = pcm;
        mBufferSizeInBytes = bufferSize;
    }

    /**
     * Releases any earlier AudioRecord first so only one instance is held at a time.
     */
    public void createMainMicRecord() {
        releaseRecord();
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                mSampleRateInHz, mChannelConfig,
                mAudioFormat, mBufferSizeInBytes);
    }

    public void createSubMicRecord() {
        releaseRecord();
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                mSampleRateInHz, mChannelConfig,
                mAudioFormat, mBufferSizeInBytes);
    }

    /**
     * stop throws IllegalStateException on a record that is not initialized; it is caught so
     * release and the null reset still happen.
     */
    private void releaseRecord() {
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Also clears the cancel flag, so a later record call does not stop at once because of an old
     * cancel request.
     */
    public void release() {
        mCancelRecording = false;
        releaseRecord();
    }

    /**
     * call this method for cancelling recording thread.
     * It should be called from another thread.
     */
    public void cancelRecording() {
        Log.i(TAG, "cancel recording requested.");
        mCancelRecording = true;
    }

    public void setOutputFileName(String outputFileNamePath) {
        mOutputFileNamePath = outputFileNamePath;
    }

    private void tryDeleteFile(String filePath) {
        if (filePath == null) {
            return;
        }
        try {
            File file = new File(filePath);
            if (file.exists() == true) {
                file.delete();
            }
        } catch (Exception e) {}
    }

    private void tryCreateDir(String dirPath) {
        if (dirPath == null) {
            return;
        }
        try {
            File dir = new File(dirPath);
            if (dir.exists()==false) dir.mkdir();
        } catch (Exception e) {}
    }

    /**
     * Deletes any existing file at the path before opening it, so each recording starts from an
     * empty file; returns null when no path is set or the open fails.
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

    private volatile boolean mCancelRecording;

    /**
     * This method is used to record input sound.
     * For note, this has to be executed on different thread.
     */
    public void record(int recordingSeconds, GdRecordingStateListener listener) {
        boolean flag = mBufferSizeInBytes >= 1 && mOutputFileNamePath != null && mAudioRecord != null;
        if (flag == false) {
            Log.i(TAG, "Ignored to record. Please check the parameters.");
            return;
        }
        Log.i(TAG, "recording...");
        // One buffer of mBufferSizeInBytes bytes is reused for every read.
        byte[] audioData = new byte[mBufferSizeInBytes];
        int numReadData = 0;
        FileOutputStream fos = makeRecordFileOutputStream();
        if (fos == null) {
            Log.i(TAG, "Output file cannot be opened; the recording is not saved.");
        }
        GdElapsedTimer timer = new GdElapsedTimer();
        // Holds the last whole second reported, and the listener fires only when getElapsedSeconds
        // passes it (e.g. it fires with 1 as elapsed time goes from 0 to 1), so the listener runs
        // once per new second rather than once per read.
        int prevDispTime = 0;
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            release();
            try {
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        while(timer.isTimeOver(recordingSeconds) == false){
            if (mCancelRecording) {
                break;
            }
            // read returns the byte count or a negative error code; only positive counts are
            // written to the file.
            numReadData = mAudioRecord.read(audioData, 0, mBufferSizeInBytes);
            if(numReadData > 0){
                try{
                    fos.write(audioData, 0, numReadData);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(mEnabledAudioAnalyzer == true) {
                try {
                    // The analyzer is given half the buffer size, e.g. 4096 bytes gives 2048.
                    mAudioAnlz = new AudioAnalyzer_fold(AudioAnalyzer_fold.TestMICType.STEREO, mBufferSizeInBytes / 2);
                    mAudioAnlz.storedata(audioData, numReadData);
                }catch(Error | Exception e){
                    e.printStackTrace();
                }
            }

            if (prevDispTime < timer.getElapsedSeconds()) {
                prevDispTime = timer.getElapsedSeconds();
                try {
                    listener.onRecordProgress(prevDispTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // release() resets the cancel flag, so remember it first
        boolean cancelled = mCancelRecording;
        try{
            release();
            fos.close();
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            // The top frequency is computed once, after the loop, on the analyzer left from the
            // last pass.
            if ( mEnabledAudioAnalyzer == true )
                if (mAudioAnlz != null)
                    mAudioAnlz.makeTopFreq();
        }catch(Error | Exception e){
            e.printStackTrace();
        }

        // A cancelled recording's file is deleted so no partial output is left at the path.
        if (cancelled) {
            Log.i(TAG, "Recording audio was cancelled.");
            deleteFile(mOutputFileNamePath);
        }
        Log.i(TAG, "recording... finished");
    }

    private void deleteFile(String filePath) {
        if (filePath == null) {
            return;
        }
        try {
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {}
    }
}
