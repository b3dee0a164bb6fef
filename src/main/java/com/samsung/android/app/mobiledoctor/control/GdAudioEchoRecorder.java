package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * Plays a sample through the speaker or the receiver while it records the microphone into a file,
 * so that the recording holds the echo of the sample.
 */
public class GdAudioEchoRecorder extends GdAudioRecorder {
	private final GdAudioTrackPlayer mPlayer;
	private final byte[] mPlayBuffer;

	public GdAudioEchoRecorder(int sampleRate, int channels, int audioFormat, int bufferSize) {
		super(sampleRate, channels, audioFormat, bufferSize);
		mPlayer = new GdAudioTrackPlayer(sampleRate, channels, audioFormat, bufferSize);
		mPlayBuffer = new byte[Math.max(bufferSize, 1)];
	}

	public void createCamcorderRecord() {
		createRecord(MediaRecorder.AudioSource.CAMCORDER);
	}

	public void createSpeakerTrack() {
		mPlayer.createSpeakerTrack();
	}

	public void createReceiverTrack() {
		mPlayer.createReceiverTrack();
	}

	public void setAudioSourceFromResource(Context context, int resId) {
		mPlayer.setInputSourceFromResource(context, resId);
	}

	@Override
	protected void onRecordStart() {
		mPlayer.startTrack();
	}

	@Override
	protected void onRecordBuffer() {
		mPlayer.playNextBuffer(mPlayBuffer);
	}

	public void record(int seconds) {
		record(seconds, null);
	}

	@Override
	public void release() {
		super.release();
		mPlayer.release();
	}
}
