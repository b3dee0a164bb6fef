/*
 * Streams PCM from a file or raw resource to an AudioTrack. The order is: create a track (speaker
 * uses STREAM_MUSIC, receiver STREAM_VOICE_CALL), set an input, then call play(), which writes
 * mBufferSize bytes at a time on the calling thread until the input runs out or the volatile
 * cancel flag is set. GdAudioEchoRecorder drives the same track piecewise through startTrack and
 * playNextBuffer from its recording loop. release() clears the cancel flag, frees the track and
 * closes the input.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays 16-bit PCM from a file or a raw resource through an AudioTrack on the speaker or the
 * receiver. play() blocks until the input ends or cancelPlaying() is called. A WAV input has its
 * header skipped.
 */
public class GdAudioTrackPlayer {
	private static final String TAG = "GdAudioTrackPlayer";
	private static final int WAV_HEADER_SIZE = 44;

	private final int mSampleRate;
	private final int mChannelConfig;
	private final int mAudioFormat;
	private int mBufferSize;
	private AudioTrack mAudioTrack;
	private InputStream mInput;
	private volatile boolean mCancelPlaying;

	/**
	 * channels is a channel count (1, 2) or an AudioFormat.CHANNEL_OUT_* mask; bufferSize is in
	 * bytes.
	 */
	public GdAudioTrackPlayer(int sampleRate, int channels, int audioFormat, int bufferSize) {
		mSampleRate = sampleRate;
		// A count of 2 or the stereo mask gives stereo; 1 or any other value gives mono.
		mChannelConfig = (channels == 2 || channels == AudioFormat.CHANNEL_OUT_STEREO)
				? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		mAudioFormat = audioFormat;
		mBufferSize = bufferSize;
	}

	public void setPlayingBufferSize(int bufferSize) {
		mBufferSize = bufferSize;
	}

	public void createSpeakerTrack() {
		createTrack(AudioManager.STREAM_MUSIC);
	}

	public void createReceiverTrack() {
		createTrack(AudioManager.STREAM_VOICE_CALL);
	}

	private void createTrack(int streamType) {
		releaseTrack();
		// As in the recorder, the track buffer is never smaller than the platform minimum,
		// whatever mBufferSize says.
		int size = Math.max(AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat), mBufferSize);
		mAudioTrack = new AudioTrack(streamType, mSampleRate, mChannelConfig, mAudioFormat, size, AudioTrack.MODE_STREAM);
	}

	public void setInputSource(File file) {
		try {
			setInput(new FileInputStream(file));
		} catch (IOException e) {
			Log.i(TAG, "input not readable: " + file);
		}
	}

	public void setInputSourceFromResource(Context context, int resId) {
		try {
			setInput(context.getResources().openRawResource(resId));
		} catch (Exception e) {
			Log.i(TAG, "resource not readable: " + resId);
		}
	}

	private void setInput(InputStream in) throws IOException {
		// Setting a new input closes the previous stream first.
		closeInput();
		mInput = new BufferedInputStream(in);
		// mark and reset let the first four bytes be peeked without consuming them, so raw PCM
		// starts playing from its first byte.
		mInput.mark(4);
		byte[] magic = new byte[4];
		int n = mInput.read(magic);
		mInput.reset();
		// An input of under four bytes, or one not starting with "RIFF", is played as is; a WAV
		// input skips its 44-byte header so header bytes never reach the track.
		if (n == 4 && "RIFF".equals(new String(magic, "US-ASCII"))) {
			mInput.skip(WAV_HEADER_SIZE);
		}
	}

	/**
	 * Writes the next buffer of the input to the track; false once the input is done.
	 */
	boolean playNextBuffer(byte[] buffer) {
		// Returning false here also ends play()'s loop when nothing has been set up.
		if (mAudioTrack == null || mInput == null) {
			return false;
		}
		try {
			int read = mInput.read(buffer);
			if (read <= 0) {
				return false;
			}
			// Only the bytes actually read are written, so a short last buffer is not padded.
			mAudioTrack.write(buffer, 0, read);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void startTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	public void play() {
		if (mAudioTrack == null || mInput == null || mBufferSize < 1) {
			Log.i(TAG, "Ignored to play. Please check the parameters.");
			return;
		}
		Log.i(TAG, "playing...");
		byte[] buffer = new byte[mBufferSize];
		startTrack();
		// All work is in the condition: the cancel flag is checked before each buffer, so at most
		// one more buffer is written after cancelPlaying.
		while (!mCancelPlaying && playNextBuffer(buffer)) {
		}
		Log.i(TAG, mCancelPlaying ? "Playing audio was cancelled." : "playing... finished");
	}

	public void cancelPlaying() {
		Log.i(TAG, "cancel playing requested.");
		// The flag stays set until release(); a play() before that writes nothing and logs the
		// cancel.
		mCancelPlaying = true;
	}

	private void releaseTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	private void closeInput() {
		try {
			if (mInput != null) {
				mInput.close();
			}
		} catch (IOException e) {
		}
		// The stream is dropped even when close fails, so a later setInput or play never uses it.
		mInput = null;
	}

	public void release() {
		mCancelPlaying = false;
		releaseTrack();
		closeInput();
	}
}
