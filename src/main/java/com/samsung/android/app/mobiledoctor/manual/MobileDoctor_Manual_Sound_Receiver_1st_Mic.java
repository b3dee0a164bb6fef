/*
 * Runs a manual check of the earpiece receiver and the first microphone, and records a pass, fail,
 * skip, NS or NA result. onCreate reports NS and finishes if the device lacks a built-in mic or an
 * earpiece, or if the check is excluded. Otherwise it listens for call-state changes, saves the
 * music and voice-call volumes, and sets mStartOnResume. onResume then routes mic audio to the
 * receiver in one of two ways. On JDM devices it starts a thread that copies AudioRecord data into
 * an AudioTrack. On other devices it turns on the platform's factory loopback parameters. onPause
 * and onDestroy undo this, and the user's button press sends the result once.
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
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "AH1", DiagType = DiagType.MANUAL, DiagOrder = 30340, Repair = false)
public class MobileDoctor_Manual_Sound_Receiver_1st_Mic extends MobileDoctorBaseActivity {
    private static final String TAG = "Receiver_1st_Mic";

    /**
     * Written on the UI thread and polled by the writer thread in startBufferedWrite; clearing it
     * ends that loop after the current read.
     */
    private boolean mIsRecording = false;
    public static final int SAMPLE_RATE = 16000;

    /**
     * Used only by the buffered-write path and built by initRecorder; it stays null until that
     * method runs, which is why each use is null-checked.
     */
    private android.media.AudioRecord mRecorder;
    private File mRecordingFile;
    /**
     * Holds one read block of 16-bit samples, shared between the writer thread and initRecorder.
     */
    private short[] mBuffer;

    private Matrix matrixObj;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private ImageView compassImage; // bg image(ring)
    private ImageView gagueImage;   // bg image(needel)
    private ImageView micImage;     // mic image with animation
    public static Animation anim;

    /**
     * Mean of the squared samples in the last block; sqrtAmp holds its root (the RMS level), and
     * angle holds the gauge rotation in degrees derived from it.
     */
    public double amplitude = 0;
    public double sqrtAmp = 0;
    public double angle = 0;
    /**
     * Indexed by the AUDIO_PATH_* constants below, so AUDIO_PATH_RCV (1) maps to "rcv".
     */
    private final String[] AUDIO_PATH = {"spk", "rcv", "ear", "hdmi", "off"};
    private String mTotalResult;

    public static final int AUDIO_PATH_SPK  = 0;
    public static final int AUDIO_PATH_RCV  = 1;
    public static final int AUDIO_PATH_EAR  = 2;
    public static final int AUDIO_PATH_HDMI = 3;
    public static final int AUDIO_PATH_OFF  = 4;

    private boolean mIsReceiverSound = false;
    boolean isMenu = false;

    /**
     * Guards against reporting a result twice, once through setGdResult in onCreate and once
     * through sendDiagResult in mOnClick.
     */
    private boolean mIsSent = false;
    /**
     * Filled in onCreate before any volume change, and written back in onPause.
     */
    private int mMusicCurrentVolume = 0;
    private int mCallCurrentVolume = 0;

    /**
     * True only when onCreate passed every support check; onPause and onDestroy use it to skip
     * cleanup for an activity that never set anything up.
     */
    private boolean mStartOnResume = false;

    /**
     * Wi-Fi-only tablets count as having no receiver, whatever the mEarpieceReceiver flag says.
     */
    private static boolean hasEarpieceReceiver() {
        if (DeviceInfoManager.mWifiOnly && DeviceInfoManager.mTablet) {
            return false;
        }

        return DeviceInfoManager.mEarpieceReceiver;
    }

    /**
     * Returns true when the mic or the receiver is missing, the same two conditions that make
     * onCreate report NS.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle bundle) {

        return !DeviceInfoManager.mBuintInMic || !hasEarpieceReceiver();
    }

    /**
     * Ends the test with NA whenever a call rings or goes off-hook, since a call would take over
     * the receiver path; a return to idle is only logged.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    setGdResult(Defines.ResultType.NA);
                    finish();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    setGdResult(Defines.ResultType.NA);
                    finish();
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class handles creation itself, nothing here runs, so mStartOnResume stays
        // false and onPause skips all cleanup.
        if (handleOnCreate()) {
            return;
        }
        // Taken before the support check, so it is non-null even on the NS path; the
        // mStartOnResume guard in onPause keeps zeroed volumes from being restored there.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (isExceptedTest(getDiagCode())
                || !DeviceInfoManager.mBuintInMic
                || !hasEarpieceReceiver()
                || Utils.isNoReceiverModel()) {

            Log.i(TAG, "Not Support Receiver in this device - N/S");
            Log.i(TAG, String.format("1st_Mic BuiltInMic=%b mWifiOnly=%b mTable=%b mEarpieceReceiver=%b",
                    DeviceInfoManager.mBuintInMic,
                    DeviceInfoManager.mWifiOnly,
                    DeviceInfoManager.mTablet,
                    DeviceInfoManager.mEarpieceReceiver));

            // Sets the NS result once and finishes without building any UI.
            if (!mIsSent) {
                setGdResult(Defines.ResultType.NS);
                mIsSent = true;
            }
            finish();
            Log.i(TAG, "[total count] ns");
            return;
        }

        setContentView(R.layout.receiver_test);
        {
            setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_REV_1ST_MIC),
                    getResources().getString(R.string.IDS_SOUND_SUB_REV_1ST_MIC_GUIDE));
            setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
        }

        // Registered only on the supported path; onDestroy unregisters it under the same
        // mStartOnResume condition.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        compassImage = (ImageView) findViewById(R.id.imageView4); // bg image(ring)
        gagueImage = (ImageView) findViewById(R.id.imageView3); // bg image(needel)
        micImage = (ImageView) findViewById(R.id.imageView2); // mic image
        matrixObj = new Matrix(); // declare class matrix

        // Resets the gauge so the ring starts at zero degrees.
        angle = 0;     // initialize angle
        sqrtAmp = 0;

        // load the mic blinking animation, applied to the mic image in onResume
        anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);

        // remember the current volumes so they can be restored in onPause
        mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCallCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // Set last, after the listener and the saved volumes exist, so that onPause never restores
        // volumes it did not save.
        mStartOnResume = true;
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
        Log.i(TAG, "onResume");

        // Starts the audio path again on every resume, because onPause tears it down each time.
        if (mStartOnResume) {
            Log.i(TAG, "onResume started");
            // The JDM branch uses its own AudioRecord-to-AudioTrack thread, and the other branch
            // asks the audio HAL for a mic-to-receiver loopback through setParameters.
            if (DeviceInfoManager.mIsJDMSupport) {
                startReceiverLoop();
            } else {
                startSReceiverTest();
            }
        }

        // The blink animation is reattached on each resume; micImage is null when onCreate
        // returned early.
        if (micImage != null) {
            micImage.setAnimation(anim);
        }

    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Returns early when setup never ran, because the restore below would otherwise set both
        // streams to the zero volumes never saved.
        if (!mStartOnResume) {
            return;
        }
        // Stops both paths whichever one was started; stopReceiverLoop only clears a flag, and
        // stopRecord is guarded for a null recorder.
        stopRecord();
        stopReceiverLoop();

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        // Turns the factory loopback off before the volumes are restored, so the receiver is not
        // driven at full volume at the old settings.
        if (mAudioManager != null) {
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");

            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume,0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCallCurrentVolume, 0);
        }


    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Unregisters the call listener only when onCreate registered it.
        if (mStartOnResume)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        stopRecord();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        stopReceiverLoop();

        super.onDestroy();
    }

    /**
     * Rotates the ring image to the current angle.
     */
    private void rotateCompass() {

        // A zero-degree postRotate leaves matrixObj unchanged, so the visible turn comes only from
        // setRotation.
        if (gagueImage != null && matrixObj != null)
            matrixObj.postRotate(0, gagueImage.getWidth(), gagueImage.getHeight());
        if (compassImage != null) {
            compassImage.setScaleType(ImageView.ScaleType.MATRIX);
            compassImage.setImageMatrix(matrixObj); // set default image matrix to matrixObj
            compassImage.setRotation((float)angle); // rotation
        }
    }

    /**
     * The array is sized by the byte count from getMinBufferSize but holds shorts, so one read can
     * take twice the minimum buffer in bytes.
     */
    private void initRecorder() {
        final int bufferSize = android.media.AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "bufferSize: " + bufferSize);
        mBuffer = new short[bufferSize];
        mRecorder = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * Writes the int low byte first (little-endian), because DataOutputStream.write keeps only the
     * low 8 bits of its argument; 0x12345678 is written as 78 56 34 12.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same little-endian order for a 16-bit value: two bytes, low byte first.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char, so it is meant for ASCII text.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Names the file after the current local time in 14 digits (year through second), placed in
     * the external storage root, as in digits + ".raw".
     */
    private File getFile(final String suffix) {
        final Time time = new Time();
        time.setToNow();
        return new File(Environment.getExternalStorageDirectory(), time.format("%Y%m%d%H%M%S") + "." + suffix);
    }

    /**
     * On a worker thread, saves raw samples to the file and feeds the gauge until mIsRecording is
     * cleared.
     */
    private void startBufferedWrite(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    // DataOutputStream.writeShort writes each sample high byte first, unlike the
                    // writeShort helper above.
                    while (mIsRecording) {
                        double sum = 0;
                        // read blocks until data arrives; a negative error code makes the loops
                        // below skip, leaving sqrtAmp at its last value.
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                            // The square is done in int arithmetic; the largest value, 32768
                            // squared = 1073741824, still fits in an int.
                            sum += mBuffer[i] * mBuffer[i];

                        }
                        // Example: the samples 100, -100, 100, -100 give sum 40000, amplitude
                        // 10000 and sqrtAmp 100.
                        if (readSize > 0) {
                            amplitude = sum / readSize;
                            sqrtAmp = (float) Math.sqrt(amplitude); // get square root
                        }

                        //run on UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Below 5000 the RMS maps linearly onto 0–120 degrees, so 2500
                                // gives 60; a value of exactly 5000 matches neither branch and
                                // leaves angle unchanged.
                                if (sqrtAmp < 5000) {
                                    angle = (sqrtAmp / 5000) * 120;
                                } else if (sqrtAmp > 5000) {
                                    // Above 5000 the value is divided by 3 and maps onto 120–180
                                    // degrees, so 9000 becomes 3000, which gives 120 + 30 = 150
                                    // degrees.
                                    sqrtAmp = sqrtAmp / 3;

                                    angle = 120 + (sqrtAmp / 6000) * 60;
                                }
                                rotateCompass();

                            }
                        });

                    }
                } catch (final IOException e) {
                    Toast.makeText(MobileDoctor_Manual_Sound_Receiver_1st_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (final IOException e) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Receiver_1st_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                output.close();
                            } catch (final IOException e) {
                                Toast.makeText(MobileDoctor_Manual_Sound_Receiver_1st_Mic.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Does nothing while a recording is already running, so two calls never start two writer
     * threads.
     */
    private void startRecord() {
        if (!mIsRecording) {
            mIsRecording = true;
            if (mRecorder != null) {
                mRecorder.startRecording();
            }
            // A new timestamped file is created on each start.
            mRecordingFile = getFile("raw");
            startBufferedWrite(mRecordingFile);
        }
    }

    /**
     * Clears the flag first so the writer loop exits; stop is called only when the recorder
     * exists.
     */
    private void stopRecord() {
        mIsRecording = false;
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    private void startSReceiverTest() {
        Log.i(TAG, "startSReceiverTest start");
        setAudioParametersOn();

    }

    /**
     * Raises music and voice-call volumes to their maximum before loopback starts; onPause
     * restores the saved levels.
     */
    private void setAudioParametersOn() {
        if (mAudioManager != null) {
            // increase media volume to the max level
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            // Asks the audio HAL to loop the mic to the receiver (path mic_rcv) in packet mode,
            // until onPause sends factory_test_loopback=off.
            mAudioManager.setParameters("factory_test_loopback=on;factory_test_path=mic_rcv;factory_test_type=packet");
            Log.i(TAG, "factory_test_loopback on");
        }
    }


    /**
     * Handles the pass, fail and skip buttons; other views go to the base class.
     */
    @Override
    public void mOnClick(View v) {
        // Ends any recording before the activity finishes.
        stopRecord();

        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        // Builds the summary string, such as "SoundReceiver1Mic||pass" for the pass button.
        final String total = "SoundReceiver1Mic" + "||" + mTotalResult;

        finish();
        // Sends the summary only once, even if more clicks arrive before the activity closes.
        if (!mIsSent) {
            sendDiagResult(total);
            mIsSent = true;
        }
    }

    /**
     * Volatile because the loopback thread reads both fields while the UI thread writes them.
     */
    private volatile boolean mIsReceiverRecording = true;
    private volatile Thread mReceiverLoopThread;

    /**
     * Copies mic input straight to a voice-call AudioTrack, so the sound comes out of the
     * receiver.
     */
    Runnable mReceiverLoopBackRunnable = new Runnable() {
        @Override
        public void run() {
            // Urgent audio priority keeps the read-write loop from falling behind and causing
            // gaps.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // This local 48 kHz rate hides the 16 kHz field and is used for both the record and
            // playback formats.
            final int SAMPLE_RATE = 48000;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, 1024);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();

            // Both the record buffer and the track buffer are 1024 bytes, the same size as the
            // copy block below.
            AudioTrack audioTrack = new AudioTrack(attributes, format, 1024, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

            byte[] buffer = new byte[1024];
            audioRecord.startRecording();
            audioTrack.play();
            // Loops until stopReceiverLoop clears the flag or a newer startReceiverLoop replaces
            // this thread, checked once per 1024-byte block. The whole buffer is written whatever
            // count read returns.
            while (mIsReceiverRecording && mReceiverLoopThread == Thread.currentThread()) {
                audioRecord.read(buffer, 0, buffer.length);
                try {
                    audioTrack.write(buffer, 0, buffer.length);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The thread stops and releases both the recorder and the track itself once the loop
            // ends, so stopReceiverLoop need not wait for it.
            audioRecord.stop();
            audioTrack.stop();
            audioRecord.release();
            audioTrack.release();
        }
    };

    /**
     * The flag is set true before the thread starts, so a new loop is not stopped at once by an
     * earlier stopReceiverLoop.
     */
    public void startReceiverLoop() {
        mIsReceiverRecording = true;
        mReceiverLoopThread = new Thread(mReceiverLoopBackRunnable);
        mReceiverLoopThread.start();
    }

    /**
     * Returns at once without joining; the thread exits after its current 1024-byte block.
     */
    public void stopReceiverLoop() {
        mIsReceiverRecording = false;
    }

    /**
     * Stores the result under group "AH" with label "Receiver"; every result path in this activity
     * goes through here.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("AH", "Receiver", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(MobileDoctor_Manual_Sound_Receiver_1st_Mic.this, Utils.getResultString(resultType), getDiagCode(), "", txt));
    }

    /**
     * Any exception reported by the base class becomes NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and HAL result are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int nHalResult) {
        setGdResult(resultType);
    }

}
