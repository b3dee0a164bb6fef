/*
 * Runs a manual audio check: it plays a stepped eight-tone sine through the earpiece receiver and
 * then the loudspeaker while recording from the microphones, and turns the recordings into level
 * and spectrum figures and a PASS or CHECK result. onResume clicks the start button. doReady then
 * resets the shared data lists and audio settings and posts RECORDING1, or RECORDING2 when there
 * is no receiver, to a main-looper Handler. Each RecordAudio task routes audio, builds the tone
 * and the recorder, records on a worker for about five seconds and publishes every buffer to
 * onProgressUpdate, which appends it to this activity's receiver or speaker lists. When a pass
 * ends it posts the next step, and BUILD_RESULT restores audio, sends the measurements through
 * sendDiagMessage, scores them in isPassCondition and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.FFT;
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
import java.util.Map;

/**
 * The annotation carries the unit's code AH8, its MANUAL type, sort order 30320 and Repair=false.
 */
@DiagnosticsUnitAnno(
        DiagCode = "AH8",
        DiagType = DiagType.MANUAL,
        DiagOrder = 30320,
        Repair = false)

public class MobileDoctor_Manual_Sound_Freq_Check extends MobileDoctorBaseActivity {

    private static final String TAG = "GdSoundFreqCheck";

    /**
     * 48000 Hz goes with the stereo mic setup and 8000 Hz with mono; doReady picks one from
     * mMicType.
     */
    public static final int FREQUENCY_48000 = 48000;
    public static final int FREQUENCY_8000 = 8000;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNELCONFIGURATION_MONO = AudioFormat.CHANNEL_IN_MONO;
    public static final int CHANNELCONFIGURATION_STEREO = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Path codes index AUDIO_PATH; only AUDIO_PATH_RCV and AUDIO_PATH_SPK are passed to routePath.
     */
    public static final int AUDIO_PATH_SPK = 0x00;
    public static final int AUDIO_PATH_RCV = 0x01;
    public static final int AUDIO_PATH_EAR = 0x02;
    public static final int AUDIO_PATH_HDMI = 0x03;
    public static final int AUDIO_PATH_OFF = 0x04;
    public static final String[] AUDIO_PATH = {"spk", "rcv", "ear", "hdmi", "off"};

    public enum ResultType {
        RecData,
        SpeakConnection,
        SpeakStatus,
        MuteButton,
        GrapMICHole
    }

    public enum TestMICType {
        MONO, // left only
        STEREO // left, right
    }

    public Context mContext;

    /**
     * Sample rate for both the tone and the recorder; doReady overwrites this default before any
     * recording, and the FFT sizes and the bin mapping depend on it.
     */
    public int mFrequency = FREQUENCY_48000;

    public int mChannelConfiguration = CHANNELCONFIGURATION_MONO;

    /**
     * Number of 16-bit samples per read; doReady replaces it with getEnableBufferSize. In stereo
     * the samples are interleaved, so each channel gets half of it.
     */
    public int mBufferSize = 256;

    public double mReference = 0.00002;

    private AudioManager mAudioManager;

    /**
     * Stream volumes read in doReady before both streams are raised to maximum, and written back
     * in EndTest.
     */
    private int mMusicCurrentVolume = 0;
    private int mCallCurrentVolume = 0;

    Button mStartButton;

    /**
     * Static-mode track holding the whole tone; created in makeMediaTone, started in startMedia,
     * and released and nulled by stopMedia once its end marker is reached.
     */
    AudioTrack mAudioTrack;

    /**
     * Tone frequencies in Hz. generateTone plays them in order, getPossesProperFreq looks for them
     * in the spectrum, and the array is also sent in the result bundle.
     */
    private int[] mToneArray = new int[]{523, 587, 659, 699, 784, 880, 988, 1047};

    /**
     * Recreated by every RecordAudio constructor; in stereo each one is sized to half the buffer,
     * which is one channel's share.
     */
    private FFT mFFT_L;
    private FFT mFFT_R;

    /**
     * Generated once by generateTone and reused by the second pass; each value is stored twice in
     * a row. Its length also sets the playback end marker.
     */
    short[] mOriginalSamples;

    private RecordAudio mRecordAudio;

    Map<ResultType, String> mCallQualityTestResultMap;

    /**
     * True from startMedia until stopMedia; doInBackground discards every read made while it is
     * false, so only audio captured during the tone is measured.
     */
    boolean mIsPlaying = false;

    /**
     * Receiver lists are filled by the RECORDING1 pass and speaker lists by RECORDING2; L is the
     * left or only channel, R the right. Amp lists hold every 32nd sample, DB lists one level per
     * buffer and FFT lists one spectrum array per buffer. All of them are recreated in doReady.
     */
    List<Double> mReceiverAmpDataL;
    List<Double> mReceiverAmpDataR;

    List<Double> mSpeakerAmpDataL;
    List<Double> mSpeakerAmpDataR;

    List<Double> mReceiverDBDataL;
    List<Double> mReceiverDBDataR;

    List<Double> mSpeakerDBDataL;
    List<Double> mSpeakerDBDataR;

    List<Double[]> mReceiverFFTDataL;
    List<Double[]> mReceiverFFTDataR;

    List<Double[]> mSpeakerFFTDataL;
    List<Double[]> mSpeakerFFTDataR;

    List<Double> mDbListL;
    List<Double> mDbListR;

    /**
     * Set to STEREO in doReady before the rate, channel config and buffer size are derived from
     * it; RecordAudio keeps its own copy.
     */
    private TestMICType mMicType = TestMICType.MONO;

    /**
     * Fail flags are set to true only by isPassCondition and are reported as CHECK or OK by
     * setGdResult; onCreate clears them.
     */
    boolean mIsSpeakerFail;
    boolean mIsReceiverFail;
    boolean mIs1stMicFail;
    boolean mIs2ndMicFail;

    /**
     * Main-looper handler created in doReady; it runs each step named by MessageType.
     */
    private Handler mRecordHandler;
    /**
     * Decides whether the receiver pass runs; it is also sent as HAS_RCV with the measurement
     * data.
     */
    boolean mHasReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        mIsSpeakerFail = false;
        mIsReceiverFail = false;
        mIs1stMicFail = false;
        mIs2ndMicFail = false;

        mContext = getApplicationContext();

        mHasReceiver = hasEarpieceReceiver();
        Log.i(TAG, "hasEarpieceReceiver:" + mHasReceiver);

        // Excluded or speakerless devices finish at once with an NS result. No layout is set and
        // mStartButton stays null, so onResume starts no test.
        if (isExceptedTest(getDiagCode()) || Common.isNoSpeakerModel()) {
            Log.i(TAG, "Not Support Receiver in this device - N/S");
            Log.i(TAG, String.format("1st_Mic BuiltInMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
                    DeviceInfoManager.mBuintInMic,
                    DeviceInfoManager.mWifiOnly,
                    DeviceInfoManager.mTablet,
                    DeviceInfoManager.mEarpieceReceiver));
            finish();
            setGdResult(Defines.ResultType.NS);
        } else {
            setContentView(R.layout.sound_freq_check);
            setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_FREQ_CHECK), getResources()
                    .getString(R.string.IDS_SOUND_SUB_FREQ_CHECK_GUIDE));

            setResultPopupStyle(Defines.ResultPopupStyle.SKIP);

            setHostNotificationListener(new IHostNotificationListener() {
                @Override
                public void onHostMessageReceived(GDHostMessage msg) {
                    if (msg != null) {
                        msg.getWhat();
                    }
                }
            });

            mStartButton = (Button) findViewById(R.id.start_button);
            // Starts the test once: the button is disabled right after doReady, so later onResume
            // calls skip the automatic click.
            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doReady();
                    mStartButton.setEnabled(false);
                }
            });

            // Bluetooth is switched off, if on, before the test starts; nothing in this class
            // turns it back on.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba.isEnabled()) {
                Log.i("GdSoundFreqCheck", "bluetooth disabling");
                ba.disable();
                Log.i("GdSoundFreqCheck", "bluetooth disabled");
            }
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

        // The test starts without user input on the first resume; after that the button is
        // disabled, so this branch is not taken again.
        if (mStartButton != null && mStartButton.isEnabled()) {
            Log.i(TAG, "performClicked");
            mStartButton.performClick();
        } else {
        	Log.i(TAG, "performClick ignored - button is null.");
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void mOnClick(View v) {
        // Every branch, the default one included, finishes the activity afterwards.
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                break;
            default:
                super.mOnClick(v);
        }
        finish();
    }

    /**
     * Builds the result text under item AH with one entry per fail flag, CHECK when set and OK
     * otherwise, and passes it with the diag code to setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt grtx = new GdResultTxt("AH", "SoundFreqCheck",
                Utils.getResultString(result));
        grtx.addValue("SoundSpeaker", mIsSpeakerFail ? "CHECK" : "OK");
        grtx.addValue("SoundReceiver", mIsReceiverFail ? "CHECK" : "OK");
        grtx.addValue("Sound1stMic", mIs1stMicFail ? "CHECK" : "OK");
        grtx.addValue("Sound2ndMic", mIs2ndMicFail ? "CHECK" : "OK");

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", grtx));
    }

    /**
     * An exception reported through this hook ends as NA, with the flags as they stand.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and type are ignored; only the result type reaches the private setGdResult.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdbundle, int iType) {
        setGdResult(result);
    }

    /**
     * Wi-Fi-only tablets count as having no receiver whatever mEarpieceReceiver says; on every
     * other device that flag decides.
     */
    private static boolean hasEarpieceReceiver() {
        if (DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet) {
            return false;
        }
        if (DeviceInfoManager.mEarpieceReceiver) {
            return true;
        }
        return false;
    }

    /**
     * These getters return the live lists, not copies; each one is null until doReady has run.
     */
    public List<Double> getLReceiverData() {
        return mReceiverAmpDataL;
    }

    public List<Double> getRReceiverData() {
        return mReceiverAmpDataR;
    }

    public List<Double> getLSpeakerData() {
        return mSpeakerAmpDataL;
    }

    public List<Double> getRSpeakerData() {
        return mSpeakerAmpDataR;
    }

    public List<Double> getLReceiverDBData() {
        return mReceiverDBDataL;
    }

    public List<Double> getRReceiverDBData() {
        return mReceiverDBDataR;
    }

    public List<Double> getLSpeakerDBData() {
        return mSpeakerDBDataL;
    }

    public List<Double> getRSpeakerDBData() {
        return mSpeakerDBDataR;
    }

    public List<Double> getLDBList() {
        return mDbListL;
    }

    public List<Double> getRDBList() {
        return mDbListR;
    }

    public List<Double[]> getLReceiverFFTData() {
        return mReceiverFFTDataL;
    }

    public List<Double[]> getRReceiverFFTData() {
        return mReceiverFFTDataR;
    }

    public List<Double[]> getLSpeakerFFTData() {
        return mSpeakerFFTDataL;
    }

    public List<Double[]> getRSpeakerFFTData() {
        return mSpeakerFFTDataR;
    }

    /**
     * Sums the values, divides by the count plus 0.5, then adds 100. Example: -60 and -40 sum to
     * -100, which divided by 2.5 gives -40, so the result is 60. An empty list gives 0/0.5 plus
     * 100, that is 100; a null list throws.
     */
    public Double getAverageDBData(List<Double> dbData) {
        double value = 0;
        for (int index = 0; index < dbData.size(); index++) {
            value += dbData.get(index);
        }

        double avg = value / ((double) dbData.size() + 0.5);
        return 100 + avg;
    }

    /**
     * Downsamples the tone for the result data: every 32nd value in mono or every 64th in stereo,
     * each divided by 8. Example: the 115200-value stereo tone at stride 64 gives 1800 points.
     * Before any tone exists the list is empty.
     */
    public List<Double> getOriginalSampleData() {
        List<Double> originalSamples = new ArrayList<Double>();

        if (mOriginalSamples != null) {
            int interval = mMicType == TestMICType.STEREO ? 64 : 32;

            for (int index = 0; index < mOriginalSamples.length; index += interval) {
                originalSamples.add(mOriginalSamples[index] / 8.0);
            }
        }

        return originalSamples;
    }

    /**
     * Maps a tone in Hz to an index in a spectrum list of listSize entries, treating the list as
     * spanning zero to half the sample rate in stereo, or a quarter of it in mono. Integer
     * division truncates: 523 Hz with 1024 entries at 48000 Hz gives 535552/24000 = 22.
     */
    private int getIndexMappingFreq(int toneValue, int listSize) {
        return (mMicType == TestMICType.STEREO) ? (toneValue * listSize) / (mFrequency / 2)
                : (toneValue * listSize) / (mFrequency / 4);
    }

    /**
     * Wraps each value with its position, sorts by value descending and keeps the strongest
     * size/50 entries in stereo or size/4 in mono. Example: 1024 stereo bins keep the top 20,
     * while fewer than 50 stereo bins keep none. Null or empty input gives an empty list.
     */
    private List<FreqModel> getSortedList(List<Double> inputList) {
        List<FreqModel> subList = new ArrayList<FreqModel>();
        int len = 0;
        FreqModel[] outModels2 = null;

        if (inputList == null || inputList.size() == 0) {
            return subList;
        }

        len = inputList.size();
        outModels2 = new FreqModel[len];

        for (int i = 0; i < len; i++) {
            outModels2[i] = new FreqModel(i, (double) inputList.get(i));
        }

        Arrays.sort(outModels2);

        for (int i = 0; i < len; i++) {
            subList.add(outModels2[i]);
        }

        subList = subList.subList(0,
                (mMicType == TestMICType.STEREO) ? inputList.size() / 50 : inputList.size() / 4);

        return subList;
    }

    /**
     * Scores how well the strongest bins line up with the eight tones. For each tone, the mapped
     * index and its two neighbours are looked for among the top bins. Bin positions are distinct,
     * so a tone adds at most 3, and the score is matches/24*100. Example: 12 matches give 50.0. An
     * empty top list gives 0.0.
     */
    private Double getPossesProperFreq(List<Double> inputList) {
        List<FreqModel> sortedSubList = getSortedList(inputList);
        int matchCount = 0;
        Double result = 0.0;

        if (sortedSubList == null || sortedSubList.size() == 0) {
            return result;
        }

        Log.i(TAG, "list size = " + inputList.size() + " / sublist size = " + sortedSubList.size());

        try {
            for (int i = 0; i < mToneArray.length; i++) {
                matchCount += searchMatchingIndex(getIndexMappingFreq(mToneArray[i], inputList.size()),
                        sortedSubList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "match count=" + matchCount);

        try {
            result = ((double) matchCount / ((double) mToneArray.length * 3)) * 100.0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts entries whose index is index-1, index or index+1; the break keeps any entry from
     * being counted twice.
     */
    private int searchMatchingIndex(int index, List<FreqModel> list) {
        int count = 0;

        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            FreqModel freqModel = (FreqModel) iterator.next();
            for (int i = index - 1; i <= (index + 1); i++) {
                if (i - freqModel.index == 0) {
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    /**
     * Averages the spectra bin by bin: the sum across arrays is divided by the number of arrays
     * and again by the first array's length. Example: two length-4 arrays whose bin holds 8 and 4
     * give 12/2/4 = 1.5. The second division scales every bin alike, so it does not change which
     * bins are strongest. Null or empty input gives an empty list.
     */
    public List<Double> getAverageFFTData(List<Double[]> inputlist) {
        List<Double> avgList = new ArrayList<Double>();

        if (inputlist != null && inputlist.size() > 0) {
            int size = inputlist.get(0).length;
            Log.i(TAG, "getAverageFFTData doublearray size=" + size);
            // If any step throws, for instance on a null entry, the catch returns whatever was
            // averaged so far; a throw during summing leaves the list empty.
            try {
                Double[] sum = new Double[size];
                for (int index = 0; index < size; index++) {
                    sum[index] = 0.0;
                }

                for (Double[] freqList : inputlist) {
                    for (int index = 0; index < freqList.length; index++) {
                        sum[index] += freqList[index];
                    }
                }

                for (int index = 0; index < size; index++) {
                    Double value = sum[index] != null ? sum[index] : 0;
                    avgList.add(((inputlist != null && inputlist.size() > 0) ? value / inputlist.size() : 0) / inputlist.get(0).length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return avgList;
    }

    /**
     * Puts everything measured into one inner bundle and sends it: a tone-match score and an
     * average level per channel and path, the averaged spectra, the raw amplitude and per-buffer
     * dB lists, the downsampled tone and the tone array.
     */
    private void buildRecordResult() {
        Log.i(TAG,
                "L_receiver size="
                        + mReceiverAmpDataL.size()
                        + " / L_speaker size="
                        + mSpeakerAmpDataL.size());

        Log.i(TAG,
                "R_receiver size="
                        + mReceiverAmpDataR.size()
                        + " / R_speaker size="
                        + mSpeakerAmpDataR.size());

        Log.i(TAG,
                "LReceiverFFTData size="
                        + mReceiverFFTDataL.size()
                        + " / RReceiverFFTData size="
                        + mReceiverFFTDataR.size());

        Log.i(TAG,
                "LSpeakerFFTData size="
                        + mSpeakerFFTDataL.size()
                        + " / RSpeakerFFTData size="
                        + mSpeakerFFTDataR.size());

        // Each averaged spectrum serves twice, once for its score and once as sent data, so it is
        // computed once here.
        List<Double> avgLReceiverFreqList = getAverageFFTData(getLReceiverFFTData());
        List<Double> avgRReceiverFreqList = getAverageFFTData(getRReceiverFFTData());
        List<Double> avgLSpeakerFreqList = getAverageFFTData(getLSpeakerFFTData());
        List<Double> avgRSpeakerFreqList = getAverageFFTData(getRSpeakerFFTData());

        GDNotiBundle bundle = new GDNotiBundle("SOUND_FREQ_CHECK_DATA");
        GDBundle innerBundle = new GDBundle("SOUND_FREQ_BUNDLE");
        // IS_MIC_MONO is false after doReady, which sets STEREO.
        innerBundle.putBoolean("IS_MIC_MONO", mMicType != TestMICType.STEREO);
        innerBundle.putDouble("L_RCV_FREQ", getPossesProperFreq(avgLReceiverFreqList));
        innerBundle.putDouble("R_RCV_FREQ", getPossesProperFreq(avgRReceiverFreqList));
        innerBundle.putDouble("L_SPK_FREQ", getPossesProperFreq(avgLSpeakerFreqList));
        innerBundle.putDouble("R_SPK_FREQ", getPossesProperFreq(avgRSpeakerFreqList));
        innerBundle.putDoubleArray("L_RECEIVER", getLReceiverData());
        innerBundle.putDoubleArray("R_RECEIVER", getRReceiverData());
        innerBundle.putDoubleArray("L_SPEAKER", getLSpeakerData());
        innerBundle.putDoubleArray("R_SPEARKER", getRSpeakerData());

        innerBundle.putDoubleArray("L_RECEIVER_FFT", avgLReceiverFreqList);
        innerBundle.putDoubleArray("R_RECEIVER_FFT", avgRReceiverFreqList);
        innerBundle.putDoubleArray("L_SPEAKER_FFT", avgLSpeakerFreqList);
        innerBundle.putDoubleArray("R_SPEAKER_FFT", avgRSpeakerFreqList);

        innerBundle.putDoubleArray("L_RECEIVER_DB", getLReceiverDBData());
        innerBundle.putDoubleArray("R_RECEIVER_DB", getRReceiverDBData());
        innerBundle.putDoubleArray("L_SPEAKER_DB", getLSpeakerDBData());
        innerBundle.putDoubleArray("R_SPEAKER_DB", getRSpeakerDBData());

        innerBundle.putDoubleArray("ORIGINAL", getOriginalSampleData());
        // Levels go through getAverageDBData, so they are on the same +100 scale that
        // isPassCondition uses; empty receiver lists report 100.
        innerBundle.putDouble("L_RCV_DB", getAverageDBData(getLReceiverDBData()));
        innerBundle.putDouble("R_RCV_DB", getAverageDBData(getRReceiverDBData()));
        innerBundle.putDouble("L_SPK_DB", getAverageDBData(getLSpeakerDBData()));
        innerBundle.putDouble("R_SPK_DB", getAverageDBData(getRSpeakerDBData()));
        innerBundle.putIntArray("TONE_ARRAY", mToneArray);

        bundle.putBundle("SOUND_FREQ_DATA", innerBundle);
        bundle.putBoolean("HAS_RCV", mHasReceiver);
        sendDiagMessage(bundle);
    }

    /**
     * Releases the current recorder, then returns the audio mode to normal, turns the speakerphone
     * off and restores the saved volumes. It is called by BUILD_RESULT before the data is sent,
     * and by doInBackground when a result was already set.
     */
    public void EndTest() {
        if (mRecordAudio != null) {
            mRecordAudio.releaseAudio();
            mRecordAudio = null;
        }

        try {
            Thread.sleep(100);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mMusicCurrentVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mCallCurrentVolume, 0);
        }
    }

    /**
     * Returns the smallest power of two from 1 to 16384 at or above the platform minimum. Example:
     * a minimum of 3840 gives 4096. A minimum above 16384 still gives 16384, and a negative error
     * code gives 1.
     */
    private int getEnableBufferSize() {
        int size = 256;
        int needLength = AudioRecord.getMinBufferSize(mFrequency,
                mChannelConfiguration, AUDIO_ENCODING);

        // smallest power of two that is not below the minimum buffer size
        for (int i = 0; i < 15; i++) {
            size = (int) Math.pow(2.0, i);
            if (size >= needLength) {
                break;
            }
        }

        return size;
    }

    /**
     * Prepares one test run: fresh data lists, stereo 48000 Hz settings, saved and maxed volumes,
     * the buffer size and the step handler, and then it posts the first step. The buffer size has
     * to be computed after mFrequency and mChannelConfiguration are set, since getMinBufferSize
     * depends on them.
     */
    private void doReady() {
        mCallQualityTestResultMap = new HashMap<ResultType, String>();
        mContext = getApplicationContext();

        mReceiverAmpDataL = new ArrayList<Double>();
        mReceiverAmpDataR = new ArrayList<Double>();

        mSpeakerAmpDataL = new ArrayList<Double>();
        mSpeakerAmpDataR = new ArrayList<Double>();

        mReceiverDBDataL = new ArrayList<Double>();
        mReceiverDBDataR = new ArrayList<Double>();

        mSpeakerDBDataL = new ArrayList<Double>();
        mSpeakerDBDataR = new ArrayList<Double>();

        mReceiverFFTDataL = new ArrayList<Double[]>();
        mReceiverFFTDataR = new ArrayList<Double[]>();

        mSpeakerFFTDataL = new ArrayList<Double[]>();
        mSpeakerFFTDataR = new ArrayList<Double[]>();

        mDbListL = new ArrayList<Double>();
        mDbListR = new ArrayList<Double>();

        mMicType = TestMICType.STEREO;

        mFrequency = (mMicType == TestMICType.STEREO) ? FREQUENCY_48000
                : FREQUENCY_8000;
        mChannelConfiguration = (mMicType == TestMICType.STEREO) ? CHANNELCONFIGURATION_STEREO
                : CHANNELCONFIGURATION_MONO;

        // Volumes are read before they are raised, so EndTest can put them back.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCallCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        mBufferSize = getEnableBufferSize();

        Log.i(TAG, "TestInfo BufferSize=" + mBufferSize + " MICType=" + mMicType + " Frequency=" + mFrequency);

        // Messages carry a MessageType ordinal in what, and the handler looks it up with values(),
        // so the enum order is the message code.
        mRecordHandler = new Handler(mContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (MessageType.values()[msg.what]) {
                    case RECORDING1:
                        Log.i(TAG, "RECORDING1 starting...");
                        // The RecordAudio constructor, with its sleeps and polling waits, runs
                        // here on the main looper thread; execute then starts doInBackground on a
                        // worker.
                        mRecordAudio = (RecordAudio) new RecordAudio(mMicType, RecordAudio.RECORDING1).execute();
                        break;

                    case RECORDING2:
                        Log.i(TAG, "RECORDING2 starting...");
                        // The previous task's recorder, which that task has already stopped, is
                        // released before a new one is made.
                        if (mRecordAudio != null) {
                            mRecordAudio.releaseAudio();
                        }
                        mRecordAudio = (RecordAudio) new RecordAudio(mMicType, RecordAudio.RECORDING2).execute();
                        break;

                    case BUILD_RESULT:
                        // Audio is restored before the data is sent and scored; a level below
                        // threshold yields CHECK, not FAIL, and the activity finishes either way.
                        EndTest();
                        buildRecordResult();

                        if (isPassCondition()) {
                            setGdResult(Defines.ResultType.PASS);
                        } else {
                            setGdResult(Defines.ResultType.CHECK);
                        }
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };

        // With a receiver, the receiver pass runs and then the speaker pass; without one only the
        // speaker pass runs, and the receiver lists stay empty.
        if (mHasReceiver) {
            mRecordHandler.sendEmptyMessage(MessageType.RECORDING1.ordinal());
        } else {
            mRecordHandler.sendEmptyMessage(MessageType.RECORDING2.ordinal());
        }
    }

    /**
     * Ordinals serve as message codes both when sending and in handleMessage.
     */
    public enum MessageType {
        RECORDING1, RECORDING2, BUILD_RESULT
    }

    /**
     * Returns false when the left receiver level is below 30 or either speaker channel is below
     * 40, all on the +100 scale. In that case the fail flags are also sent to the host. Without a
     * receiver the receiver lists stay empty and average 100, so only the speaker decides.
     */
    private boolean isPassCondition() {
        Double lReceiverDb = getAverageDBData(getLReceiverDBData());
        Double rReceiverDb = getAverageDBData(getRReceiverDBData());
        Double lSpeakerDb = getAverageDBData(getLSpeakerDBData());
        Double rSpeakerDb = getAverageDBData(getRSpeakerDBData());

        // The spectrum scores here are only logged; the decision below uses the dB averages alone.
        Double lReceiverFFT = getPossesProperFreq(getAverageFFTData(getLReceiverFFTData()));
        Double rReceiverFFT = getPossesProperFreq(getAverageFFTData(getRReceiverFFTData()));
        Double lSpeakerFFT = getPossesProperFreq(getAverageFFTData(getLSpeakerFFTData()));
        Double rSpeakerFFT = getPossesProperFreq(getAverageFFTData(getRSpeakerFFTData()));

        Log.i(TAG, "lReceiverDb:" + lReceiverDb + ",rReceiverDb:" + rReceiverDb + ",lSpeakerDb:" + lSpeakerDb + ",rSpeakerDb:" + rSpeakerDb
                + ",lReceiverFFT:" + lReceiverFFT + ",rReceiverFFT:" + rReceiverFFT + ",lSpeakerFFT:" + lSpeakerFFT + ",rSpeakerFFT:" + rSpeakerFFT);

        int isSpeakerLhalfFailed = lSpeakerDb < 40.0 ? 1 : 0;
        int isSpeakerRhalfFailed = rSpeakerDb < 40.0 ? 1 : 0;
        int isReceiverFailed = lReceiverDb < 30.0 ? 1 : 0;


        boolean isAnyFailed = (isReceiverFailed != 0 || isSpeakerLhalfFailed != 0 || isSpeakerRhalfFailed != 0);

        if (isAnyFailed) {
        	// Both speaker channels low marks the speaker; only the left low marks the 2nd mic,
        	// and only the right low marks the 1st mic. Example: left speaker 35, right 55 and
        	// left receiver 25 set only the 2nd mic flag, because the receiver flag is skipped
        	// once the 2nd mic is flagged.
        	if (isSpeakerLhalfFailed == 1 && isSpeakerRhalfFailed == 1) {
            mIsSpeakerFail = true;
        	}

	        if (isSpeakerLhalfFailed == 1 && isSpeakerRhalfFailed == 0) {
	            mIs2ndMicFail = true;
	        }

	        if (isSpeakerLhalfFailed == 0 && isSpeakerRhalfFailed == 1) {
	            mIs1stMicFail = true;
	        }

	        if(mIs2ndMicFail == false && isReceiverFailed == 1)
	            mIsReceiverFail = true;

            // This message is sent only on failure; a pass sends none.
            GDNotiBundle failbundle = new GDNotiBundle("SOUND_FAIL_ITEM");
            failbundle.putBoolean("IS_2ND_MIC_FAIL", mIs2ndMicFail);
            failbundle.putBoolean("IS_1ST_MIC_FAIL", mIs1stMicFail);
            failbundle.putBoolean("IS_RECEIVER_FAIL", mIsReceiverFail);
            failbundle.putBoolean("IS_SPEAKER_FAIL", mIsSpeakerFail);
            sendDiagMessage(failbundle);
            Log.i(TAG, "result.false");
            return false;
        } else {
            Log.i(TAG, "result.true");
            return true;
        }
    }

    /**
     * Picks the tone as floor(index/length*8). Example: index 57600 of 115200 gives 0.5*8 = 4, so
     * 784 Hz. Since index stays below length, the position is 0 to 7.
     */
    private double getTone(int index, int length) {
        int getIndex = 0;
        double result = 0.0;
        // the tone steps through mToneArray over the length of the sample buffer
		result = (double) index / (double) length;
        try {
            getIndex = (int) (result * mToneArray.length);
            result = mToneArray[getIndex];
        } catch (Exception e) {
            result = mToneArray[0];
        }
        return result;
    }

    private AudioTrack generateTone(int msec, int type) {
        // The sample count is rate*2*seconds with the low bit cleared, so the loop's i+1 stays in
        // range. Example: 48000*2*1.2 = 115200 values. The track is mono at the same rate, so it
        // plays for 2.4 s, about 0.3 s per tone.
        int sampleCount = (int)((mFrequency * 2 * (msec / 1000.0)) ) & ~1;
       if ( mOriginalSamples == null ) {
           mOriginalSamples = new short[sampleCount];
           // The phase is computed for each even i and the value stored at i and i+1, giving a
           // sine held over pairs of samples.
           for (int i=0; i < sampleCount; i+=2) {
                double twoPiFi = 2 * Math.PI * getTone(i, sampleCount);
                double ang = i * (twoPiFi/mFrequency);
                short curSample = (short)(Math.sin(ang) * Short.MAX_VALUE);

                    mOriginalSamples[i] = curSample;
                    mOriginalSamples[i+1] = curSample;
            }
        }
        // MODE_STATIC needs the whole size in bytes up front, two per 16-bit sample, and the full
        // array is written before play.
        AudioTrack audioTrack = new AudioTrack( type,
                                                mFrequency,
                                                AudioFormat.CHANNEL_OUT_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT, 
                                                sampleCount * (Short.SIZE/8), 
                                                AudioTrack.MODE_STATIC );
        audioTrack.write(mOriginalSamples, 0, sampleCount);

        Log.i(TAG, "audioTrack size=" + mOriginalSamples.length);
        return audioTrack;
    }

    /**
     * mIsPlaying is cleared first so the recording loop stops measuring at once; release runs in
     * finally even if pause or flush throws.
     */
    private void stopMedia() {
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

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startMedia() {
        Log.i(TAG, "startMedia");

        if (mAudioTrack != null) {
            // The marker is set at the tone's length in frames, so the listener fires once the
            // static buffer has finished playing.
            mAudioTrack.setNotificationMarkerPosition(mOriginalSamples.length);
            mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }

                @Override
                public void onMarkerReached(AudioTrack track) {
                    Log.i(TAG, "marker reached");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // end playback
                    stopMedia();
                }
            });
            // mIsPlaying is set only after play, so reads made before that are discarded.
            mAudioTrack.play();
            mIsPlaying = true;
        }
    }

    /**
     * Records one pass, receiver or speaker by mCallType. The constructor routes audio and builds
     * the tone track, FFTs and AudioRecord; doInBackground records while the tone plays and
     * publishes each buffer; onProgressUpdate files it on the UI thread into that pass's lists.
     */
    public class RecordAudio extends AsyncTask<Void, double[], Void> {

        AudioRecord mRecorder;

        /**
         * Shadows the outer mMicType and holds the value passed at construction.
         */
        private TestMICType mMicType;
        private int mCallType;
        /**
         * Cleared after five seconds by the startTimeout thread, which ends the read loop.
         */
        boolean mIsRecording;

        public static final int RECORDING1 = 0x01;
        public static final int RECORDING2 = 0x02;

        /**
         * Counts published buffers; those past 200 are dropped.
         */
        public int mBufferCount;

        /**
         * Set by the periodic notification once the recorder is initialized; doInBackground calls
         * startRecording only while it is false.
         */
        boolean mIsRecorderStart;

        public RecordAudio(TestMICType type, int callType) {
            mBufferCount = 0;
            mIsRecording = true;
            mMicType = type;
            mCallType = callType;
            // Routing comes before the track is built, since routePath returns the stream type
            // that the track uses.
            if (callType == RECORDING1) {
                Log.i(TAG, "set Recording1");
                makeMediaTone(routePath(AUDIO_PATH_RCV));
            } else if (callType == RECORDING2) {
                Log.i(TAG, "set Recording2");
                makeMediaTone(routePath(AUDIO_PATH_SPK));
            }

            // Stereo needs one FFT per channel, each over half the buffer.
            if (mMicType == TestMICType.STEREO) {
                mFFT_L = new FFT(mBufferSize / 2, mFrequency);
                mFFT_R = new FFT(mBufferSize / 2, mFrequency);
            } else if (mMicType == TestMICType.MONO) {
                mFFT_L = new FFT(mBufferSize, mFrequency);
            }

            mBufferCount = 0;
            mIsRecorderStart = false;

            mRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER, mFrequency,
                    mChannelConfiguration, AUDIO_ENCODING, mBufferSize);

            // Polls every 300 ms and gives up after the eleventh check, so this waits 0.3 to 3.3
            // s; the code carries on whether or not the recorder initialized.
            int waitSec = 0;
            while (true) {

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    break;
                }
                if (waitSec >= 10) {
                    break;
                }
                waitSec++;
            }
            try {
                // Notification positions are in frames: a periodic callback every mBufferSize-1
                // frames and a marker at mBufferSize.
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

        /**
         * The receiver path sets normal mode with SCO and speakerphone off and returns
         * STREAM_VOICE_CALL. Any other path returns STREAM_MUSIC, turning the speakerphone on for
         * SPK. Routing is skipped while mAudioManager is null, and a 10 ms pause follows.
         */
        private int routePath(int path) {
            int streamType = AudioManager.STREAM_VOICE_CALL;

            if (path == AUDIO_PATH_RCV) {
                if (mAudioManager != null) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setSpeakerphoneOn(false);
                }

            } else {
                if (path == AUDIO_PATH_SPK && mAudioManager != null) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                }
                streamType = AudioManager.STREAM_MUSIC;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return streamType;
        }

        /**
         * Builds the 1200 ms tone on the given stream, then polls every 10 ms until the track
         * reports STATE_INITIALIZED; the wait has no time limit.
         */
        private void makeMediaTone(int type) {
            try {
                mAudioTrack = generateTone(1200, type);

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            while (true) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "audiotrack initialized");
        }

        public void releaseAudio() {
            try {
                if (mRecorder != null) {
                    mRecorder.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The sample buffer is cloned because doInBackground refills the same array on its next
         * read, while the published values are handled later on the UI thread. Two arrays mark a
         * mono buffer for onProgressUpdate.
         */
        private void handleMonoBuffer(double[] buffer) {
            mFFT_L.forward(buffer);
            double[] spectrum = mFFT_L.getSpectrum();
            publishProgress(buffer.clone(), spectrum);
        }

        /**
         * Four arrays, left, right and their two spectra, mark a stereo buffer.
         */
        private void handleStereoBuffer(double[] lbuffer, double[] rbuffer) {
            mFFT_L.forward(lbuffer);
            double[] lspectrum = mFFT_L.getSpectrum();
            mFFT_R.forward(rbuffer);
            double[] rspectrum = mFFT_R.getSpectrum();
            publishProgress(lbuffer.clone(), rbuffer.clone(), lspectrum, rspectrum);
        }

        /**
         * A separate thread clears mIsRecording after 5 s, so each pass records for about that
         * long; with the 2.4 s tone, reads after the tone ends are discarded.
         */
        private void startTimeout() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "RecordAudio isRecording waiting for set false");
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    mIsRecording = false;
                    Log.i(TAG, "RecordAudio isRecording set false");
                }
            }).start();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.i(TAG, "RecordAudio doInBackground...");

                short[] buffer = new short[mBufferSize];
                Log.i(TAG, "doInBackground mBufferSize=" + mBufferSize);
                double[] lbuffer = null;
                double[] rbuffer = null;

                if (mMicType == TestMICType.STEREO) {
                    lbuffer = new double[mBufferSize / 2];
                    rbuffer = new double[mBufferSize / 2];
                } else if (mMicType == TestMICType.MONO) {
                    lbuffer = new double[mBufferSize];
                }

                // Starts the recorder only when it is initialized and the periodic callback has
                // not already marked it started.
                if (!mIsRecorderStart && mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.startRecording();
                }

                startMedia();

                mIsRecording = true;
                Log.i(TAG, "RecordAudio isRecording set true");

                startTimeout();

                // The loop also ends once isResultSet reports true.
                while (mIsRecording) {
                    if (isResultSet()) {
                        Log.i(TAG, "RecordAudio result was set.");
                        break;
                    }

                    // The read runs even when the tone is not playing, so the recorder keeps being
                    // drained; those samples are then skipped.
                    int bufferReadResult = mRecorder.read(buffer, 0, mBufferSize);

                    if (!mIsPlaying) {
                        try {
                            Thread.sleep(1);
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    // Stereo data is interleaved left, right, so even positions go to the left
                    // array and odd ones to the right. Example: 4096 samples give 2048 per
                    // channel.
                    if (mMicType == TestMICType.STEREO) {
                        for (int index = 0; index < lbuffer.length; index++) {
                            if (index < bufferReadResult) {
                                lbuffer[index] = buffer[2 * index];
                                rbuffer[index] = buffer[2 * index + 1];
                            }
                        }
                        handleStereoBuffer(lbuffer, rbuffer);
                    } else if (mMicType == TestMICType.MONO) {
                        for (int index = 0; index < lbuffer.length; index++) {
                            if (index < bufferReadResult) {
                                lbuffer[index] = buffer[index];
                            }
                        }
                        handleMonoBuffer(lbuffer);
                    }
                }

                Log.i(TAG, "audioRecord stop");
                try {
                    if (mRecorder != null)
                        mRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When a result was already set the test is torn down here; otherwise the next
                // step is posted.
                if (isResultSet()) {
                    EndTest();
                } else {
                    handleNextStep();
                }

            } catch (Exception ignored) {
                ignored.printStackTrace();
                Log.e(TAG, "exception recordAudio");
            }

            mIsRecorderStart = false;

            return null;
        }

        /**
         * RECORDING1 leads to RECORDING2 and RECORDING2 leads to BUILD_RESULT; the messages go to
         * the main-looper handler, so the next step starts on the main thread.
         */
        private void handleNextStep() {
            if (mCallType == RECORDING1) {
                if (mRecordHandler != null) {
                    Log.i(TAG, "RECORDING2 sent");
                    mRecordHandler.sendEmptyMessage(MessageType.RECORDING2.ordinal());
                }
            } else if (mCallType == RECORDING2) {
                if (mRecordHandler != null) {
                    Log.i(TAG, "BUILD_RESULT sent");
                    mRecordHandler.sendEmptyMessage(MessageType.BUILD_RESULT.ordinal());
                }
            }
        }

        /**
         * Appends one buffer's data to the given lists: every 32nd sample, one level and one
         * spectrum array. Only the first half of the samples feeds the level, and only that many
         * spectrum bins are kept. Example: 2048 samples give 64 amplitudes, a level from 1024
         * samples and 1024 bins.
         */
        private void progressOneBuffer(double[] samples, double[] spectrum, List<Double> ampList, List<Double> dbList,
                                       List<Double[]> fftList) {
            Log.i(TAG, "real length=" + samples.length + " fft length=" + spectrum.length + " bufferCount= " + mBufferCount);

            for (int index = 0; index < samples.length; index += 32) {
                ampList.add(samples[index]);
            }

            int positionInc = (samples.length / 2);
            double doubleSquare = 0;

            for (int index = 0; index < positionInc; index++) {
                doubleSquare += Math.pow(samples[index] / 32768.0, 2.0);
            }

            double value = 0;
            // Silence gives -90 in place of the log of zero. Otherwise the RMS is scaled to 32768,
            // converted to dB and raised by 3, so a full-scale sine, with RMS about 0.707, reads
            // about 0, and a constant 16384 reads about -3.0.
            if (doubleSquare == 0) {
                value = -90.0;
            } else {
                value = 20.0 * Math.log10(Math.sqrt(doubleSquare / (double) positionInc)) + 3;
            }
            dbList.add(value);

            // Entries past the spectrum's length stay null.
            Double[] freqData = new Double[positionInc];
            for (int index = 0; index < positionInc; index++) {
                if (index < spectrum.length) {
                    try {
                        freqData[index] = spectrum[index];
                    } catch (Exception e) {
                    }
                }
            }
            fftList.add(freqData);
        }

        /**
         * RECORDING1 fills the receiver lists and RECORDING2 the speaker lists.
         */
        private void progressStereoBuffer(double[] left, double[] right, double[] spectrumL, double[] spectrumR) {
            if (mCallType == RECORDING1) {
                progressOneBuffer(left, spectrumL, mReceiverAmpDataL, mReceiverDBDataL, mReceiverFFTDataL);
                progressOneBuffer(right, spectrumR, mReceiverAmpDataR, mReceiverDBDataR, mReceiverFFTDataR);
            } else if (mCallType == RECORDING2) {
                progressOneBuffer(left, spectrumL, mSpeakerAmpDataL, mSpeakerDBDataL, mSpeakerFFTDataL);
                progressOneBuffer(right, spectrumR, mSpeakerAmpDataR, mSpeakerDBDataR, mSpeakerFFTDataR);
            }
        }

        /**
         * Mono data fills only the left lists; the right lists stay empty.
         */
        private void progressMonoBuffer(double[] real, double[] spectrum) {
            if (mCallType == RECORDING1) {
                progressOneBuffer(real, spectrum, mReceiverAmpDataL, mReceiverDBDataL, mReceiverFFTDataL);
            } else if (mCallType == RECORDING2) {
                progressOneBuffer(real, spectrum, mSpeakerAmpDataL, mSpeakerDBDataL, mSpeakerFFTDataL);
            }
        }

        /**
         * Runs on the UI thread for each published buffer. The counter rises before the check, so
         * buffers 1 to 200 are kept. Example: at 2048 frames per read and 48000 Hz each buffer
         * lasts about 43 ms, so a 2.4 s tone yields about 56.
         */
        @Override
        protected void onProgressUpdate(double[]... values) {
            mBufferCount++;
            if (mBufferCount > 200) {
                Log.i(TAG, "ignored the progress update : exceeded buffer count");
                return;
            }
            if (values != null) {
                if (values.length == 2) {
                    progressMonoBuffer(values[0], values[1]);
                } else if (values.length == 4) {
                    progressStereoBuffer(values[0], values[1], values[2], values[3]);
                }
            }
        }
    }

    /**
     * Static hook that returns false for any input.
     */
    public static boolean onIsNotTestDisable(Context context,
                                             DeviceInfoManager deviceInfoManager, GDBundle callfrominterface) {
        return false;
    }

    /**
     * Pairs a spectrum bin position with its magnitude, so the bins can be sorted while their
     * positions are kept.
     */
    public class FreqModel implements Comparable<FreqModel> {
        int index;
        double value;

        public FreqModel(int index, double value) {
            super();
            this.index = index;
            this.value = value;
        }

        // sorts by value in descending order
        @Override
        public int compareTo(FreqModel another) {
            double outModels2 = another.value;
            int outModels2Index = another.index;
            double inputListOneConfidence = this.value;

            // Equal values return 0; Arrays.sort on objects is stable, so ties keep the lower
            // position first.
            if (outModels2 > inputListOneConfidence) {
                return 1;
            } else if (outModels2 < inputListOneConfidence) {
                return -1;
            } else {
                return 0;
            }
        }

    }

}
