/*
 * Runs a manual speaker check in which the audio framework loops the third microphone straight to
 * the speaker, and the user judges the sound by tapping pass, fail, mic-fail, speaker-fail or
 * skip. onCreate decides whether the test runs at all; if it does, it sets mStartOnResume, which
 * then gates the loopback switch-on in onResume, its switch-off in onPause, and the call-listener
 * teardown in onDestroy. An incoming or active call ends the unit as NA. A recording path fills a
 * raw file from a background thread and drives a gauge needle from the signal level. Every outcome
 * is reported through the private setGdResult, which attaches the FAIL_PART extra.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Manual diagnostic unit class for speaker tests.
 */
@DiagnosticsUnitAnno(DiagCode = "AH7", DiagType = DiagType.MANUAL, DiagOrder = 30290, Repair = false)
public class MobileDoctor_Manual_Sound_Speaker_3rd_Mic extends MobileDoctorBaseActivity {
    private static final String TAG = "Speaker_3rd_Mic";
    private MediaPlayer mAudio = null;
    boolean keyPressed = false;
    boolean isMenu = false;
    /**
     * Copied from getMicCount in onCreate and only logged.
     */
    int mMicCount = 0;

    /**
     * Capture rate in Hz for the mono 16-bit recording set up in initRecorder.
     */
    public static final int SAMPLE_RATE = 16000;
    private ImageView compassImage, gagueImage, mic2Image;
    private Matrix matrixObj;
    /**
     * angle_value is the needle rotation in degrees, and amplitude_value is the mean square of the
     * last read; both are written off the UI thread by the writer loop.
     */
    public double angle_value, amplitude_value;
    public double sqrtAmp_value;
    private AudioRecord mRecorder;
    private short[] mBuffer;
    /**
     * Loop condition of the writer thread; clearing it lets the thread end after its current read.
     */
    private boolean mIsRecording = false;
    private File mRecordingFile;
    public static Animation anim;
    private AudioManager mAudioManager;
    private ImageButton mPlayPause;
    private SeekBar mSeekbarVolume;
    int progressValue;
    /**
     * Sent as the FAIL_PART extra with every result; it stays "NONE" unless a mic- or speaker-fail
     * button sets it.
     */
    private String mFailPart = "NONE";

    @Override
    public void handleGdException(GDBundle iGdBundle) {
        // Any exception routed through the diagnostics bundle reports the unit as not applicable.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType iResultType, GDBundle iGdBundle, int iDatalogKey) {
        // The bundle and datalog key are ignored, so only the result type reaches the private
        // overload.
        setGdResult(iResultType);
    }

    /**
     * Returns exactly isNaCondition(), so the framework sees this unit as disabled on the same
     * devices where onCreate would end it.
     */
    public static boolean onIsNotTestDisable(Context iContext, DeviceInfoManager iDeviceInfoManager, GDBundle iGdBundle) {
        if (isNaCondition())
            return true;
        else
            return false;
    }

    /**
     * Reads the multi-mic count from the floating feature set; a missing class or any other
     * exception is logged and yields 0, which isNaCondition treats as fewer than three mics.
     */
    private static int getMicCount() {
        int tMicCount = 0;

        try{
            SemFloatingFeature featureEx = SemFloatingFeature.getInstance();
            tMicCount = featureEx.getInt("SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        }catch (NoClassDefFoundError e){
            e.printStackTrace();
            Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        }catch (Exception e){
            e.printStackTrace();
            Log.i(TAG, "Exception SEC_FLOATING_FEATURE_AUDIO_CONFIG_MULTI_MIC");
        }

        return tMicCount;
    }

    /**
     * Test is not applicable on devices with fewer than three mics, except for the listed models.
     */
    private static boolean isNaCondition() {
        // Example: with a count of 2 on a model whose name contains "SCG01", the model check
        // fails, so false is returned and the test runs; with a count of 3 or more, the model is
        // never checked.
        if(getMicCount()<3
                && (!Build.MODEL.contains("G98")
                && !Build.MODEL.contains("SC-51A")
                && !Build.MODEL.contains("SCG01")
                && !Build.MODEL.contains("SC-52A")
                && !Build.MODEL.contains("SCG02") ))
            return true;
        return false;
    }

    private void doNA() {
        setGdResult(ResultType.NA);
        Log.i(TAG,"[total count] na");
        // Closes the screen right away, so the call listener can end the unit in the middle of the
        // test.
        finish();
    }

    private void doNS() {
        setGdResult(ResultType.NS);
        Log.i(TAG,"[total count] ns");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(handleOnResume())
            return;

        Log.i(TAG, "onResume");

        // Only true after onCreate took the test branch, so NS-finished instances never turn the
        // loopback on.
        if(mStartOnResume) {
            Log.i(TAG, "onResume started");
            startSReceiverTest();
        }
    }

    private boolean mStartOnResume = false;

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Instances that never started the test have nothing to undo.
        if(!mStartOnResume)
            return;

        // Stop capture before releasing the recorder, then drop the reference so later stop and
        // release calls skip it.
        stopRecord();

        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if(mAudioManager != null) {
            // Pairs with the "factory_test_loopback=on" set in startSReceiverTest, so leaving the
            // screen silences the mic-to-speaker path.
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(handleOnCreate())
            return;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMicCount = getMicCount();
        Log.i(TAG, "mMicCount = " + mMicCount);
        // NS is reported when the unit is excluded, when the device fails the mic and model check,
        // or when the model has no speaker.
        if (isExceptedTest(getDiagCode()) || isNaCondition() || Common.isNoSpeakerModel()) {
            doNS();
        } else {
            setContentView(R.layout.sound_play);
            setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_SPK_3RD_MIC),
                    getResources().getString(R.string.IDS_SOUND_SUB_SPK_3RD_MIC_GUIDE));
            setResultPopupStyle(ResultPopupStyle.CUSTOM, R.layout.result_popup_retry_ah0);

            TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Registered only on the test branch; onDestroy unregisters it under the same
            // mStartOnResume flag.
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            compassImage = (ImageView) findViewById(R.id.imageView4);
            gagueImage = (ImageView) findViewById(R.id.imageView3);
            mic2Image = (ImageView) findViewById(R.id.imageView2);

            matrixObj = new Matrix();
            angle_value = 0;
            sqrtAmp_value = 0;

            anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);
            // The blinking animation on the mic image marks that capture is live.
            mic2Image.setAnimation(anim);

            // Set last, so the loopback starts only once the layout and views exist.
            mStartOnResume = true;
        }
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.MAIN_SUB;
    }

    private	final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    // Reports NA and finishes; onPause then turns the loopback off.
                    doNA();
                    break;

                case TelephonyManager.CALL_STATE_RINGING :
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    doNA();
                    break;
            }
        }
    };

    @Override
    public void mOnClick(View iView) {
        // Capture stops before any result is set, including for buttons handled by the base class.
        stopRecord();
        switch (iView.getId()) {
            case R.id.btn_pass:
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_mic_fail:
                // mFailPart must be set before setGdResult, because that call reads it into the
                // FAIL_PART extra.
                mFailPart = "MIC";
                setGdResult(ResultType.FAIL);
                break;

            case R.id.btn_spk_fail:
                mFailPart = "SPK";
                setGdResult(ResultType.FAIL);
                break;

            case R.id.btn_skip:
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] SKip");
                break;

            default:
                // Unknown buttons go to the base handler, but finish() below still runs for them.
                super.mOnClick(iView);
        }
        finish();
    }

    private void startSReceiverTest() {
        Log.i(TAG, "startSReceiverTest start");
        // Music volume is forced to its maximum with no UI flag, so the looped sound is as loud as
        // the device allows.
        mAudioManager.setStreamVolume(mAudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(mAudioManager.STREAM_MUSIC), 0);
        // Routes the third microphone to the speaker in packet mode through vendor audio
        // parameters; onPause turns it off.
        mAudioManager.setParameters("factory_test_loopback=on;factory_test_path=mic3_spk;factory_test_type=packet");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        if(mStartOnResume)
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Same cleanup as onPause, repeated in case the activity is destroyed without the recorder
        // being freed.
        stopRecord();

        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        super.onDestroy();
    }
    private void rotateCompass() {
        // A rotation of 0 degrees leaves the matrix unchanged; the visible turn of the needle
        // comes from setRotation using angle_value.
        matrixObj.postRotate((float)0, gagueImage.getWidth(),gagueImage.getHeight());
        compassImage.setScaleType(ScaleType.MATRIX);
        compassImage.setImageMatrix(matrixObj);
        compassImage.setRotation((float)angle_value);
    }

    private void initRecorder() {
        // The minimum buffer size for 16 kHz mono 16-bit capture sizes both the short array and
        // the AudioRecord.
        int tBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "bufferSize: " + tBufferSize);
        mBuffer = new short[tBufferSize];
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                tBufferSize);
    }

    private File getFile(final String iExtension) {
        // The name is the current local time as fourteen digits (year to second) plus the
        // extension, in the external storage root; two calls in the same second give the same
        // path.
        Time now = new Time();
        now.setToNow();
        return new File(Environment.getExternalStorageDirectory(),
                now.format("%Y%m%d%H%M%S") + "." + iExtension);
    }

    private void startBufferedWrite(final File iFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream tOutput = null;
                try {
                    // Each sample is written with writeShort, which stores the high byte first.
                    tOutput = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(iFile)));
                    while (mIsRecording) {
                        final int tReadSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        double Sum =0;
                        for (int i = 0; i < tReadSize; i++) {
                            tOutput.writeShort(mBuffer[i]);
                            // The square of a short is at most 1073741824, which fits in an int,
                            // so this product cannot overflow before it is added to the double
                            // sum.
                            Sum =Sum+ mBuffer[i]*mBuffer[i];
                        }

                        // mean power of this read, converted to RMS amplitude
                        if (tReadSize > 0) {
                            amplitude_value = Sum / tReadSize;
                            sqrtAmp_value = (float)Math.sqrt(amplitude_value);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(sqrtAmp_value < 5000) {
                                    // Below 5000 the RMS maps linearly onto 0–120 degrees; for
                                    // example, 2500 gives 60.
                                    angle_value = (sqrtAmp_value /5000)*120;
                                } else if(sqrtAmp_value > 5000){
                                    // This overwrites the shared field; for example, 9000 becomes
                                    // 3000, and the next line gives 3000/6000*60+120 = 150
                                    // degrees. An RMS of exactly 5000 matches neither branch and
                                    // keeps the last angle.
                                    sqrtAmp_value = sqrtAmp_value/3;
                                    angle_value= ((sqrtAmp_value/6000)*60) + (double)120;
                                }
                                rotateCompass();
                            }
                        });
                    }
                } catch (IOException e) {
                    Toast.makeText(MobileDoctor_Manual_Sound_Speaker_3rd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // Flush and close are tried separately, so a flush failure still lets the file
                    // be closed.
                    if (tOutput != null) {
                        try {
                            tOutput.flush();
                        } catch (IOException e) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Speaker_3rd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                tOutput.close();
                            } catch (IOException e) {
                                Toast.makeText(MobileDoctor_Manual_Sound_Speaker_3rd_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private void startRecord() {
        // The guard prevents a second writer thread; the flag is set before the thread starts, so
        // its loop does not exit at once.
        if (!mIsRecording) {
            mIsRecording = true;
            mRecorder.startRecording();
            mRecordingFile = getFile("raw");
            startBufferedWrite(mRecordingFile);
        }
    }

    private void stopRecord() {
        mIsRecording = false;
        // Safe to call before the recorder exists, which is why onPause, onDestroy and every
        // button call it unconditionally.
        if(mRecorder != null)
            mRecorder.stop();
    }

    private void setGdResult(ResultType result) {
        GdResultTxt tGdResultTxt = new GdResultTxt("AH", "Speaker", Utils.getResultString(result));
        // The builder carries the diagnostic code and mFailPart, so a plain fail reports "NONE"
        // while the mic- and speaker-fail buttons report "MIC" or "SPK".
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", tGdResultTxt).addExtra("FAIL_PART", mFailPart));
    }

}
