/*
 * Runs a manual speaker and second-microphone check: the second microphone's sound is routed to
 * the speaker while the user listens, then taps a pass, fail, speaker-fail, microphone-fail or
 * skip button, which records the result and finishes the screen. onCreate first decides between
 * not applicable, not supported and running. Models matching the JDM check, or whose names contain
 * A107 or A207, start an in-app loopback thread at once; other models wait for onResume, which
 * asks the audio service for a mic2-to-speaker factory loopback. A phone listener ends the test as
 * NA when a call rings or goes off-hook, and onPause and onDestroy stop the loopback, the recorder
 * and the listener. A recording path writes raw 16-bit samples to a timestamped file and drives a
 * rotating gauge from their RMS level.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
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
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// CHECKSTYLE:OFF

@DiagnosticsUnitAnno(DiagCode = "AH0", DiagOrder = 30310, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_Speaker_2nd_Mic extends MobileDoctorBaseActivity {
    private AudioManager mAudioManager;
    int progressValue;
    private MediaPlayer mAudio = null;
    boolean keyPressed = false;
    boolean isMenu = false;
    private ImageButton mPlayPause;
    private SeekBar mSeekbarVolume;

    /**
     * Sent as the FAIL_PART extra by setGdResult; stays "NONE" unless the speaker-fail or
     * microphone-fail button sets it just before the result is set.
     */
    private String mFailPart = "NONE";

    private static final String TAG = "Speaker_2nd_Mic";

    /**
     * Sample rate in Hz for the recorder built by initRecorder; the speaker loopback uses its own
     * 48000 Hz.
     */
    public static final int SAMPLE_RATE = 16000;

    private AudioRecord mRecorder;
    private short[] mBuffer;

    private File mRecordingFile;
    /**
     * Shared between the UI thread, which sets it in startRecord and clears it in stopRecord, and
     * the writer thread from startBufferedWrite, which loops while it stays true.
     */
    private boolean mIsRecording = false;

    private boolean isWifiTablet() {
        return DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet;
    }

    /**
     * Returns true for model names containing T540, T733, T830 or P610 without consulting the
     * feature table; otherwise true only when the floating feature reports more than one
     * microphone.
     */
    private boolean is2MicTable() {
        boolean is2MicTable = false;

        if (Build.MODEL.contains("T540") || Build.MODEL.contains("T733")
                || Build.MODEL.contains("T830") || Build.MODEL.contains("P610"))
            is2MicTable = true;
        else {
            int mMicCount = getMicCount();
            Log.i(TAG, "mMicCount=" + mMicCount);
            is2MicTable = mMicCount > 1;
        }

        return is2MicTable;
    }

    /**
     * Returns 0 when the feature class is absent or the lookup throws, so such devices count as
     * single-microphone in is2MicTable. NoClassDefFoundError is an Error rather than an Exception,
     * hence its own catch clause.
     */
    private static int getMicCount() {
        int mic_count = 0;

        try {
            mic_count = SemFloatingFeature.getInstance().getInt("SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        }

        return mic_count;
    }

    /**
     * A ringing or off-hook call ends the test as NA and finishes the screen; returning to idle
     * only logs.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    doNA();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    doNA();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;
            }
        }
    };

    /**
     * Returns true for JDM-check models (or A107/A207) when sys.submic.support is not "1" and the
     * model is not in the listed exceptions; otherwise when a non-A32 model has no sub-microphone,
     * or on a Wi-Fi-only tablet other than T540. An A107 or A207 model never yields true, because
     * those names are also in the exception list.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle gdBundle) {
        boolean disable = false;
        if (Common.isJDMmodel() || Build.MODEL.contains("A107") || Build.MODEL.contains("A207")) {
            String submic = GdSystemProperties.get("sys.submic.support");
            Log.i(TAG, "[JDM] sys.submic.support : " + submic);
            if (!"1".equals(submic) && !Build.MODEL.contains("M115F") && !Build.MODEL.contains("A115")
                    && !Build.MODEL.contains("S115DL") && !Build.MODEL.contains("A015V")
                    && !Build.MODEL.contains("A015T") && !Build.MODEL.contains("S111DL")
                    && !Build.MODEL.contains("A015A") && !Build.MODEL.contains("A015U") && !Build.MODEL.contains("A107") && !Build.MODEL.contains("A207"))
                disable = true;
        } else {
            if ((!DeviceInfoManager.mSubMic && !Build.MODEL.contains("A32")) || (DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet && !Build.MODEL.contains("T540")))
                disable = true;
        }

        return disable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class may already have handled this launch; nothing else is set up then.
        if (handleOnCreate())
            return;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Excepted diag codes end as NA before the phone listener is registered.
        if (isExceptedTest(getDiagCode())) {
            doNA();
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered before the support checks so a call during the test ends it; onDestroy
        // unregisters it, including after the NS finish below.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Inverse of the JDM test in onIsNotTestDisable; a match runs the test at once with the
        // in-app speaker loop instead of waiting for onResume.
        if (Common.isJDMmodel() || Build.MODEL.contains("A107") || Build.MODEL.contains("A207")) {
            String submic = GdSystemProperties.get("sys.submic.support");
            Log.i(TAG, "[JDM] sys.submic.support : " + submic);
            if ("1".equals(submic) || Build.MODEL.contains("M115F") || Build.MODEL.contains("A115")
                    || Build.MODEL.contains("S115DL") || Build.MODEL.contains("A015V")
                    || Build.MODEL.contains("A015T") || Build.MODEL.contains("S111DL")
                    || Build.MODEL.contains("A015A") || Build.MODEL.contains("A015U") || Build.MODEL.contains("A107") || Build.MODEL.contains("A207")) {
                doTest(true);
            } else {
                sendNA();
            }
        } else {
            // Unlike onIsNotTestDisable, the Wi-Fi tablet case uses is2MicTable, so two-microphone
            // tablets still run; models with no speaker are also reported NS.
            if ((!DeviceInfoManager.mSubMic && !Build.MODEL.contains("A32")) || (DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet && !is2MicTable())
                    || Common.isNoSpeakerModel()) {
                Log.i(TAG, "Not Support 2nd_mic - N/S");
                Log.i(TAG, String.format(
                        "2nd_mic " + "SubMic=%b mWifiOnly=%b " + "mTable=%b mEarpieceReceiver=%b",
                        DeviceInfoManager.mSubMic, DeviceInfoManager.mWifiOnly, DeviceInfoManager.mTablet, DeviceInfoManager.mEarpieceReceiver));
                setGdResult(ResultType.NS);

                Log.i(TAG, "[total count] ns");
                finish();
            } else {
                // Defers the test to onResume and enables the cleanup in onPause, which returns
                // early while this flag is false.
                mStartOnResume = true;
            }
        }
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * isSpk true starts the in-app record-to-play loop; false goes through startSReceiverTest,
     * which configures the audio service loopback. Angle and level are reset so the gauge needle
     * starts at rest.
     */
    private void doTest(boolean isSpk) {
        setContentView(R.layout.sound_play);

        setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_SPK_2ND_MIC),
                getResources().getString(R.string.IDS_SOUND_SUB_SPK_2ND_MIC_GUIDE));

        setResultPopupStyle(ResultPopupStyle.CUSTOM, R.layout.result_popup_retry_ah0);

        compassImage = (ImageView) findViewById(R.id.imageView4);
        gagueImage = (ImageView) findViewById(R.id.imageView3);
        mic2Image = (ImageView) findViewById(R.id.imageView2);

        matrixObj = new Matrix();
        angle_value = 0;
        sqrtAmp_value = 0;

        anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);
        mic2Image.setAnimation(anim);

        if (isSpk) startSpeakerLoop();
        else startSReceiverTest();
    }

    /**
     * Used when the JDM-check branch finds no second-microphone support.
     */
    private void sendNA() {
        Log.i(TAG, "Not Support 2nd_mic - N/A");
        setGdResult(ResultType.NA);

        Log.i(TAG, "[total count] na");
        finish();
    }

    @Override
    public void mOnClick(View v) {
        // Recording is stopped before any result is set, whichever button was pressed.
        stopRecord();

        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(ResultType.PASS);

                Log.i(TAG, "[total count] pass");
                finish();
                break;
            case R.id.btn_fail:
                setGdResult(ResultType.FAIL);

                Log.i(TAG, "[total count] fail");
                finish();
                break;
            case R.id.btn_spk_fail:
                // mFailPart must be set before setGdResult, which copies it into the FAIL_PART
                // extra.
                mFailPart = "SPK";
                setGdResult(ResultType.FAIL);
                finish();
                break;
            case R.id.btn_mic_fail:
                mFailPart = "MIC";
                setGdResult(ResultType.FAIL);
                finish();
                break;
            case R.id.btn_skip:
                setGdResult(ResultType.USKIP);

                Log.i(TAG, "[total count] Skip");
                finish();
                break;
            // Unknown buttons go to the base handler and the screen still finishes.
            default:
                super.mOnClick(v);
                finish();
                break;
        }
    }

    /**
     * Sets music volume to its maximum, then asks the audio service for factory loopback from mic2
     * to the speaker. Wi-Fi-only tablets use the realtime type and also start the in-app speaker
     * loop; other devices use the packet type only. Nothing happens if the AudioManager is null.
     */
    private void startSReceiverTest() {
        Log.i(TAG, "startSReceiverTest start");

        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            if (isWifiTablet()) {
                mAudioManager.setParameters("factory_test_loopback=on" + ";" + "factory_test_path=mic2_spk" + ";" + "factory_test_type=realtime");
                Log.i(TAG, "startSReceiverTest starting wifiTablet");
                startSpeakerLoop();
            } else {
                mAudioManager.setParameters("factory_test_loopback=on" + ";" + "factory_test_path=mic2_spk" + ";" + "factory_test_type=packet");
                Log.i(TAG, "startSReceiverTest starting packet");
            }
        }
    }

    private boolean mStartOnResume = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume())
            return;

        // Runs on every resume, so the loopback that onPause turned off is configured again when
        // the screen returns.
        if (mStartOnResume) {
            Log.i(TAG, "onResume started");
            doTest(false);
        }

    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        super.onPause();

        // Only the onResume path gets this cleanup; the path started directly from onCreate relies
        // on onDestroy to stop its speaker loop.
        if (!mStartOnResume) return;

        stopRecord();
        stopSpeakerLoop();

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mAudioManager != null) {
            // Turns off the factory loopback requested in startSReceiverTest.
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        stopRecord();

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        stopSpeakerLoop();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Unregisters the call listener added in onCreate; the null check covers a missing
        // telephony service.
        if (telephonyManager != null)
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Mean of the squared samples from the latest read, set by the writer thread.
     */
    public double amplitude_value;
    /**
     * Square root of amplitude_value, i.e. the RMS level; the UI runnable may divide it by 3
     * before mapping it to an angle.
     */
    public double sqrtAmp_value;
    /**
     * Needle angle in degrees for setRotation: 0 to 120 for levels below 5000, above 120 for
     * louder input.
     */
    public double angle_value;
    private Matrix matrixObj;
    private ImageView compassImage, gagueImage, mic2Image;
    public static Animation anim;

    /**
     * The visible needle movement comes from setRotation with angle_value in degrees.
     */
    private void rotateCompass() {
        matrixObj.postRotate(0, gagueImage.getWidth(), gagueImage.getHeight()); //setting the value of angle and center of rotation
        compassImage.setScaleType(ImageView.ScaleType.MATRIX); //required
        compassImage.setImageMatrix(matrixObj);
        compassImage.setRotation((float) angle_value);
    }

    /**
     * The short buffer gets as many elements as the minimum size, which AudioRecord reports in
     * bytes, so each read can ask for up to that many samples.
     */
    private void initRecorder() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "bufferSize: " + bufferSize);

        mBuffer = new short[bufferSize];

        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * The name is the current local time as a fourteen-digit year-to-second stamp plus the suffix,
     * in the external storage root; two calls in the same second give the same name.
     */
    private File getFile(final String suffix) {
        Time time = new Time();
        time.setToNow();
        return new File(Environment.getExternalStorageDirectory(), time.format("%Y%m%d%H%M%S") + "." + suffix);
    }

    /**
     * While mIsRecording stays true, the background thread reads a block from mRecorder, appends
     * each sample to the file as two big-endian bytes, computes the block's RMS level and posts a
     * gauge update to the UI thread. The stream is flushed and closed when the loop ends or a
     * write fails.
     */
    private void startBufferedWrite(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    while (mIsRecording) {
                        double sum = 0;
                        // r is the number of samples read; a zero or negative return skips both
                        // the writes and the level update.
                        int r = mRecorder.read(mBuffer, 0, mBuffer.length);
                        for (int i = 0; i < r; i++) {
                            if (output != null) output.writeShort(mBuffer[i]);

                            // Each short is promoted to int, so the square is at most 2^30 and
                            // fits before being added to the double sum.
                            sum += mBuffer[i] * mBuffer[i];

                        }
                        if (r > 0) {
                            // Example: samples 3 and -4 give sum 25, r 2, mean 12.5 and RMS about
                            // 3.54.
                            amplitude_value = sum / r;
                            sqrtAmp_value = (float) Math.sqrt(amplitude_value);

                        }
                        (MobileDoctor_Manual_Sound_Speaker_2nd_Mic.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Below 5000 the level maps linearly onto 0..120 degrees, e.g.
                                // 2500 gives 60. Above 5000 it is divided by 3 and added on from
                                // 120, e.g. 9000 becomes 3000 and gives 120 + 30 = 150. Exactly
                                // 5000 leaves the previous angle unchanged.
                                if (sqrtAmp_value < 5000) {
                                    angle_value = (sqrtAmp_value / 5000) * 120;
                                } else if (sqrtAmp_value > 5000) {
                                    sqrtAmp_value = sqrtAmp_value / 3;
                                    angle_value = 120 + (sqrtAmp_value / 6000) * 60;

                                }
                                rotateCompass();

                            }
                        });
                    }
                } catch (IOException e) {
                    Toast.makeText(MobileDoctor_Manual_Sound_Speaker_2nd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Speaker_2nd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                Toast.makeText(MobileDoctor_Manual_Sound_Speaker_2nd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The guard prevents a second start; the flag is set before the writer thread starts so its
     * loop does not exit at once.
     */
    private void startRecord() {
        if (!mIsRecording) {
            mIsRecording = true;
            mRecorder.startRecording();
            mRecordingFile = getFile("raw");
            startBufferedWrite(mRecordingFile);
        }
    }

    /**
     * Clearing the flag ends the writer loop after its current pass; the recorder is stopped only
     * if one exists.
     */
    private void stopRecord() {
        mIsRecording = false;
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    /**
     * Volatile because the UI thread clears it while the loop thread reads it on every pass.
     */
    private volatile boolean mIsSpeakerRecording = true;
    /**
     * Volatile so the running loop sees a replacement thread assigned from the UI thread.
     */
    private volatile Thread mSpeakerLoopThread;

    public void startSpeakerLoop() {
        mIsSpeakerRecording = true;
        mSpeakerLoopThread = new Thread(mSpeakerLoopbackRunnable);
        mSpeakerLoopThread.start();
    }

    Runnable mSpeakerLoopbackRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set by startSpeakerLoop before the thread starts, so stopSpeakerLoop
            // stops the loop whenever it is called; a newer startSpeakerLoop also ends this one.
            Log.i(TAG, "Speaker Loopback starting...");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);// -19
            int bufferSize = 1024;

            // 48000 Hz, 16-bit input from the voice-communication source; each pass moves 1024
            // bytes, i.e. 512 samples, from recorder to player.
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            AudioAttributes aa = new android.media.AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
            AudioFormat af = new AudioFormat.Builder().setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT).setSampleRate(48000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
            AudioTrack player = new AudioTrack(aa, af, bufferSize, AudioTrack.MODE_STREAM, 0);
            byte buffer[] = new byte[bufferSize]; //byte buffer = buffer sized 1024 byte

            recorder.startRecording();
            player.play();

            while (mIsSpeakerRecording && mSpeakerLoopThread == Thread.currentThread()) {

                recorder.read(buffer, 0, bufferSize);
                // A write error is only logged, so the loop keeps running until stopped or
                // replaced.
                try {
                    player.write(buffer, 0, bufferSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The recorder and player are stopped and released only here, after the loop exits, on
            // the loop thread itself.
            recorder.stop();
            player.stop();
            recorder.release();
            player.release();
        }
    };

    /**
     * Only clears the flag; the loop thread sees it on its next pass and releases the recorder and
     * player itself.
     */
    public void stopSpeakerLoop() {
        Log.i(TAG, "Speaker Loopback stopping...");
        mIsSpeakerRecording = false;
    }

    /**
     * Builds the result with group "AH" and name "Speaker", adds mFailPart as the FAIL_PART extra,
     * and hands it to setResult.
     */
    private void setGdResult(ResultType resultType) {
        GdResultTxt result = new GdResultTxt("AH", "Speaker", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", result).addExtra("FAIL_PART", mFailPart));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and delay are not used; only the result type is passed on.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle GdBundle, int delayTime) {
        setGdResult(resultType);
    }
    /**
     * Shared by the call listener and the excepted-code path: records NA and closes the screen.
     */
    private void doNA() {
        setGdResult(ResultType.NA);
        Log.i(TAG, "[total count] NA");
        finish();
    }
}
