/*
 * Runs a jig-based audio check as an Android activity: each of five test tones is played first
 * through the earpiece receiver and then through the loudspeaker, both recording channels are
 * captured while it plays, and speaker, receiver and the two mics are judged from the strongest
 * frequencies heard. doReady builds a main-looper Handler that works as a state machine.
 * MANAGE_TEST picks the next tone and path, REC_RCV or REC_SPK starts a GdSoundAnalyzer whose
 * completion callback stores the captured data and posts BUILD_RESULT, and BUILD_RESULT averages
 * the spectra, formats the top three peaks, advances mNumofTest and posts MANAGE_TEST again.
 * mNumofTest and mTestType are the shared state that decides which tone and which path run next.
 * After the last speaker tone, the spectra and peak strings are sent to the host, checkFftResult
 * sets the four fail flags, and setGdResult reports PASS or FAIL with an OK or CHECK value per
 * part.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.samsung.android.app.mobiledoctor.control.GdSoundAnalyzer;
import com.samsung.android.app.mobiledoctor.control.GdSoundFreqAnalyzer;
import com.samsung.android.app.mobiledoctor.control.GdSoundToneGenerator;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

@DiagnosticsUnitAnno(Repair = false, DiagOrder = 30320, DiagCode = "AHC", DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Sound_JigTest extends MobileDoctorBaseActivity {

	Button mStartButton;
	private static final String TAG = "GdSoundJigTest";
	/**
	 * Path names are indexed by the AUDIO_PATH_* constants below; routePath changes routing only
	 * for the receiver and speaker codes.
	 */
	public static final String [] AUDIO_PATH = { "spk", "rcv", "ear", "hdmi", "off" };
	public static final int AUDIO_PATH_SPK =0, AUDIO_PATH_RCV =1;
	public static final int AUDIO_PATH_EAR =2, AUDIO_PATH_HDMI =3, AUDIO_PATH_OFF = 4;
	/**
	 * Same value as AudioFormat.ENCODING_PCM_16BIT; it is passed to AudioRecord.getMinBufferSize
	 * in getEnableBufferSize.
	 */
	public static final int AUDIO_ENCODING = 2;
	/**
	 * Same values as AudioFormat.CHANNEL_IN_MONO (16) and CHANNEL_IN_STEREO (12); doReady selects
	 * stereo because mMicType is STEREO there.
	 */
	public static final int CHANNELCONFIGURATION_MONO = 16;
	public static final int CHANNELCONFIGURATION_STEREO = 12;
	public static final int FREQUENCY_8000 = 8000;
	public static final int FREQUENCY_48000 = 48000;
	/**
	 * Both values are overwritten in doReady from mMicType; with STEREO they become 48000 and 12,
	 * which then feed getEnableBufferSize, the analyzers and getIndex2Freq.
	 */
	public int mFrequency = FREQUENCY_48000;
	public int mChannelConfiguration = CHANNELCONFIGURATION_MONO;
	/**
	 * Replaced in doReady by the power of two chosen in getEnableBufferSize.
	 */
	public int mBufferSize = 256;
	public Context mContext;
	/**
	 * Holds -1 until the first tone starts, then the ordinal of REC_RCV (1) or REC_SPK (2);
	 * MANAGE_TEST uses it to pick the path and makeTopFreq uses it to pick which result arrays to
	 * fill.
	 */
	private int mTestType = -1;
	/**
	 * Stream volumes captured in doReady before both streams are raised to maximum, and written
	 * back by EndTest.
	 */
	private int mMusicCurrentVolume = 0, mCallCurrentVolume = 0;
	private AudioManager mAudioManager ; 
	private TextView mNotiText;
	/**
	 * Set to true only inside checkFftResult; setGdResult reports each true flag as CHECK and each
	 * false flag as OK.
	 */
	boolean mIsSpeakerFail = false;
	boolean mIsReceiverFail = false;
	boolean mIs1stMicFail = false;
	boolean mIs2ndMicFail = false;
	/**
	 * Decides in MANAGE_TEST whether the run starts with the receiver pass; onCreate always sets
	 * it to true.
	 */
	boolean mHasReceiver;
	
    private int[] mToneArray_1 = {500};
    private int[] mToneArray_2 = {600};
    private int[] mToneArray_3 = {700};
    private int[] mToneArray_4 = {800};
    private int[] mToneArray_5 = {900};
    private int[] mToneArray_6 = {1000};

    /**
     * One single-tone array per test index; sendStarMsg hands mTestTones[i] to the tone generator
     * and checkFftResult compares the peak against mTestTones[i][0], so its length (5) is also the
     * number of steps in each pass.
     */
    private int[][] mTestTones = {{300}, {500}, {800}, {1000}, {1300}};
    /**
     * The same five tones as a flat array, sent in the message bundle and in the host bundle as
     * the tone list.
     */
    private int[] mTestTones_deliver  = {300, 500, 800, 1000, 1300};
    
    private GdSoundToneGenerator mToneGenerator;
	private int[] mToneArray; 
	/**
	 * Per tone index, a string of up to three "frequency:amplitude," pairs produced by
	 * getTop3Frequency.
	 */
	private String[] LRcvTop10Freq = new String[mTestTones.length];
	private String[] RRcvTop10Freq = new String[mTestTones.length];
	private String[] LSpkTop10Freq = new String[mTestTones.length];
	private String[] RSpkTop10Freq = new String[mTestTones.length];
	/**
	 * checkFftResult reads these rows by position: 0 receiver left, 1 receiver right, 2 speaker
	 * left, 3 speaker right, so this order must not change.
	 */
	private String[][] mFFTsResult = {LRcvTop10Freq, RRcvTop10Freq, LSpkTop10Freq, RSpkTop10Freq};

	/**
	 * Per tone index, the list of FFT frames delivered by the analyzer; each slot is allocated
	 * fresh when REC_RCV or REC_SPK starts for that index.
	 */
	List<Double[]>[] mReceiverFFTDataL = new List[mTestTones.length];
	List<Double[]>[] mReceiverFFTDataR = new List[mTestTones.length];
	List<Double[]>[] mSpeakerFFTDataL = new List[mTestTones.length];
	List<Double[]>[] mSpeakerFFTDataR = new List[mTestTones.length];
	/**
	 * Per tone index, the frame-averaged spectrum computed in buildRecordResult; getTop3Frequency
	 * ranks it and setDiagMessage sends it as a double array.
	 */
	List<Double>[] LRcvFreq = new List[mTestTones.length];
	List<Double>[] RRcvFreq = new List[mTestTones.length];
	List<Double>[] LSpkFreq = new List[mTestTones.length];
	List<Double>[] RSpkFreq = new List[mTestTones.length]; 
	
	/**
	 * Created in doReady on the main looper; every state change of the test is a message to this
	 * handler.
	 */
	private Handler mRecordHandler;
	/**
	 * Index of the current tone, 0 to 5; it reaches 5 at the end of a pass and is reset to 0 when
	 * the receiver pass hands over to the speaker pass.
	 */
	private int mNumofTest = 0;
	private GdSoundAnalyzer mSoundAnalyzer1;
	private GdSoundAnalyzer mSoundAnalyzer2; 	
	private GdSoundAnalyzer.MicType mMicType = GdSoundAnalyzer.MicType.STEREO;
	/**
	 * Ordinals double as Message.what values and as mTestType values; MANAGE_TEST compares
	 * mTestType with the literal 1, which is REC_RCV only while this order is kept.
	 */
	public enum MessageType {
		MANAGE_TEST,
		REC_RCV,
		REC_SPK,
		BUILD_RESULT
	};	
	
	/**
	 * Replaced by the latest analyzer output in setRecording1Result and setRecording2Result, so
	 * they hold only the most recent tone's data.
	 */
	List<Double> mReceiverAmpDataL;
	List<Double> mReceiverAmpDataR;
	List<Double> mSpeakerAmpDataL;
	List<Double> mSpeakerAmpDataR;

	List<Double> mReceiverDBDataL;
	List<Double> mReceiverDBDataR;
	List<Double> mSpeakerDBDataL;
	List<Double> mSpeakerDBDataR;

	Map<ResultType, String> mCallQualityTestResultMap;	

	public enum ResultType
	{
		RecData,
		SpeakConnection,
		SpeakStatus,
		MuteButton,
		GrapMICHole
	}

	/**
	 * Returns false for Wi-Fi-only tablets whatever the earpiece flag says; otherwise returns
	 * DeviceInfoManager.mEarpieceReceiver.
	 */
	private static boolean hasEarpieceReceiver() {
		if (DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet) {
			return false;
		} else if (DeviceInfoManager.mEarpieceReceiver) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class handles creation itself it returns true and none of the test setup
		// below runs.
		if (handleOnCreate()) {
			return;
		}

		// Clears the fail flags so a result reported before checkFftResult runs shows every part
		// as OK.
		mIsSpeakerFail = false;
		mIsReceiverFail = false;
		mIs1stMicFail = false;
		mIs2ndMicFail = false;

		mContext = this.getApplicationContext();
		mHasReceiver = true; 
		Log.i(TAG, "hasEarpieceReceiver:" + mHasReceiver);
		// Excepted or speaker-less devices finish right away with a not-supported result, before
		// any layout or audio setup.
		if ( isExceptedTest(getDiagCode()) || Common.isNoSpeakerModel() ) {
			Log.i(TAG, "Not Support Receiver in this device - N/S");
			Log.i(TAG, String.format("1st_Mic BuiltInMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
					DeviceInfoManager.mBuintInMic, DeviceInfoManager.mWifiOnly, DeviceInfoManager.mTablet, DeviceInfoManager.mEarpieceReceiver ));
			finish();
			setGdResult(Defines.ResultType.NS);
			return;
		}
		setContentView(R.layout.sound_freq_check);
		mNotiText = (TextView)findViewById(R.id.description_message);
		mNotiText.setText("");
		setTitleDescriptionText( getResources().getString(R.string.IDS_SOUND_SUB_FREQ_CHECK), getResources().getString(R.string.IDS_SOUND_SUB_FREQ_CHECK_GUIDE) );
		setResultPopupStyle(Defines.ResultPopupStyle.SKIP);
		setHostNotificationListener(new IHostNotificationListener() {

			@Override
			public void onHostMessageReceived(GDHostMessage msg) {
				if(msg != null)
				{
					msg.getWhat();
				}
			}
		});
		mStartButton = (Button) findViewById(R.id.start_button);
		// The button is disabled after the first click, so onResume will not auto-click it again
		// when the activity comes back to the front.
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doReady();
				mStartButton.setEnabled(false);				
			}
		});
		//disable BT
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turning the adapter off before the test keeps Bluetooth audio devices out of the routing
        // that routePath sets up.
        if(mBTAdapter.isEnabled()) {
        	Log.i(TAG, "bluetooth disabling");
        	mBTAdapter.disable();
        	Log.i(TAG, "bluetooth disabled");
        }
	}

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) {
			return;
		}		
				// Starts the test automatically three seconds after resume, but only while the
				// button is still enabled, that is, before any run has begun.
				if(mStartButton != null && mStartButton.isEnabled()) {
					Log.i(TAG, "performClicked");
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							mStartButton.performClick();
						}
					}, 3000);
				}
				else {
					Log.i(TAG, "performClick ignored - button is null.");
				}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void mOnClick(View v) {
		// Skip, pass and fail buttons map straight to a result; any other view goes to the base
		// class, and in every case the activity then finishes.
		switch(v.getId())
		{
		case R.id.btn_skip:
			setGdResult(Defines.ResultType.USKIP);
			break;
		case R.id.btn_pass:
			setGdResult(Defines.ResultType.PASS);
			break;
		case R.id.btn_fail:
			setGdResult(Defines.ResultType.FAIL);
			break;
		default:
			super.mOnClick(v);
			break;
		}
		// mAudioManager is set only in doReady, so audio is restored only when a run has started
		// and volumes were saved.
		if (mAudioManager != null) {
			EndTest();
		}
		finish();
	}

		
	/**
	 * Cancels whichever analyzers exist, then reports the result with the four part values; flags
	 * left unset by checkFftResult are reported as OK.
	 */
	private void setGdResult(Defines.ResultType result) {
		if(mSoundAnalyzer1 != null) {
			mSoundAnalyzer1.cancelAnalysis();
		}
		if(mSoundAnalyzer2 != null) {
			mSoundAnalyzer2.cancelAnalysis();
		}
		GdResultTxt resultTxt = new GdResultTxt("AH", "SoundFreqCheck", Utils.getResultString(result));
		
		resultTxt.addValue("SoundSpeaker", mIsSpeakerFail ? "CHECK" : "OK");
		resultTxt.addValue("SoundReceiver", mIsReceiverFail ? "CHECK" : "OK");
		resultTxt.addValue("Sound1stMic", mIs1stMicFail ? "CHECK" : "OK");
		resultTxt.addValue("Sound2ndMic", mIs2ndMicFail ? "CHECK" : "OK");
		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}
	@Override
	public void handleGdException(GDBundle data) {
		setGdResult(Defines.ResultType.NA);
	}
	@Override
	protected void setGdResult(Defines.ResultType T, GDBundle GDBundle, int resourceId) {
		setGdResult(T);
	}

	/**
	 * Averages the frames for the current tone index on all four channels, then formats the peaks;
	 * during the receiver pass the speaker slots for that index have not been filled yet.
	 */
	private void buildRecordResult() {
		Log.i(TAG, "RecordAudio isRecording waiting for set false");
		GdSoundFreqAnalyzer freqAnalyzer = new GdSoundFreqAnalyzer(mMicType , mFrequency);
		LRcvFreq[mNumofTest] = freqAnalyzer.getAverageFFTData(mReceiverFFTDataL[mNumofTest]);
		RRcvFreq[mNumofTest] = freqAnalyzer.getAverageFFTData(mReceiverFFTDataR[mNumofTest]);
		LSpkFreq[mNumofTest] = freqAnalyzer.getAverageFFTData(mSpeakerFFTDataL[mNumofTest]);
		RSpkFreq[mNumofTest] = freqAnalyzer.getAverageFFTData(mSpeakerFFTDataR[mNumofTest]);
		makeTopFreq();
	}

	/**
	 * Waits 100 ms, returns the audio mode to normal with speakerphone off, then restores the
	 * music and call volumes saved in doReady.
	 */
	public void EndTest() {
		try {
			Thread.sleep(100);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setSpeakerphoneOn(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if ( mAudioManager != null ) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCallCurrentVolume, 0);
		}
	}

	
	/**
	 * Returns the smallest power of two 2^i, i from 0 to 14, that is at least the AudioRecord
	 * minimum; for example a minimum of 3840 gives 4096. If no power is large enough the loop ends
	 * with 16384, and a negative minimum makes it stop at 1.
	 */
	private int getEnableBufferSize() {
		int bufferSize = AudioRecord.getMinBufferSize(mFrequency, mChannelConfiguration, AUDIO_ENCODING);
		int tempBufferSize = 256;
		for(int i=0; i<15; i++) {
			tempBufferSize = (int) Math.pow(2, i);
			if(tempBufferSize >= bufferSize) {
				break;
			}
		}
		return tempBufferSize;
	}


	// Routes the audio path and returns the stream type for the tone track
	private int routePath(int path_code) {
		// The receiver path uses normal mode with SCO and speakerphone off and plays on the
		// voice-call stream; the speaker path turns speakerphone on and plays on the music stream;
		// any other code keeps current routing and plays on the music stream.
		int ret = AudioManager.STREAM_VOICE_CALL;
		if(path_code == AUDIO_PATH_RCV) {
			if(mAudioManager != null) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setBluetoothScoOn(false);
				mAudioManager.setSpeakerphoneOn(false);
			}
		}
		else {
			if(path_code == AUDIO_PATH_SPK) {
				if(mAudioManager != null) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
			ret = AudioManager.STREAM_MUSIC;
		}
		// A short 10 ms pause follows the routing change before the stream type is returned to
		// createAudioTrack.
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}
    /**
     * Element 0 fills the receiver left channel and element 1 the receiver right channel at index
     * mNumofTest; a null or missing element leaves that channel's previous data and its empty FFT
     * list in place.
     */
    private void setRecording1Result(GdSoundAnalyzer.GdSoundValues[] value) {
    	if(value != null) {
    		if(value.length >= 1) {
    			if(value[0] != null) {
    				mReceiverAmpDataL = value[0].AmpDataOut;
    				mReceiverDBDataL = value[0].DbDataOut;
    				mReceiverFFTDataL[mNumofTest] = value[0].FftDataOut;
    			}
    		}
    		if(value.length >= 2) {
    			if(value[1] != null) {
    				mReceiverAmpDataR = value[1].AmpDataOut;
    				mReceiverDBDataR = value[1].DbDataOut;
    				mReceiverFFTDataR[mNumofTest] = value[1].FftDataOut;
    			}
    		}
    	}
    }
    /**
     * Same mapping as setRecording1Result, but into the speaker channels for the current tone
     * index.
     */
    private void setRecording2Result(GdSoundAnalyzer.GdSoundValues[] value) {
    	if(value != null) {
    		if(value.length >= 1) {
    			if(value[0] != null) {
    				mSpeakerAmpDataL = value[0].AmpDataOut;
    				mSpeakerDBDataL = value[0].DbDataOut;
    				mSpeakerFFTDataL[mNumofTest] = value[0].FftDataOut;
    			}
    		}
    		if(value.length >= 2) {
    			if(value[1] != null) {
    				mSpeakerAmpDataR = value[1].AmpDataOut;
    				mSpeakerDBDataR = value[1].DbDataOut;
    				mSpeakerFFTDataR[mNumofTest] = value[1].FftDataOut;
    			}
    		}
    	}
		   	
    }

	/**
	 * Builds a tone generator for mTestTones[mNumofTest] before posting, so mNumofTest must
	 * already point at the tone to play; REC_RCV and REC_SPK then take mToneGenerator from this
	 * field.
	 */
	private void sendStarMsg(MessageType type) {
		Message msg = new Message();
		msg.what = type.ordinal();
		Bundle bundle = new Bundle();

        mToneArray = mTestTones[mNumofTest];
		mToneGenerator = new GdSoundToneGenerator(mToneArray, mFrequency, mMicType);
		// The bundle carries the whole tone list, not only the tone being played.
		bundle.putIntArray("TONE_INFO", mTestTones_deliver);
		msg.setData(bundle);
		mRecordHandler.sendMessage(msg);		
	}

	/**
	 * Resets the per-run lists, fixes stereo 48 kHz capture, saves and maxes both stream volumes,
	 * sizes the buffer, and installs the handler that drives the whole test.
	 */
	private void doReady() {
		mCallQualityTestResultMap = new HashMap<ResultType, String>();
		mContext = this.getApplicationContext();
		mReceiverAmpDataL = new ArrayList<Double>();
		mReceiverAmpDataR = new ArrayList<Double>();
		mSpeakerAmpDataL = new ArrayList<Double>();
		mSpeakerAmpDataR = new ArrayList<Double>();
		mReceiverDBDataL = new ArrayList<Double>();
		mReceiverDBDataR = new ArrayList<Double>();
		mSpeakerDBDataL = new ArrayList<Double>();
		mSpeakerDBDataR = new ArrayList<Double>();

		mMicType  = GdSoundAnalyzer.MicType.STEREO;
		mFrequency = mMicType == GdSoundAnalyzer.MicType.STEREO ? FREQUENCY_48000 : FREQUENCY_8000;
		mChannelConfiguration = mMicType == GdSoundAnalyzer.MicType.STEREO ? CHANNELCONFIGURATION_STEREO : CHANNELCONFIGURATION_MONO;
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // The current volumes must be read before they are raised, or EndTest would restore the
        // maximum.
        mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mCallCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		mBufferSize = getEnableBufferSize();
		Log.i(TAG, "TestInfo BufferSize="+mBufferSize+" MICType="+mMicType+" Frequency="+mFrequency);
		// Bound to the main looper, so analyzer callbacks that post here lead to buildRecordResult
		// and its TextView updates on the UI thread.
		mRecordHandler = new Handler(mContext.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				MessageType msgType = MessageType.values()[msg.what];

				switch (msgType) {

				// Finishes one tone: results for index mNumofTest are built before the counter
				// moves on, then MANAGE_TEST decides what plays next.
				case BUILD_RESULT:
					Log.i(TAG, "BUILD_RESULT");
					buildRecordResult();

					mNumofTest++;
					mRecordHandler.sendEmptyMessage(MessageType.MANAGE_TEST.ordinal());
					break;

				// Gives this tone index fresh frame lists, routes to the receiver and starts
				// capture; the completion callback stores the data and posts BUILD_RESULT.
				case REC_RCV:

					Log.i(TAG, "REC_RCV starting...mNumofTest : "+mNumofTest );
					mReceiverFFTDataL[mNumofTest] = new ArrayList<Double[]>();
					mReceiverFFTDataR[mNumofTest] = new ArrayList<Double[]>();
					
					mSoundAnalyzer1 = new GdSoundAnalyzer(getApplicationContext(), mMicType, mBufferSize, mFrequency,
														  mToneGenerator.createAudioTrack(600, routePath(AUDIO_PATH_RCV)));
					mSoundAnalyzer1.setSleepTime(1000);
					mSoundAnalyzer1.setSoundDataListener(new GdSoundAnalyzer.GdSoundDataListener() {
						public void OnSoundAnalysisCompleted(GdSoundAnalyzer.GdSoundValues[] value) {
							if(mRecordHandler != null) {
								Log.i(TAG, "OnSoundAnalysisCompleted 1st");
								setRecording1Result(value);
								Log.i(TAG, "BUILD_RESULT sent");
								mRecordHandler.sendEmptyMessage(MessageType.BUILD_RESULT.ordinal());
							}
						}
					});
					mSoundAnalyzer1.start();

					break;

				// Same flow as REC_RCV but routed to the loudspeaker and stored in the speaker
				// arrays.
				case REC_SPK:
					Log.i(TAG, "RECORDING2 starting...");

					mSpeakerFFTDataL[mNumofTest] = new ArrayList<Double[]>();
					mSpeakerFFTDataR[mNumofTest] = new ArrayList<Double[]>();

					mSoundAnalyzer2 = new GdSoundAnalyzer(getApplicationContext(), mMicType, mBufferSize, mFrequency, 
														  mToneGenerator.createAudioTrack(600, routePath(AUDIO_PATH_SPK)));
					mSoundAnalyzer2.setSleepTime(1000);
					mSoundAnalyzer2.setSoundDataListener(new GdSoundAnalyzer.GdSoundDataListener() {
						public void OnSoundAnalysisCompleted(GdSoundAnalyzer.GdSoundValues[] value) {
							if(mRecordHandler != null) {
								Log.i(TAG, "OnSoundAnalysisCompleted 2nd");
								setRecording2Result(value);
								Log.i(TAG, "BUILD_RESULT sent");
								mRecordHandler.sendEmptyMessage(MessageType.BUILD_RESULT.ordinal());
							}
						}
					});
					mSoundAnalyzer2.start();
					break;

				// Drives the order: while mNumofTest is below 5 it replays the current path with
				// the next tone; at 5 it either switches from receiver to speaker or ends the
				// test.
				case MANAGE_TEST:
					Log.i(TAG, "MANAGE_TEST starting... mNumofTest : "+mNumofTest);
					if( mRecordHandler != null ) {		

						if( mNumofTest < mTestTones.length ) {

							Message MSG;
							MSG = new Message();
							// The first call chooses the starting path; later calls reuse
							// mTestType so the whole pass stays on one path.
							if(mTestType == -1) {
								if ( mHasReceiver ) {
									Log.i(TAG, "AUDIO_PATH_RCV send : "+mNumofTest);
									mTestType = MessageType.REC_RCV.ordinal();
									sendStarMsg(MessageType.REC_RCV);
									// 1 stage start
								} else {
									Log.i(TAG, "AUDIO_PATH_SPK send: "+mNumofTest);
									mTestType = MessageType.REC_SPK.ordinal();
									// 2 stage start
									sendStarMsg(MessageType.REC_SPK);
								}
							}
							else {
								if(mTestType == MessageType.REC_RCV.ordinal()) {
									Log.i(TAG, "AUDIO_PATH_RCV send: "+mNumofTest);
									sendStarMsg(MessageType.REC_RCV);

									// 3 stage start
								} else {
									Log.i(TAG, "AUDIO_PATH_SPK send: "+mNumofTest);
									sendStarMsg(MessageType.REC_SPK);
									// 4 stage start
								}
						
							}
							
						}else {
							// 1 is the REC_RCV ordinal: after five receiver tones the counter goes
							// back to 0 and the same five tones run on the speaker, for 10
							// captures in all.
							if ( mTestType == 1) { // Have Rcv
								mNumofTest = 0;
								Log.i(TAG, "AUDIO_PATH_SPK send: "+mNumofTest);
								mTestType = MessageType.REC_SPK.ordinal();
								// 2 stage start
								sendStarMsg(MessageType.REC_SPK);
								return;
							}
							// Reached only after the speaker pass, when mNumofTest is 5, so
							// setDiagMessage and checkFftResult see all five entries of every
							// array.
							Log.i(TAG, "TEST FINISH!!!");
							EndTest();
							setDiagMessage();
							if( isPassCondition() ) {
								setGdResult(Defines.ResultType.PASS);
							} else {
								setGdResult(Defines.ResultType.FAIL);
							}
							finish();
						}				
					}

					break;
				default:
					break;
				}

			}
		};


		// Posting the first MANAGE_TEST starts the sequence; mTestType is still -1 here.
		mRecordHandler.sendEmptyMessage(MessageType.MANAGE_TEST.ordinal());
	}
	
	/**
	 * Pairs a spectrum bin index with its level so a PriorityQueue can rank bins by level.
	 */
	private class FreqPair implements Comparable<FreqPair> {
		public int mIndex;
		public double mValue;

		public FreqPair(int index, double value) {
			mIndex = index;
			mValue = value;
		}

		/**
		 * Reversed comparison makes poll return the largest level first; it never returns 0, so
		 * equal levels have no fixed order.
		 */
		public int compareTo(FreqPair other) {
			/// this will sort values in DESCENDING order
			if (mValue < other.mValue) 
				return 1;
			else
				return -1;
		}
	} 
	
	/**
	 * Packs the mic mode, tone list, and for each tone index below mNumofTest the averaged spectra
	 * and peak strings of each non-null channel into one bundle, then sends it to the host.
	 */
	private void setDiagMessage() {
		Log.i(TAG, "setDiagMessage");
		GDNotiBundle result = new GDNotiBundle("SOUND_FREQ_CHECK_DATA_JIG");
		GDBundle deliverBundle = new GDBundle("SOUND_FREQ_BUNDLE");
		deliverBundle.putBoolean("IS_MIC_MONO", !(mMicType == GdSoundAnalyzer.MicType.STEREO));
		deliverBundle.putIntArray("TONE_ARRAY", mTestTones_deliver);
		for(int i=0; i<mNumofTest; i++) {
			if(LRcvFreq[i] != null) { 
				deliverBundle.putDoubleArray("L_RECEIVER_FFT_" + i, LRcvFreq[i]);
				deliverBundle.putString("L_RECEIVER_FFT_TOP_" + i, LRcvTop10Freq[i]);
				Log.i(TAG, "LRcvFreq : " + i + "  : " + LRcvFreq[i]);				
				Log.i(TAG, "LRcvTop10Freq : " + i + "  : " + LRcvTop10Freq[i]);				
			}
			if(RRcvFreq[i] != null) {
				deliverBundle.putDoubleArray("R_RECEIVER_FFT_" + i, RRcvFreq[i]);
				deliverBundle.putString("R_RECEIVER_FFT_TOP_" + i, RRcvTop10Freq[i]);
				Log.i(TAG, "RRcvFreq : " + i + "  : " + RRcvFreq[i]);				
				Log.i(TAG, "RRcvTop10Freq : " + i + "  : " + RRcvTop10Freq[i]);				
			}
			if(LSpkFreq[i] != null) {
				deliverBundle.putDoubleArray("L_SPEAKER_FFT_" + i, LSpkFreq[i]);
				deliverBundle.putString("L_SPEAKER_FFT_TOP_" + i, LSpkTop10Freq[i]);
				Log.i(TAG, "LSpkFreq : " + i + "  : " + LSpkFreq[i]);				
				Log.i(TAG, "LSpkTop10Freq : " + i + "  : " + LSpkTop10Freq[i]);				
			}
			if(RSpkFreq[i] != null) {
				deliverBundle.putDoubleArray("R_SPEAKER_FFT_" + i, RSpkFreq[i]);
				deliverBundle.putString("R_SPEAKER_FFT_TOP_" + i, RSpkTop10Freq[i]);
				Log.i(TAG, "RSpkFreq : " + i + "  : " + RSpkFreq[i]);				
				Log.i(TAG, "RSpkTop10Freq : " + i + "  : " + RSpkTop10Freq[i]);				
			}
		}
		result.putBundle("SOUND_FREQ_DATA", deliverBundle);
		try {
			// Reads the arrays back from the bundle only for logging; any exception while doing so
			// is rethrown as a RuntimeException and stops the message from being sent.
			for(int i=0; i<mNumofTest; i++) {
				Log.i(TAG, "L_RECEIVER_FFT_ : " + i  + " : " + Arrays.toString(deliverBundle.getDoubleArray("L_RECEIVER_FFT_" + i, "SOUND_FREQ_BUNDLE")));
				Log.i(TAG, "R_RECEIVER_FFT : " + i  + " : " + Arrays.toString(deliverBundle.getDoubleArray("R_RECEIVER_FFT_" + i, "SOUND_FREQ_BUNDLE")));
				Log.i(TAG, "L_SPEAKER_FFT : " + i  + " : " + Arrays.toString(deliverBundle.getDoubleArray("L_SPEAKER_FFT_" + i, "SOUND_FREQ_BUNDLE")));
				Log.i(TAG, "R_SPEAKER_FFT : " + i  + " : " + Arrays.toString(deliverBundle.getDoubleArray("R_SPEAKER_FFT_" + i, "SOUND_FREQ_BUNDLE")));
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception setDiagMessage bundle : " + e.getMessage());
			throw new RuntimeException(e);
		}
		sendDiagMessage(result);
	}


	
	/**
	 * Formats peaks for the current tone index on the path given by mTestType and appends one line
	 * per channel to the on-screen text, so the screen shows two lines per tone.
	 */
	public void makeTopFreq() {
		Log.i(TAG, "mToneArray : " + Arrays.toString(mToneArray));
		if(mTestType == MessageType.REC_RCV.ordinal()) {
			LRcvTop10Freq[mNumofTest] = getTop3Frequency(LRcvFreq[mNumofTest]);
			Log.i(TAG, "LRcvTop10Freq : " + LRcvTop10Freq[mNumofTest]);
			mNotiText.append(Arrays.toString(mToneArray) + " : " + LRcvTop10Freq[mNumofTest] + "\n");

			RRcvTop10Freq[mNumofTest] = getTop3Frequency(RRcvFreq[mNumofTest]);
			Log.i(TAG, "RRcvTop10Freq : " + RRcvTop10Freq[mNumofTest]);
			mNotiText.append(Arrays.toString(mToneArray) + " : " + RRcvTop10Freq[mNumofTest] + "\n");
			
		}else {
			LSpkTop10Freq[mNumofTest] = getTop3Frequency(LSpkFreq[mNumofTest]);
			Log.i(TAG, "LSpkTop10Freq : " + LSpkTop10Freq[mNumofTest]);
			mNotiText.append(Arrays.toString(mToneArray) + " : " + LSpkTop10Freq[mNumofTest] + "\n");			

			RSpkTop10Freq[mNumofTest] = getTop3Frequency(RSpkFreq[mNumofTest]);
			Log.i(TAG, "RSpkTop10Freq : " + RSpkTop10Freq[mNumofTest]);
			mNotiText.append(Arrays.toString(mToneArray) + " : " + RSpkTop10Freq[mNumofTest] + "\n");			
		}
	}
	/**
	 * Logs every bin of the four averaged spectra for the current tone index using this class's
	 * own averaging; any slot still null produces an empty list and no log lines.
	 */
	private void printFFT() {
		Iterator<Double> iterator = getAverageFFTData(mReceiverFFTDataL[mNumofTest]).iterator();
		int index = 0;
		while (iterator.hasNext()) {
			Double d = iterator.next();
			Log.i(TAG, "printFFT mReceiverFFTDataL=" + d+" index="+index);
			index++;
		}
		iterator = getAverageFFTData(mReceiverFFTDataR[mNumofTest]).iterator();
		index = 0;
		while (iterator.hasNext()) {
			Double d = iterator.next();
			Log.i(TAG, "printFFT mReceiverFFTDataR=" + d+" index="+index);
			index++;
		}
		iterator = getAverageFFTData(mSpeakerFFTDataL[mNumofTest]).iterator();
		index = 0;
		while (iterator.hasNext()) {
			Double d = iterator.next();
			Log.i(TAG, "printFFT mSpeakerFFTDataL=" + d+" index="+index);
			index++;
		}
		iterator = getAverageFFTData(mSpeakerFFTDataR[mNumofTest]).iterator();
		index = 0;
		while (iterator.hasNext()) {
			Double d = iterator.next();
			Log.i(TAG, "printFFT mSpeakerFFTDataR=" + d+" index="+index);
			index++;
		}
	}

	/**
	 * Converts a bin index to hertz as i times rate over bin count, halved in stereo; for example
	 * bin 10 with 48000 and 1024 bins gives 10 × 46.875 / 2 = 234.375 Hz.
	 */
	public double getIndex2Freq( int i, int samples, int nFFT) {
		double retV = (double)i * ( ( (double) samples  / (double)nFFT ) / (double) (mMicType == GdSoundAnalyzer.MicType.STEREO ? 2:1) ) ;
		Log.i(TAG, "getIndex2Freq i :" + i + "samples : " + samples + " nFFT : " + nFFT + " retV : " + ( ( (double) samples  / (double)nFFT ) / 4.0 * (double)i ));
		return retV ;
	}

	/**
	 * Sums the frames element by element, then divides each sum by the frame count and by the
	 * first frame's length; two frames of length 4 that both hold 4 at one bin give 8 / 2 / 4 = 1.
	 * Empty or null input returns an empty list, and an exception while summing leaves the result
	 * empty.
	 */
	public List<Double> getAverageFFTData(List<Double[]> fft) {      
		List<Double> result = new ArrayList<Double>();
		if(fft != null && fft.size() > 0) {
			int mMaxFFTSample = fft.get(0).length;
			try {
				Double[] mAverageFFTizedBytes = new Double[mMaxFFTSample];
				// Init First
				for (int i = 0; i < mMaxFFTSample; i++) {
					mAverageFFTizedBytes[i] = 0.0;
				}
				Iterator<Double[]> iterator = fft.iterator();
				while (iterator.hasNext()) {
					Double[] tmp = iterator.next();
					for (int j = 0; j < tmp.length; j++) {
						mAverageFFTizedBytes[j] = mAverageFFTizedBytes[j] + tmp[j];
					}
				}
				for (int i = 0; i <  mAverageFFTizedBytes.length; i++) {
					Double val = mAverageFFTizedBytes[i];
					if (val == null) {
						val = 0.0;
					}
	           		if (fft != null && fft.size() >  0) { 
	           			result.add(val / (double) fft.size() / (double) fft.get(0).length);	           			
	           		}
	       		}   
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Puts bins 0 to 256 (at most 257 values) into the queue, polls the three loudest, and returns
	 * them as "frequency:level," with two decimals in US format; a null spectrum returns "NA".
	 */
	private String getTop3Frequency(List<Double> fft) { 
		if(fft != null) {
			PriorityQueue<FreqPair> myMinHeap = new PriorityQueue<FreqPair>();
			int index = 0;
			for(Double value :  fft) {
				if ( index > 256 ) {
					break;
				}
				myMinHeap.add(new FreqPair(index++, value.doubleValue()));
			}
			StringBuffer freq = new StringBuffer();
			int printCount = 1;
	 
			while(!myMinHeap.isEmpty() && printCount <= 3){
				printCount++;
				FreqPair pair = myMinHeap.poll();
				// The bin count passed to getIndex2Freq is the full spectrum length, even though
				// only the first 257 bins are ranked.
				String str = String.format(Locale.US, "%.2f:%.2f", getIndex2Freq(pair.mIndex,  mFrequency, fft.size() ), pair.mValue) + ",";
				freq.append(str);
			}
			
			return freq.toString();
		}
		else {
			return "NA";
		}
	}
	
	/**
	 * Counts, over the four channels and five tones, how often the loudest peak is too weak or off
	 * frequency, and turns those counts into the four fail flags.
	 */
	private boolean  checkFftResult(){
		int is2ndMicFail_FFT = 0;
		int is1stMicFail_FFT = 0;
		int isRecvFail_FFT_L = 0;
		int isRecvFail_FFT_R = 0;
		int isSpkFail_FFT_L = 0;
		int isSpkFail_FFT_R = 0;
		
		//Check Numbers
		for(int j =0; j < mFFTsResult.length ; j++){ //for check result
			Log.i(TAG, "mFFTsResult ["+j+"]");  
			
			for(int i = 0; i < mTestTones.length; i ++) { //for Tones
				int genFreq =  mTestTones[i][0];
				String freqAmp = mFFTsResult[j][i];
				// The trailing comma produces no empty last element, so a full three-peak string
				// splits into exactly 3 parts; "NA" or fewer peaks are only logged and not
				// counted.
				String[] freqAmpArray = freqAmp.split(",");

				if(freqAmpArray.length == 3 ) {
					if(freqAmpArray[0].split(":").length == 2) {
						String freq_1 = freqAmpArray[0].split(":")[0];
						String f_strth_1 = freqAmpArray[0].split(":")[1];
						Double Freq_1_int = Double.parseDouble(freq_1);
						Double f_strth_1_val = Double.parseDouble(f_strth_1);
						
						Log.i(TAG, "genFreq : " + genFreq + " freq_1 : " + freq_1 + " f_strth_1 : " + f_strth_1
								+ " Freq_1_int : " + Freq_1_int + " f_strth_1_val : " + f_strth_1_val);
						
						// A loudest level below 100 counts against a microphone, not the output:
						// rows 0 and 3 count for the 2nd mic, rows 1 and 2 for the 1st mic, and no
						// frequency check is made for that entry.
						if(f_strth_1_val < 100) {
							if(j == 0 || j == 3){
								Log.i(TAG, "1st strth fail. is2ndMicFail_FFT");
								is2ndMicFail_FFT ++;
							}else if (j == 1 || j == 2){
								Log.i(TAG, "1st strth fail. is1stMicFail_FFT");
								is1stMicFail_FFT ++;
							}else{
								Log.i(TAG, "f_strth_1_val checking err"
										+ " j : "+j +"i : "+i);
							}
							
						}else {
							// A strong peak more than 10 Hz from the played tone counts against
							// that channel; for tone 500, a peak at 498.05 passes and one at
							// 515.00 is counted.
							if(Math.abs(genFreq - Freq_1_int)> 10){ //1st freq fail
								if (j == 0){
									Log.i(TAG, "1st freq fail. isRecvFail_FFT_L");
									isRecvFail_FFT_L ++;
								}else if(j == 1){
									Log.i(TAG, "1st freq fail. isRecvFail_FFT_R");
									isRecvFail_FFT_R ++;
								}else if(j == 2){
									Log.i(TAG, "1st freq fail. isSpkFail_FFT_L");
									isSpkFail_FFT_L ++;
								}else if (j == 3){
									Log.i(TAG, "1st freq fail. isSpkFail_FFT_R");
									isSpkFail_FFT_R ++;
								}else{
									Log.i(TAG, "Freq_1_val checking err"
											+ " j : "+j +"i : "+i);
								}
							}
						}
					} else{
						Log.i(TAG, "1st value invalid. : " + freqAmpArray[0].split(":") );
					}
					
				} else{ //err
					Log.i(TAG, "The value has invalid. num of pair : " + freqAmpArray.length);
				}
			}
		}
		//Decision result

		Log.i(TAG, "is2ndMicFail_FFT : " + is2ndMicFail_FFT + "is1stMicFail_FFT : " + is1stMicFail_FFT + "\n" +
				"isRecvFail_FFT_L : " + isRecvFail_FFT_L +"isRecvFail_FFT_R : " + isRecvFail_FFT_R + "\n" +
				"isSpkFail_FFT_L : " + isSpkFail_FFT_L + "isSpkFail_FFT_R : " + isSpkFail_FFT_R );
		// More than 2 means at least 3 of the 10 entries counted for that mic.
		if(is2ndMicFail_FFT > 2){
			Log.i(TAG, "2nd Mic Fail");
			mIs2ndMicFail = true ;
		} 
		if(is1stMicFail_FFT > 2){
			Log.i(TAG, "1st Mic Fail");
			mIs1stMicFail = true ;
		}
		// Receiver and speaker fail only when both the left and right channels have at least 3
		// off-frequency tones each.
		if (isRecvFail_FFT_L > 2 && isRecvFail_FFT_R > 2){
			Log.i(TAG, "Recv Fail");
			mIsReceiverFail = true ;
		}
		if (isSpkFail_FFT_L > 2 && isSpkFail_FFT_R > 2){
			Log.i(TAG, "Spk Fail");
			mIsSpeakerFail = true ;
		}
		// Passes only when none of the four flags is set.
		return !(mIs2ndMicFail | mIs1stMicFail | mIsReceiverFail | mIsSpeakerFail);
	}

    /**
     * Runs the check, then sends the four fail flags to the host before returning the verdict, so
     * the host gets them on both pass and fail.
     */
    private boolean isPassCondition() {
    	boolean retVal = false;

    	Log.i(TAG, "LRcvTop10Freq : " + Arrays.toString(LRcvTop10Freq));
    	Log.i(TAG, "RRcvTop10Freq : " + Arrays.toString(RRcvTop10Freq));
    	Log.i(TAG, "LSpkTop10Freq : " + Arrays.toString(LSpkTop10Freq));
    	Log.i(TAG, "RSpkTop10Freq : " + Arrays.toString(RSpkTop10Freq));
    	
    	retVal = checkFftResult();
    	GDNotiBundle result = new GDNotiBundle("SOUND_FAIL_ITEM");
    	result.putBoolean("IS_2ND_MIC_FAIL", mIs2ndMicFail).
    	putBoolean("IS_1ST_MIC_FAIL", mIs1stMicFail).
    	putBoolean("IS_RECEIVER_FAIL", mIsReceiverFail).
    	putBoolean("IS_SPEAKER_FAIL", mIsSpeakerFail);
    	sendDiagMessage(result);
    	Log.i(TAG, "retV : " + retVal);
    	return retVal;

    }
    
	/**
	 * Always returns false for any device and parameters.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle params) {
		return false;
	}
}
