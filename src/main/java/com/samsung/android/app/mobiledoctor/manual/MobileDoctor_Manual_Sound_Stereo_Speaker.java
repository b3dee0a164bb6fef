/*
 * A manual speaker check in which the user identifies a sound: for each speaker path a random
 * bird, thunder or train clip is played and the user taps the matching picture. onCreate builds a
 * queue of SoundUnit objects, one per speaker path, based on the configured speaker count. The
 * play button plays the unit at the head of the queue, and mTouchListener checks the tapped
 * picture against that unit's sound, moving it to the finished queue on a match. When the pending
 * queue empties the activity finishes and reports the result through setGdResult. The shared
 * mMediaPlayer and the audio route are reset with stopSpeakerTest and setAudioPathOff before each
 * play and on pause.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

@DiagnosticsUnitAnno(DiagOrder = 30300 , DiagType = DiagType.MANUAL, DiagCode = "AH4", Repair = false)
public class MobileDoctor_Manual_Sound_Stereo_Speaker extends MobileDoctorBaseActivity {

	/**
	 * Values 1 to 3 match Random.nextInt(3)+1 in SoundUnit.getSoundType, and getSoundResid maps 1
	 * to bird, 3 to train and anything else to the thunder clip.
	 */
	private static final int SOUND_THUNDER = 2;
	private static final int SOUND_BIRD = 1;
	private static final int SOUND_TRAIN = 3;

	private static final String TAG = "GdStereoSpeaker";
	private Button mThunderButton;
	private Button mBirdButton;
	private Button mTrainButton;
	private Button mPlayButton;

	private MediaPlayer mMediaPlayer;
	/**
	 * The head of mAllSoundUnit is the speaker under test; a unit reaches mFinishedSoundUnit only
	 * after a correct answer.
	 */
	private Queue<SoundUnit> mAllSoundUnit;
	private Queue<SoundUnit> mFinishedSoundUnit;

	/**
	 * Only 2 or 4 are kept; any other value, or a throw from the feature lookup, leaves 1. For
	 * example, a configured 3 becomes 1.
	 */
	private static int getSpeakerCount() {
		int speakerCount = 1;

		try {
			speakerCount = SemFloatingFeature.getInstance().getInt("SEC_FLOATING_FEATURE_AUDIO_NUMBER_OF_SPEAKER");
			if (speakerCount != 2 && speakerCount != 4) {
				Log.i(TAG, "speaker count is set to 1. current value="+speakerCount);
				speakerCount = 1; 
			}
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_AUDIO_NUMBER_OF_SPEAKER");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Exception SEC_FLOATING_FEATURE_AUDIO_NUMBER_OF_SPEAKER");
		}
		
		return speakerCount;
	}

	@Override
	protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return DiagUnitAllowedScreenType.MAIN_SUB;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!handleOnCreate()) {
			Log.i(TAG, "onCreate");

			setContentView(R.layout.sound_r);

			// Excepted tests report NA and finish before any speaker units or buttons are set up.
			if (super.isExceptedTest(super.getDiagCode())) {
				// Na exception
				doNA();
				return;
			}

			if (Common.isNoSpeakerModel())
			{
				doNS();
				return;
			}
			
			super.setTitleDescriptionText(
					this.getResources().getString(R.string.IDS_SOUND_SUB_STEREO_SPK),
					this.getResources().getString(R.string.IDS_SOUND_SUB_STEREO_SPK_GUIDE));
			
			super.setResultPopupStyle(ResultPopupStyle.FAIL);

			// Bluetooth is turned off if enabled, so the test clip is not sent to a Bluetooth
			// audio device instead of the built-in speakers.
			BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
			if (BA.isEnabled()) {
				Log.i(TAG, "bluetooth disabling");
				BA.disable();
				Log.i(TAG, "bluetooth disabled");
			}

			mAllSoundUnit = new LinkedList<SoundUnit>();
			mFinishedSoundUnit = new LinkedList<SoundUnit>();

			int speakerCount = getSpeakerCount();
			Log.i(TAG, "speaker count = " + speakerCount);
			// Each path name becomes the factory_test_spkpath value sent in SoundUnit.setPath.
			if(speakerCount==4)
			{
				mAllSoundUnit.add(new SoundUnit("spk1"));
				mAllSoundUnit.add(new SoundUnit("spk2"));
				mAllSoundUnit.add(new SoundUnit("spk3"));
				mAllSoundUnit.add(new SoundUnit("spk4"));
			}
			else if(speakerCount==2)
			{
				mAllSoundUnit.add(new SoundUnit("spk1"));
				mAllSoundUnit.add(new SoundUnit("spk2"));
			}
			else {
				// A null path means setPath sends no routing parameters and the unit's button
				// shows "spk".
				mAllSoundUnit.add(new SoundUnit(null));
			}

			mThunderButton = (Button)findViewById(R.id.imageView2);
			mBirdButton = (Button)findViewById(R.id.ImageView02);
			mTrainButton = (Button)findViewById(R.id.ImageView01);

			// All three picture buttons share one listener, which tells them apart by comparing
			// the view against these fields.
			mThunderButton.setOnTouchListener(mTouchListener);
			mTrainButton.setOnTouchListener(mTouchListener);
			mBirdButton.setOnTouchListener(mTouchListener);

			mPlayButton = (Button)findViewById(R.id.play_btn);
			mPlayButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						// Playback starts only when nothing is playing; replaying the same unit
						// plays the same clip, since its sound type is fixed in the constructor.
						if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
							SoundUnit unit = mAllSoundUnit.peek();
							if (unit != null) {
								// The old player and route are cleared before the unit sets its
								// own path, so the new clip does not inherit the previous route.
								stopSpeakerTest();
								setAudioPathOff();
								mPlayButton.setBackgroundResource(R.drawable.spk_active);
								startSpeakerTest(unit);
							}
						}
						break;
					}
					// Returning false does not consume the event, so the view's default handling
					// still runs.
					return false;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen releases the player and turns the factory route off.
		stopSpeakerTest();
		setAudioPathOff();
	}

	@Override
	protected void onDestroy() {
		stopSpeakerTest();
		super.onDestroy();
	}

	/**
	 * finish is called for every view id, including ids handled by the base class.
	 */
	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pass:
				setGdResult(ResultType.PASS);
				Log.i(TAG, "[total count] pass");
				break;
			case R.id.btn_fail:
				setGdResult(ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
				break;
			case R.id.btn_skip:
				setGdResult(ResultType.USKIP);
				Log.i(TAG, "[total count] Skip");
				break;
			default:
				super.mOnClick(v);
				break;
		}
		finish();
	}

	/**
	 * Only playback is stopped; the base implementation is not called, so the back key does not
	 * close the test.
	 */
	@Override
	public void onBackPressed() {
		stopSpeakerTest();
	}

	/**
	 * The null check and reset to null let this run repeatedly, for example from onPause and then
	 * onDestroy.
	 */
	private void stopSpeakerTest() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void setAudioPathOff() {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null)
		{
			mAudioManager.setParameters("factory_test_route=" + "off");
			Log.i(TAG,"factory_test_route="+"off");
		}
	}

	private void startSpeakerTest(SoundUnit unit) {
		if (unit == null) {
			return;
		}

		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Music volume is set to maximum both before and after the player is created.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);		

		// The route is set before MediaPlayer.create so the clip opens on the chosen speaker path.
		unit.setPath();

		mMediaPlayer = MediaPlayer.create(this, unit.getSoundResid());

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		mMediaPlayer.setLooping(false);

		// On completion only the play button image is reset; the player itself is released on the
		// next stopSpeakerTest.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				setPlayButtonInactive();
			}
		});

		mMediaPlayer.start();
		// The touch listener rejects answers until this flag is set.
		unit.setSoundPlayed();
	}

	private void setPlayButtonInactive() {
		if (mPlayButton != null) {
			mPlayButton.setBackgroundResource(R.drawable.spk_inactive);
		}
	}
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		// Any view that is neither the thunder nor the train button counts as bird.
		private int getSoundType(View setTextView) {
			if (setTextView == mThunderButton) {
				return SOUND_THUNDER;
			} else if (setTextView == mTrainButton) {
				return SOUND_TRAIN;
			} else {
				return SOUND_BIRD;
			}
		}

		private int getActiveResid(View v) {
			if (v == mThunderButton) {
				return R.drawable.thunder_active;
			} else if (v == mBirdButton) {
				return R.drawable.bird_active;
			} else {
				return R.drawable.train_active;
			}
		}

		private int getInactiveResid(View v) {
			if (v == mThunderButton) {
				return R.drawable.thunder_inactive;
			} else if (v == mBirdButton) {
				return R.drawable.bird_inactive;
			} else {
				return R.drawable.train_inactive;
			}
		}

		// Checks only finished units; an empty queue yields true.
		private boolean isAllSoundUnitPass() {
			for (SoundUnit unit : mFinishedSoundUnit) {
				if (!unit.isPass()) {
					return false;
				}
			}
			return true;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing a picture shows its active image and returns the play button to its
					// inactive image.
					v.setBackgroundResource(getActiveResid(v));
					setPlayButtonInactive();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(getInactiveResid(v));

					// Any answer stops the clip and turns the route off, whether or not it is
					// correct.
					stopSpeakerTest();
					setAudioPathOff();

					SoundUnit unit = mAllSoundUnit.peek();
					if (unit != null) {
						if (!unit.isSoundPlayed()) {
							// Answering before playing only shows a prompt; the unit stays at the
							// head.
							updateDescription(R.string.IDS_PLAY_SOUND_FIRST);
						} else {
							if (unit.isPlayedSound(getSoundType(v))) {
								unit.setPass();
								// poll moves the head to the finished queue, so the next press of
								// play tests the next speaker.
								mFinishedSoundUnit.add(mAllSoundUnit.poll());
								updateDescription(R.string.IDS_SOUND_SUB_STEREO_SPK_GUIDE);
							} else {
								// setFail clears the played flag, so the same unit stays at the
								// head and must be replayed with the same clip before another
								// answer counts.
								unit.setFail();
								updateDescription(R.string.IDS_RETRY_SOUND_QUIZ);
							}

							// With two speakers, a correct answer for spk1 and then for spk2
							// empties the queue and reports PASS; a wrong answer never empties it.
							if (mAllSoundUnit.peek() == null) {
								if (isAllSoundUnitPass()) {
									finish();
									setGdResult(ResultType.PASS);
									Log.i(TAG, "[total count] pass");
								} else {
									finish();
									setGdResult(ResultType.FAIL);
									Log.i(TAG, "[total count] fail");
								}
							}
						}
					}
					break;
			}
			return false;
		}
	};

	/**
	 * One speaker under test: the random sound is chosen once in the constructor, and a result
	 * button is added to the speaker_result layout.
	 */
	private class SoundUnit {
		private String mSpeakerPath;
		private boolean mIsSoundPlayed;

		private Button mUnitButton;

		private int mSoundType;

		protected boolean mIsPass;

		public SoundUnit(String path) {
			mSpeakerPath = path;
			mIsPass = false;
			mSoundType = getSoundType();
			mIsSoundPlayed = false;
			// findViewById needs the layout set by setContentView, which onCreate does before
			// creating units.
			createUnitButton();
		}

		private void createUnitButton() {
			mUnitButton = new Button(getApplicationContext());
			mUnitButton.setText(getSpeakerName());
			mUnitButton.setBackgroundResource(R.drawable.sound_circle_back);
			mUnitButton.setTextColor(getResources().getColor(R.color.dark_gray));
			mUnitButton.setTextSize(20);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mUnitButton.setLayoutParams(lp);
			mUnitButton.setGravity(Gravity.CENTER);

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.speaker_result);
			linearLayout.addView(mUnitButton);
		}

		public void setPass() {
			mUnitButton.setBackgroundResource(R.drawable.sound_circle_pass);
			mUnitButton.setTextColor(Color.GREEN);
		}

		public void setFail() {
			mUnitButton.setBackgroundResource(R.drawable.sound_circle_back);
			mUnitButton.setTextColor(Color.RED);
			mIsSoundPlayed = false;
		}

		public void setSoundPlayed() {
			mIsSoundPlayed = true;
		}

		public boolean isSoundPlayed() {
			return mIsSoundPlayed;
		}

		public String getSpeakerName() {
			return mSpeakerPath != null ? mSpeakerPath : "spk";
		}

		private int getSoundType() {
			// nextInt(3) gives 0 to 2, so the type is 1, 2 or 3.
			return new Random().nextInt(3) + 1;
		}

		private int getSoundResid() {
			if (mSoundType == SOUND_BIRD) {
				return R.raw.bird;
			} else if (mSoundType == SOUND_TRAIN) {
				return R.raw.train;
			} else {
				return R.raw.thor;
			}
		}

		public void setPath() {
			if (mSpeakerPath != null)
			{
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The route is switched to speaker and then to the specific path.
				mAudioManager.setParameters("factory_test_route=spk");
				mAudioManager.setParameters("factory_test_spkpath="+mSpeakerPath);
				Log.i(TAG,"factory_test_spkpath="+mSpeakerPath);
			}
		}

		/**
		 * A match also sets mIsPass, which isPass later reports; a mismatch leaves it unchanged.
		 */
		public boolean isPlayedSound(int sound) {
			if (mSoundType == sound) {
				mIsPass = true;
				return true;
			} else {
				return false;
			}
		}

		public boolean isPass() {
			Log.i(TAG, "SoundUnit name:"+getSpeakerName()+" path:"+mSpeakerPath+" isPass:"+mIsPass);
			return mIsPass;
		}
	}

	/**
	 * Every outcome is recorded under the "AH" code and the "SpeakerR" test name, with the result
	 * string as the value.
	 */
	private void setGdResult(ResultType resultType) {
		String gdTestName = "SpeakerR";
		String inputValue = Utils.getResultString(resultType);

		GdResultTxt gdResultTxt = new GdResultTxt("AH", gdTestName, inputValue);

		super.setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), super.getDiagCode(), "", gdResultTxt));
	}

	/**
	 * On an exception the player and route are cleared and NA is reported.
	 */
	@Override
	public void handleGdException(GDBundle data){
		stopSpeakerTest();
		setAudioPathOff();
		this.setGdResult(ResultType.NA);
	}

	/**
	 * The bundle and case number are ignored; only the result type is forwarded.
	 */
	@Override
	protected void setGdResult(ResultType resultType, GDBundle gdBundle,
			int caseNum) {
		this.setGdResult(resultType);
	}
	
	/**
	 * NA is recorded before finish so the result is set when the activity closes.
	 */
	private void doNA() {
		setGdResult(ResultType.NA);
		Log.i(TAG, "[total count] NA");
		finish();
	}

	/**
	 * Devices without speakers report NS and close without showing the test.
	 */
	private void doNS() {
		setGdResult(ResultType.NS);
		Log.i(TAG, "[total count] NS");
		finish();
	}
	
}
