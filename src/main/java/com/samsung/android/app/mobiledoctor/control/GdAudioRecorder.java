/*
 * Captures microphone PCM into a file on the calling thread. The caller first creates a record
 * (createMainMicRecord, or a subclass's source), sets the output path, then calls record(), which
 * blocks until the time is over or cancelRecording sets the volatile flag from another thread.
 * Subclasses hook in through onRecordStart, called once after recording starts, and
 * onRecordBuffer, called before every read; the echo recorder plays its sample from them.
 * release() clears the cancel flag and frees the AudioRecord, so the object can be set up again.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit PCM from a microphone into a file for a given number of seconds, reporting each
 * newly elapsed second. A cancelled recording leaves no file behind.
 */
public class GdAudioRecorder {
	private static final String TAG = "GdAudioRecorder";

	protected final int mSampleRate;
	protected final int mChannels;
	protected final int mAudioFormat;
	protected final int mBufferSize;
	private AudioRecord mAudioRecord;
	private String mOutputFileName;
	private volatile boolean mCancelRecording;

	/**
	 * channels is a channel count (1, 2); bufferSize is in bytes.
	 */
	public GdAudioRecorder(int sampleRate, int channels, int audioFormat, int bufferSize) {
		mSampleRate = sampleRate;
		mChannels = channels;
		mAudioFormat = audioFormat;
		mBufferSize = bufferSize;
	}

	public void createMainMicRecord() {
		createRecord(MediaRecorder.AudioSource.MIC);
	}

	protected void createRecord(int audioSource) {
		// A second create call stops and frees the previous AudioRecord before replacing it.
		releaseRecord();
		int channelConfig = mChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		// The internal buffer is the larger of the platform minimum and mBufferSize; for example a
		// minimum of 3840 with mBufferSize 2048 gives a 3840-byte record buffer, while record()
		// still reads 2048 bytes per pass.
		int size = Math.max(AudioRecord.getMinBufferSize(mSampleRate, channelConfig, mAudioFormat), mBufferSize);
		mAudioRecord = new AudioRecord(audioSource, mSampleRate, channelConfig, mAudioFormat, size);
	}

	public void setOutputFileName(String path) {
		mOutputFileName = path;
	}

	/**
	 * Called once per buffer while recording; the echo recorder plays its source here.
	 */
	protected void onRecordBuffer() {
	}

	protected void onRecordStart() {
	}

	public void record(int seconds, GdRecordingStateListener listener) {
		// Without a positive buffer size, an output path and a created record nothing is written
		// and no listener is called.
		if (mBufferSize < 1 || mOutputFileName == null || mAudioRecord == null) {
			Log.i(TAG, "Ignored to record. Please check the parameters.");
			return;
		}
		Log.i(TAG, "recording...");
		new File(mOutputFileName).delete();
		byte[] buffer = new byte[mBufferSize];
		GdElapsedTimer timer = new GdElapsedTimer();
		int reported = 0;
		try (FileOutputStream fos = new FileOutputStream(mOutputFileName)) {
			mAudioRecord.startRecording();
			onRecordStart();
			// The cancel flag stays set until release(), so after a cancel a later record() on the
			// same object stops at once and deletes its file.
			while (!timer.isTimeOver(seconds) && !mCancelRecording) {
				onRecordBuffer();
				int read = mAudioRecord.read(buffer, 0, mBufferSize);
				if (read > 0) {
					fos.write(buffer, 0, read);
				}
				// The listener gets the current elapsed count, not every count in between: if one
				// read spans two seconds, it hears 1 and then 3.
				if (reported < timer.getElapsedSeconds()) {
					reported = timer.getElapsedSeconds();
					if (listener != null) {
						listener.onRecordProgress(reported);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Recording audio failed.", e);
			// A write failure removes the partial file, the same as a cancel.
			new File(mOutputFileName).delete();
			return;
		}
		if (mCancelRecording) {
			Log.i(TAG, "Recording audio was cancelled.");
			new File(mOutputFileName).delete();
		}
		Log.i(TAG, "recording... finished");
	}

	public void cancelRecording() {
		Log.i(TAG, "cancel recording requested.");
		mCancelRecording = true;
	}

	private void releaseRecord() {
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	public void release() {
		// Clearing the flag here is what lets a cancelled recorder record again.
		mCancelRecording = false;
		releaseRecord();
	}

	public interface GdRecordingStateListener {
		void onRecordProgress(int recordedTimeInSeconds);
	}
}
