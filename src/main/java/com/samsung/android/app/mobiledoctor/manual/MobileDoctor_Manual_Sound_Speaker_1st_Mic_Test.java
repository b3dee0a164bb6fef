/*
 * Runs a manual speaker-and-main-mic check in three steps. Tapping start plays a bundled sound
 * through the speaker while the main mic records it to a PCM file, and the user confirms hearing
 * the sample. Then the recording is played back through the speaker, and the user confirms it too.
 * MyRecordTask and MyPlayTask do the audio work off the UI thread; their onPostExecute moves the
 * screen to the next step, and each step method rebinds the shared start/Yes/No buttons. Every
 * outcome goes through setGdResult, which reports four played/answered flags. On resume the
 * volumes are raised to maximum and the factory routes are set; pause restores both, and a ringing
 * or off-hook call ends the test as NA.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.samsung.android.app.mobiledoctor.common.Common;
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

@DiagnosticsUnitAnno(DiagOrder = 30291, DiagType = DiagType.MANUAL, DiagCode = "AH9", Repair = false)
public class MobileDoctor_Manual_Sound_Speaker_1st_Mic_Test extends MobileDoctorBaseActivity {

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	private static final String TAG = "GdSpeaker1stMicTest";

	private Button mStartButton;
	private Button mYesButton;
	private Button mNoButton;
	private TextView mDescriptionTextView;
	/**
	 * Set by MyRecordTask on its background thread once recording and release are done, and read
	 * by MyPlayTask; while it is still null, playback logs and returns without playing.
	 */
	private String mRecordedPcmFilePath;
	/**
	 * Captured in onCreate before onResume raises the streams to maximum, then written back in
	 * onPause.
	 */
	private int mCurrentMusicVolume;
	private int mCurrentVoiceCallVolume;
	/**
	 * Non-null while a playback task exists; playRecordedAudioAsync refuses to start a second one
	 * until MyPlayTask.onPostExecute clears it.
	 */
	private MyPlayTask mRecordedPlayTask;
	private MyRecordTask mRecorderTask;
	private AudioManager mAudioManager;

	/**
	 * The two Played flags are set when the matching task finishes; the two OK flags are set by
	 * the Yes/No answers. All four go into every result.
	 */
	private boolean mIsSampleAudioPlayed;

	private boolean mIsRecordedAudioPlayed;

	private boolean mIsSampleAudioPlayOK;

	private boolean mIsRecordedAudioPlayOK;

	/**
	 * Stays "NONE" unless the popup's mic-fail or speaker-fail button is pressed; sent as the
	 * FAIL_PART extra.
	 */
	private String mFailPart = "NONE";

	/**
	 * Reapplied in both onCreate and onResume because onPause switches the factory route and mic
	 * check off.
	 */
	private void setFactoryTestRouteDefault() {
		new GdAudioPath(mAudioManager).setFactoryTestRouteSpk();
	}

	private void setFactoryTestMicCheckDefault() {
		new GdAudioPath(mAudioManager).setFactoryTestMicCheckMain();
	}

	/**
	 * Final step. Start becomes a replay button. Yes gives PASS only if the sample step was also
	 * answered Yes, and No always gives FAIL; both then finish the activity.
	 */
	private void goConfirmRecordedAudioPlay() {

		Log.i(TAG, "goConfirmRecordedAudioPlay");

		mStartButton.setEnabled(true);
		mStartButton.setText(R.string.IDS_SOUND_SPEAKER_REPLAY);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goReplayRecordedAudio();
			}
		});
		mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP4);

		mYesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "mYesButton clicked recordedAudioPlay");
				mIsRecordedAudioPlayOK = true;
				// Example: sample answered No, recording answered Yes: mIsSampleAudioPlayOK is
				// false, so the result is FAIL even though this answer was Yes.
				if (mIsSampleAudioPlayOK) {
					setGdResult(Defines.ResultType.PASS);
				} else {
					setGdResult(Defines.ResultType.FAIL);
				}
				finish();
			}
		});

		mYesButton.setVisibility(View.VISIBLE);
		mYesButton.setEnabled(true);

		mNoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "mNoButton clicked recordedAudioPlay");
				mIsRecordedAudioPlayOK = false;
				setGdResult(Defines.ResultType.FAIL);
				finish();
			}
		});

		mNoButton.setVisibility(View.VISIBLE);
		mNoButton.setEnabled(true);

	}

	/**
	 * Keeps to one playback task at a time: a tap during playback only logs, because the field
	 * stays set until onPostExecute runs.
	 */
	private void playRecordedAudioAsync() {
		if (mRecordedPlayTask == null) {
			mRecordedPlayTask = new MyPlayTask(this);
			mRecordedPlayTask.execute();
		} else {
			Log.i(TAG, "Ignored. Maybe already playing the recorded audio.");
		}
	}

	/**
	 * Does nothing if no task exists, or if the task has not yet created its player.
	 */
	private void stopPlayingRecordedAudio() {
		if (mRecordedPlayTask != null) {
			mRecordedPlayTask.cancelPlaying();
		}
	}

	/**
	 * Hides Yes/No during the replay so no answer can be given mid-playback; the task's
	 * onPostExecute calls goConfirmRecordedAudioPlay, which shows them again.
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
	 * Step three: the start button is rebound from recording to playing back the file, and is
	 * disabled after one tap until playback completes.
	 */
	private void goPlayRecordedAudio() {

		mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP3);

		mYesButton.setVisibility(View.INVISIBLE);
		mYesButton.setEnabled(false);

		mNoButton.setVisibility(View.INVISIBLE);
		mNoButton.setEnabled(false);

		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "mStartButton clicked goPlayRecordedAudio");
				playRecordedAudioAsync();
				mStartButton.setEnabled(false);
			}
		});
		mStartButton.setVisibility(View.VISIBLE);
		mStartButton.setEnabled(true);

	}

	/**
	 * Step two: either answer advances to step three; the answers differ only in the
	 * mIsSampleAudioPlayOK flag they record.
	 */
	private void goConfirmSampleAudioPlay() {

		Log.i(TAG, "goConfirmSampleAudioPlay");

		mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_STEP2);

		mStartButton.setEnabled(false);
		mStartButton.setVisibility(View.INVISIBLE);

		mYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "ConfirmSampleAudioPlay YES");
				mIsSampleAudioPlayOK = true;
				goPlayRecordedAudio();
			}
		});
		mYesButton.setEnabled(true);
		mYesButton.setVisibility(View.VISIBLE);

		mNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "ConfirmSampleAudioPlay NO");
				mIsSampleAudioPlayOK = false;
				goPlayRecordedAudio();
			}
		});
		mNoButton.setEnabled(true);
		mNoButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Creates and runs a new record task and stores it in the field; its completion leads to
	 * goConfirmSampleAudioPlay.
	 */
	private void recordAudio() {

		if (mRecorderTask != null) {
			Log.i(TAG, "Ignored. Recorder task is already running.");
		}
		mRecorderTask = new MyRecordTask(this);
		mRecorderTask.execute();
		Log.i(TAG, "record audio ready");

	}

	/**
	 * Ignores its arguments and returns isNaCondition(), which is true when DeviceInfoManager
	 * reports no built-in mic.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle bundle) {
		return isNaCondition();
	}

	private static boolean isNaCondition() {
		return ((!DeviceInfoManager.mBuintInMic));
	}

	private void doNA() {
		finish();
		setGdResult(Defines.ResultType.NA);
		Log.i(TAG, "[total count] na");
	}

	private void doNS() {
		finish();
		setGdResult(Defines.ResultType.NS);
	}

	/**
	 * When handleOnResume() returns true the rest is skipped; otherwise routes are reapplied and
	 * both streams set to their maximum on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) {
			return;
		}

		Log.i(TAG, "onResume");

		setFactoryTestRouteDefault();
		setFactoryTestMicCheckDefault();

		if (mAudioManager != null) {
			// A flags value of 0 changes the volume without showing any volume UI.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		}
	}

	/**
	 * Undoes onResume before super.onPause(): volumes go back to the values captured in onCreate,
	 * then the factory route and mic check are turned off.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		if (mAudioManager != null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVoiceCallVolume, 0);
		}

		GdAudioPath gdAudioPath = new GdAudioPath(mAudioManager);
		gdAudioPath.setFactoryTestRouteOff();
		gdAudioPath.setFactoryTestMicCheckOff();
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) {
			return;
		}

		Log.i(TAG, "onCreate");

		// The test is Not Supported if the diag code is excepted, no built-in mic is reported, or
		// the model has no speaker. The device flags are logged, and the activity finishes before
		// any layout or audio setup.
		boolean naCondition = isExceptedTest(getDiagCode()) || isNaCondition() || Common.isNoSpeakerModel();
		if (naCondition) {
			Log.i(TAG, "Not Support spk_1st_mic - N/S");
			Log.i(
					TAG,
					String.format("spk_1st_mic BuiltInMic=%b SubMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
							DeviceInfoManager.mBuintInMic, DeviceInfoManager.mSubMic, DeviceInfoManager.mWifiOnly,
							DeviceInfoManager.mTablet, DeviceInfoManager.mEarpieceReceiver));
			doNS();
			return;
		}

		setContentView(R.layout.sound_speaker_1st_mic_test);

		// The call-state listener registered here is unregistered in onDestroy.
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		phoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Read before onResume raises the volumes, so these are the user's own levels.
		mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mCurrentVoiceCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

		Log.i(TAG, "CurrentMusicVolume : " + mCurrentMusicVolume);
		Log.i(TAG, "CurrentVoiceCallVolume : " + mCurrentVoiceCallVolume);

		setFactoryTestRouteDefault();
		setFactoryTestMicCheckDefault();

		setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST),
				getResources().getString(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_GUIDE));
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

		mYesButton = (Button) findViewById(R.id.play_sound_yes_button);

		mNoButton = (Button) findViewById(R.id.play_sound_no_button);

		mDescriptionTextView = (TextView) findViewById(R.id.play_sound_description_text);

		mStartButton = (Button) findViewById(R.id.play_sound_button);
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "mStartButton clicked");
				mStartButton.setEnabled(false);
				recordAudio();
			}
		});

		// Yes/No stay hidden and disabled until the record task's completion shows them for the
		// sample question.
		mYesButton.setEnabled(false);
		mNoButton.setEnabled(false);
		mYesButton.setVisibility(View.INVISIBLE);
		mNoButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Maps result-popup buttons to results. The mic-fail and speaker-fail buttons first set
	 * mFailPart, so FAIL_PART reports which part failed. Every branch, including the one passed to
	 * super, is followed by finish().
	 */
	@Override
	public void mOnClick(View view) {

		switch (view.getId()) {
			case R.id.btn_mic_fail:
				mFailPart = "MIC";
				setGdResult(Defines.ResultType.FAIL);
				break;
			case R.id.btn_spk_fail:
				mFailPart = "SPK";
				setGdResult(Defines.ResultType.FAIL);
				break;
			case R.id.btn_fail:
				setGdResult(Defines.ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
				break;
			case R.id.btn_pass:
				setGdResult(Defines.ResultType.PASS);
				Log.i(TAG, "[total count] pass");
				break;
			case R.id.btn_skip:
				setGdResult(Defines.ResultType.USKIP);
				Log.i(TAG, "[total count] SKip");
				break;
			default:
				super.mOnClick(view);
		}

		finish();
	}

	/**
	 * Does nothing when no record task is stored, or before the task has created its recorder.
	 */
	private void stopRecording() {
		if (mRecorderTask != null) {
			mRecorderTask.cancelRecording();
		}
	}

	/**
	 * Cancels playback and recording so the tasks stop driving the audio devices, and stops
	 * listening for call-state changes.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		stopPlayingRecordedAudio();
		stopRecording();
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null) {
			phoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	/**
	 * A ringing or off-hook call ends the test as NA, since either would disturb the speaker and
	 * mic; idle is only logged.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "PhoneStateListener - " + "CALL_STATE_IDLE");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "PhoneStateListener - " + "CALL_STATE_RINGING - NA");
					setGdResult(Defines.ResultType.NA);
					finish();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, "PhoneStateListener - " + "CALL_STATE_OFFHOOK - NA");
					setGdResult(Defines.ResultType.NA);
					finish();
					break;
				default:
			}
		}
	};

	/**
	 * Plays the recorded PCM file on a background thread, then hands control back to the UI flow
	 * through onPostExecute.
	 */
	private static class MyPlayTask extends AsyncTask<Void, Void, Void> {

		private MobileDoctor_Manual_Sound_Speaker_1st_Mic_Test mActivity;

		private GdAudioTrackPlayer mPlayer;

		public MyPlayTask(MobileDoctor_Manual_Sound_Speaker_1st_Mic_Test activity) {
			mActivity = activity;
			mPlayer = null;
		}

		public void cancelPlaying() {
			if (mPlayer != null) {
				mPlayer.cancelPlaying();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
		}

		/**
		 * Uses the same format as the recorder: 48000 Hz, 1 channel, 16-bit PCM, buffer size 1024.
		 * Play and release run in order on this thread, and onPostExecute runs only after
		 * doInBackground returns.
		 */
		private void playRecordedAudio() {

			Log.i(TAG, "playRecordedAudio enter");

			if (mActivity.mRecordedPcmFilePath == null) {
				Log.i(TAG, "mRecordedPcmFilePath is null");
				return;
			}

			mPlayer = new GdAudioTrackPlayer(48000, 1, AudioFormat.ENCODING_PCM_16BIT, 1024);
			mPlayer.createSpeakerTrack();
			mPlayer.setInputSource(new File(mActivity.mRecordedPcmFilePath));
			mPlayer.play();
			mPlayer.release();

			Log.i(TAG, "playRecordedAudio finished");
		}

		@Override
		protected Void doInBackground(Void... params) {

			playRecordedAudio();
			return null;
		}

		/**
		 * Skips the UI update if the activity is finishing or destroyed. Otherwise it marks the
		 * recording as played, shows the confirm step, and clears the field so a replay can start
		 * a new task.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mActivity.isDestroyed() || mActivity.isFinishing())
				return;
			mActivity.mIsRecordedAudioPlayed = true;
			mActivity.goConfirmRecordedAudioPlay();
			mActivity.mRecordedPlayTask = null;
		}
	}

	/**
	 * Plays the bundled sample through the speaker while recording the main mic to a file, all on
	 * a background thread.
	 */
	private static class MyRecordTask extends AsyncTask<Object, Integer, Boolean> {
		private MobileDoctor_Manual_Sound_Speaker_1st_Mic_Test mActivity;

		private GdAudioEchoRecorder mEchoRecorder;

		private String mOutputFilePath;

		public MyRecordTask(MobileDoctor_Manual_Sound_Speaker_1st_Mic_Test activity) {
			this.mActivity = activity;
			mEchoRecorder = null;
		}

		public void cancelRecording() {
			if (mEchoRecorder != null) {
				mEchoRecorder.cancelRecording();
			}
		}

		/**
		 * mkdir creates only the last path element, not parents; its return value is ignored and
		 * any exception is swallowed.
		 */
		private void tryCreateDir(String path) {
			try {
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdir();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			Log.i(TAG, "record audio thread started");

			// Raises this worker thread to urgent-audio priority for the recording.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			mEchoRecorder = new GdAudioEchoRecorder(48000, 1, AudioFormat.ENCODING_PCM_16BIT,
					1024);
			mEchoRecorder.createMainMicRecord();
			mEchoRecorder.createSpeakerTrack();
			// The echo recorder plays this raw resource on the speaker track while recording from
			// the main mic.
			mEchoRecorder.setAudioSourceFromResource(mActivity, R.raw.sw_st_13);

			// In user repair mode the dump goes under /data/log and its permissions are adjusted
			// by shell chmod; otherwise it goes under /sdcard.
			String rootPath = Utils.isDeviceUserRepairMode(mActivity) ? "/data/log/GDDump" : "/sdcard/GDDump";
			tryCreateDir(rootPath);

			if (Utils.isDeviceUserRepairMode(mActivity)) {
				try {
					Utils.shellCommand("chmod -R 707 /data/log/GDDump");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Example: with diag code AH9 and no repair mode, the path is
			// /sdcard/GDDump/AH9_48000_16bit_default.pcm, so each run overwrites the same file.
			mOutputFilePath = rootPath + "/" + mActivity.getDiagCode() + "_48000_16bit_default.pcm";
			mEchoRecorder.setOutputFileName(mOutputFilePath);
			mEchoRecorder.record(5);
			mEchoRecorder.release();

			Log.i(TAG, "record audio finished");
			// Published only after release(), so MyPlayTask sees a path only once the recorder has
			// released it.
			mActivity.mRecordedPcmFilePath = mOutputFilePath;

			if (Utils.isDeviceUserRepairMode(mActivity)) {
				try {
					Utils.shellCommand("chmod 604 " + mOutputFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity.mDescriptionTextView.setText(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING);
		}

		/**
		 * The confirm step is shown only if the activity is still alive; the field is cleared in
		 * every case.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
				mActivity.mIsSampleAudioPlayed = true;
				mActivity.goConfirmSampleAudioPlay();
			}
			mActivity.mRecorderTask = null;
		}
	}

	/**
	 * Sends the four flags both as a diag message bundle and as result-text values, then sets the
	 * result with FAIL_PART attached. A flag that was never set reports false.
	 */
	private void setGdResult(Defines.ResultType result) {
		sendDiagMessage(new GDNotiBundle("SPK_1ST_PARAM")
				.putBoolean("SAMPLE_PLAYED", mIsSampleAudioPlayed)
				.putBoolean("RECORD_PLAYED", mIsRecordedAudioPlayed)
				.putBoolean("SAMPLE_RESULT", mIsSampleAudioPlayOK)
				.putBoolean("RECORD_RESULT", mIsRecordedAudioPlayOK));
		GdResultTxt gdResultTxt = new GdResultTxt("AH", "Speaker1stMic", Utils.getResultString(result));
		gdResultTxt.addValue("S1MSamplePlayed", mIsSampleAudioPlayed);
		gdResultTxt.addValue("S1MRecordPlayed", mIsRecordedAudioPlayed);
		gdResultTxt.addValue("S1MSampleResult", mIsSampleAudioPlayOK);
		gdResultTxt.addValue("S1MRecordResult", mIsRecordedAudioPlayOK);

		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result),
				getDiagCode(), "", gdResultTxt).addExtra("FAIL_PART", mFailPart));
	}

	/**
	 * Any exception routed here is reported as NA.
	 */
	@Override
	public void handleGdException(GDBundle gdBundle) {
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Ignores the bundle and position and reports the result with the current flags.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int position) {
		setGdResult(result);
	}

}
