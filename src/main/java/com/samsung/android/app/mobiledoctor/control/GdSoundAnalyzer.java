/*
 * Records microphone audio while an optional AudioTrack plays, turns each buffer read into
 * amplitude samples, a dB level and an FFT spectrum per channel, and hands everything collected to
 * a listener on the main thread. The constructor opens the AudioRecord and creates the FFT
 * objects. start() runs doInBackground on a new thread, which starts recording and playback and
 * reads until a timeout thread clears mIsRecording or cancelAnalysis is called. Each buffer is
 * posted to mHandler, which accumulates results with progressOneBuffer and, on the end message,
 * delivers them. setSleepTime should be called before start().
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GdSoundAnalyzer {

	public enum MicType {
		MONO,
		STEREO,
	};

	/**
	 * Results for one channel: one DbDataOut and one FftDataOut entry per processed buffer, and
	 * every 32nd sample in AmpDataOut.
	 */
	public class GdSoundValues {
		public List<Double> AmpDataOut = new ArrayList<Double>();
		public List<Double> DbDataOut = new ArrayList<Double>();
		public List<Double[]> FftDataOut = new ArrayList<Double[]>();
	}

	public interface GdSoundDataListener {
		void OnSoundAnalysisCompleted(GdSoundValues[] result);
	}

	private static final String TAG = "GdSoundAnalyzer";

	private GdSoundDataListener mListener;

	private MicType mMicType;
	private int mBufferSize;
	private int mFrequency;

	AudioTrack mAudioTrack;
	AudioRecord mRecorder;
	boolean mIsPlaying;
	boolean mIsCancellationSet;
	/**
	 * Cleared by the timeout thread to end the read loop in doInBackground, and set back to true
	 * at the start of each run.
	 */
	boolean mIsRecording = true;
	/**
	 * Milliseconds the timeout thread waits before ending recording; changed through setSleepTime.
	 */
	private int mSleepTime = 5000;
	private FFT mFFT_L;
	private FFT mFFT_R;

	boolean mIsRecorderStart;
	Context mContext;

	/**
	 * Counts PUBLISH_SOUNDDATA messages; buffers arriving after the 200th are dropped.
	 */
	public int mBufferCount = 0;

	private GdSoundValues mSoundValueL;
	private GdSoundValues mSoundValueR;

	/**
	 * Used only as two distinct message codes for mHandler.
	 */
	private final int PUBLISH_SOUNDDATA = android.R.attr.alwaysRetainTaskState;
	private final int END_SOUNDANALYSIS = android.R.attr.allowTaskReparenting;

	/**
	 * Bound to the main looper, so results accumulate and the listener runs on the main thread, in
	 * the order the recording thread sent the messages.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PUBLISH_SOUNDDATA:
					// The counter grows before the check, so message 201 and every later one
					// returns without touching the results.
					mBufferCount++;
					if (mBufferCount > 200) {
						return;
					}
					Bundle bundle = msg.getData();
					if (bundle != null) {
						double[] bufferDataL = bundle.getDoubleArray("BUFFER_L");
						double[] fftDataL = bundle.getDoubleArray("FFT_L");
						double[] bufferDataR = bundle.getDoubleArray("BUFFER_R");
						double[] fftDataR = bundle.getDoubleArray("FFT_R");

						// Right-channel keys exist only in stereo bundles, so mono runs leave
						// mSoundValueR null.
						if ((bufferDataR != null) && (fftDataR != null)) {
							if (mSoundValueR == null) {
								mSoundValueR = new GdSoundValues();
							}
							progressOneBuffer(bufferDataR, fftDataR, mSoundValueR.AmpDataOut, mSoundValueR.DbDataOut, mSoundValueR.FftDataOut);
						}
						if ((bufferDataL != null) && (fftDataL != null)) {
							if (mSoundValueL == null) {
								mSoundValueL = new GdSoundValues();
							}
							progressOneBuffer(bufferDataL, fftDataL, mSoundValueL.AmpDataOut, mSoundValueL.DbDataOut, mSoundValueL.FftDataOut);
						}
					}
					break;
				case END_SOUNDANALYSIS:
					Log.i(TAG, "END_SOUNDANALYSIS received");
					if (mListener != null) {
						// Stereo results give {L, R}, mono results give {L}, and if no buffer was
						// processed the listener receives null.
						GdSoundValues[] values = null;
						if (mSoundValueR != null) {
							values = new GdSoundValues[] {
								mSoundValueL,
								mSoundValueR,
							};
						} else if (mSoundValueL != null) {
							values = new GdSoundValues[] {
								mSoundValueL,
							};
						}
						mListener.OnSoundAnalysisCompleted(values);
					}
					break;
			}
		}
	};

	/**
	 * bufferSize is passed to AudioRecord and is also the number of shorts read per pass; in
	 * stereo mode each channel gets half of it, hence FFTs of bufferSize / 2 points.
	 */
	public GdSoundAnalyzer(Context context, MicType type, int bufferSize, int frequency, AudioTrack audioTrack) {
		mContext = context;
		mListener = null;
		mMicType = type;
		mBufferSize = bufferSize;
		mFrequency = frequency;
		mAudioTrack = audioTrack;
		mIsPlaying = false;
		mIsCancellationSet = false;
		mSleepTime = 5000;

		if (mMicType == MicType.STEREO) {
			mFFT_L = new FFT(mBufferSize / 2, mFrequency);
			mFFT_R = new FFT(mBufferSize / 2, mFrequency);
		} else if (mMicType == MicType.MONO) {
			mFFT_L = new FFT(mBufferSize, mFrequency);
		}

		mBufferCount = 0;

		mIsRecorderStart = false;
		// Capture is always opened as stereo 16-bit PCM, whatever mMicType is.
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mFrequency, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
		int retryCount = 0;
		// Polls the state up to 11 times, 300 ms apart (about 3.3 s at most), then goes on even if
		// the recorder never initialized; doInBackground then skips startRecording.
		while (true) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				break;
			} else {
				if (retryCount < 10) {
					retryCount++;
					continue;
				}
			}
			break;
		}

		try {
			// The periodic callback sets mIsRecorderStart. doInBackground calls startRecording
			// only while that flag is false, and resets it at the end of each run.
			mRecorder.setPositionNotificationPeriod(mBufferSize - 1);
			mRecorder.setNotificationMarkerPosition(mBufferSize);
			mRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioRecord recorder) {
					if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
						mIsRecorderStart = true;
					}
				}

				@Override
				public void onMarkerReached(AudioRecord recorder) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseAudio() {
		try {
			if (mRecorder != null) {
				mRecorder.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Only sets a flag; the read loop checks it before each read, and stopping, releasing and the
	 * end message still follow.
	 */
	public void cancelAnalysis() {
		mIsCancellationSet = true;
	}

	public void setSoundDataListener(GdSoundDataListener listener) {
		this.mListener = listener;
	}

	/**
	 * The samples are cloned because doInBackground reuses the same array for the next read while
	 * this message waits on the main thread.
	 */
	private void handleMonoBuffer(double data[]) {
		mFFT_L.forward(data);
		double fft[] = mFFT_L.getSpectrum();

		double[] copy_buffer = data.clone();

		Message msg = new Message();
		msg.what = PUBLISH_SOUNDDATA;
		Bundle bundle = new Bundle();
		bundle.putDoubleArray("BUFFER_L", copy_buffer);
		bundle.putDoubleArray("FFT_L", fft);
		msg.setData(bundle);

		mHandler.sendMessage(msg);
	}

	private void handleStereoBuffer(double dataL[], double dataR[]) {
		mFFT_L.forward(dataL);
		double fftL[] = mFFT_L.getSpectrum();

		mFFT_R.forward(dataR);
		double fftR[] = mFFT_R.getSpectrum();

		double[] copy_bufferL = dataL.clone();
		double[] copy_bufferR = dataR.clone();

		Message msg = new Message();
		msg.what = PUBLISH_SOUNDDATA;
		Bundle bundle = new Bundle();
		bundle.putDoubleArray("BUFFER_L", copy_bufferL);
		bundle.putDoubleArray("FFT_L", fftL);
		bundle.putDoubleArray("BUFFER_R", copy_bufferR);
		bundle.putDoubleArray("FFT_R", fftR);
		msg.setData(bundle);

		mHandler.sendMessage(msg);
	}

	/**
	 * After mSleepTime ms this clears mIsRecording, and the read loop ends after its current read.
	 * An interrupted sleep is ignored, so the flag is cleared early.
	 */
	private void startTimeout() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "RecordAudio isRecording waiting for set false");
					Thread.sleep(mSleepTime);
				} catch (Exception e) {

				}
				mIsRecording = false;

				Log.i(TAG, "RecordAudio isRecording set false");
			}
		}).start();
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInBackground();
			}
		}).start();
	}

	/**
	 * Synchronized because both the marker listener and doInBackground call it. The first call
	 * releases the track and nulls it, so later calls only clear mIsPlaying.
	 */
	private synchronized void stopMedia() {
		mIsPlaying = false;
		if (mAudioTrack != null) {
			try {
				mAudioTrack.pause();
				mAudioTrack.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
	}

	/**
	 * Playback stops itself at the track's notification marker through stopMedia. Without a track
	 * mIsPlaying stays false, and the read loop discards every buffer.
	 */
	private void startMedia() {
		Log.i(TAG, "startMedia");
		if (mAudioTrack != null) {
			mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

				@Override
				public void onPeriodicNotification(AudioTrack arg0) {
				}

				@Override
				public void onMarkerReached(AudioTrack arg0) {
					Log.i(TAG, "marker reached");
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						stopMedia();
				}
			});
			mAudioTrack.play();
			mIsPlaying = true;
		}
	}

	/**
	 * Runs on the thread from start(); params is unused.
	 */
	protected Void doInBackground(Void... params) {
		try {
			Log.i(TAG, "RecordAudio doInBackground...");
			Log.i(TAG, "doInBackground mBufferSize=" + mBufferSize);
			short dataBuffer[] = new short[mBufferSize];
			double dataBufferL[] = null;
			double dataBufferR[] = null;

			if (mMicType == MicType.STEREO) {
				dataBufferL = new double[mBufferSize / 2];
				dataBufferR = new double[mBufferSize / 2];
			} else if (mMicType == MicType.MONO) {
				dataBufferL = new double[mBufferSize];
			}

			if (!mIsRecorderStart && mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				mRecorder.startRecording();
			}
			startMedia();
			mIsRecording = true;
			Log.i(TAG, "RecordAudio isRecording set true");
			startTimeout();

			// Buffers read while nothing plays are dropped, before play begins or after the marker
			// stops the track, with a 1 ms pause between reads.
			while (mIsRecording) {
				if (mIsCancellationSet) {
					Log.i(TAG, "RecordAudio result was set.");
					break;
				} else {
					int readCount = mRecorder.read(dataBuffer, 0, mBufferSize);

					if (!mIsPlaying) {
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
						continue;
					}

					if (mMicType == MicType.STEREO) {
						// Interleaved samples are split: even to L, odd to R. With readCount 6, L
						// gets 0, 2, 4 and R gets 1, 3, 5. Slots past the read keep their values
						// from the previous buffer.
						if (readCount <= 0) {
							continue;
						}
						for (int i = 0; i < dataBufferL.length; i++) {
							if ((i * 2) + 1 < readCount) {
								dataBufferL[i] = dataBuffer[i * 2];
								dataBufferR[i] = dataBuffer[(i * 2) + 1];
							} else {
								break;
							}
						}
						handleStereoBuffer(dataBufferL, dataBufferR);
					} else if (mMicType == MicType.MONO) {
						for (int i = 0; i < dataBufferL.length; i++) {
							if (i < readCount) {
								dataBufferL[i] = dataBuffer[i];
							} else {
								break;
							}
						}
						handleMonoBuffer(dataBufferL);
					}
				}
			}

			Log.i(TAG, "audioRecord stop");
			try {
				if (mRecorder != null) {
					mRecorder.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The end message is sent only when no exception escapes the try; otherwise the
			// listener is never called.
			releaseAudio();
			stopMedia();

			mHandler.sendEmptyMessage(END_SOUNDANALYSIS);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "exception recordAudio");
        }

        // Cleared after every run, including one that threw.
        mIsRecorderStart = false;
        return null;
    }

	/**
	 * For a 1024-sample buffer this adds 32 amplitude points, one level from the first 512 samples
	 * and the first 512 FFT bins. The level is the RMS of the samples divided by 32768, in dB,
	 * plus 3. Samples all 16384 give 0.5, so 20*log10(0.5) + 3 ≈ -3.02; an all-zero half gives
	 * -90.
	 */
	private void progressOneBuffer(double recBuffer[], double fftBuffer[], List<Double> soundOut, List<Double> dtOut, List<Double[]> fftOut) {
		for (int i = 0; i < recBuffer.length; i = i + 32) {
			soundOut.add(recBuffer[i]);
		}

		// DT out
		int length = recBuffer.length / 2;
		double sumDT = 0.;
		for (int i = 0; i < length; i++) {
			sumDT = sumDT + Math.pow(recBuffer[i] / 32768., 2);
		}
		double RMS;
		if (sumDT == 0) {
			RMS = -90.;
		} else {
			RMS = 20 * Math.log10(Math.sqrt(sumDT / length)) + 3;
		}
		dtOut.add(RMS);

		// FFT out
		Double[] out = new Double[length];
		for (int i = 0; i < length; i++) {
			if (i < fftBuffer.length) {
				try {
					out[i] = fftBuffer[i];
				} catch (Exception ex) {
				}
			} else {
				break;
			}
		}

		fftOut.add(out);
	}

	public void setSleepTime(int millisec) {
		Log.i(TAG, "setSleepTime : " + millisec);
		mSleepTime = millisec;
	}
}
