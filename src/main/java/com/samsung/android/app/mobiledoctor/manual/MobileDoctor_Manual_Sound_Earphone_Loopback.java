/*
 * Runs a manual earphone loopback test in which microphone audio is played back to a plugged-in
 * wired headset and the user judges it with pass, fail or skip buttons. On the listed models, on
 * devices with no 3.5mm jack node (outside JDM devices) and for excepted test codes, onCreate
 * finishes at once with NS. Headset plug broadcasts update isPlugged and the allowed buttons, and
 * start or stop the loop. The loop runs either through an audio HAL parameter or through a thread
 * that copies AudioRecord data into an AudioTrack. Ringing or off-hook calls end the test with NA,
 * and onDestroy undoes the parameter, both registrations and the thread.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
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

import java.io.FileReader;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AH3", DiagOrder = 30350, Repair = false)
public class MobileDoctor_Manual_Sound_Earphone_Loopback extends MobileDoctorBaseActivity {
    private final static String TAG = "Earphone_Loopback";
    /**
     * Set only in mOnClick to "pass", "fail" or "skip" just before the result is sent.
     */
    private String mTotalResult;
    private MusicIntentReceiver myReceiver;
    private AudioManager mAudioManager;
    /**
     * Written by the headset receiver and read by the pass button; false until a plug broadcast
     * with state 1 arrives.
     */
    private boolean isPlugged = false;

    /**
     * Returns exactly what isUsbEarphoneModel returns, so it is true on the same devices where
     * onCreate ends the test with NS.
     */
    public static boolean onIsNotTestDisable(final Context context, final DeviceInfoManager deviceInfoManager, final GDBundle gdBundle) {
        if (isUsbEarphoneModel()) {
            return true;
        }
        return false;
    }

    /**
     * Matches by substring, so any model string containing a listed token counts: "SM-G981U"
     * contains "G98" and returns true. Listed models win even on JDM devices. Other JDM devices
     * return false before the sysfs probe is tried, and all remaining devices are decided by
     * whether the jack node can be read.
     */
    private static boolean isUsbEarphoneModel() {
        if (Build.MODEL.contains("A606") || Build.MODEL.contains("A805") || Build.MODEL.contains("F90")
                || Build.MODEL.contains("T230NZ") || Build.MODEL.contains("T583") || Build.MODEL.contains("W20")
                || Build.MODEL.contains("G887") || Build.MODEL.contains("T725") || Build.MODEL.contains("T727")
                || Build.MODEL.contains("T720") || Build.MODEL.contains("T86") || Build.MODEL.contains("SC-01M")
                || Build.MODEL.contains("SCV45") || Build.MODEL.contains("SCV44") || Build.MODEL.contains("A908")
                || Build.MODEL.contains("N97") || Build.MODEL.contains("M405F") || Build.MODEL.contains("F700")
                || Build.MODEL.contains("F707") || Build.MODEL.contains("SCG04")
                || Build.MODEL.contains("T97") || Build.MODEL.contains("N98")
                || Build.MODEL.contains("T87") || Build.MODEL.contains("SCG03")
                || Build.MODEL.contains("SCV47") || Build.MODEL.contains("G98")
                || Build.MODEL.contains("SC-51A") || Build.MODEL.contains("SCG01")
                || Build.MODEL.contains("SC-52A") || Build.MODEL.contains("SCG02")
                || Build.MODEL.contains("SC-53A") || Build.MODEL.contains("SCG06")
                || Build.MODEL.contains("F91") || Build.MODEL.contains("W2021")
                || Build.MODEL.contains("G78") || Build.MODEL.contains("G99")
                || Build.MODEL.contains("A826") || Build.MODEL.contains("T736")
                || Build.MODEL.contains("T735") || Build.MODEL.contains("SC-51B")
                || Build.MODEL.contains("SCG09") || Build.MODEL.contains("SC-52B")
                || Build.MODEL.contains("SCG10") || Build.MODEL.contains("SCG05")
                || Build.MODEL.contains("G770") || Build.MODEL.contains("M55")
                || Build.MODEL.contains("M16") || Build.MODEL.contains("E16")
                || Build.MODEL.contains("C55") || Build.MODEL.contains("E55")
                || Build.MODEL.contains("A16")) {
            return true;
        } else if (DeviceInfoManager.mIsJDMSupport) {
            return false;
        }
        // Without a 3.5mm jack the device is treated as a USB earphone model
        return !has35EarJack();
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Every result path funnels here, so each exit reports the same result text built from the
     * diagnostic code, an empty field and an "AH"/"EarphoneLoopback" entry carrying the result
     * string.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        final GdResultTxtBuilder gdResultTxt = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(),
                "", new GdResultTxt("AH", "EarphoneLoopback", Utils.getResultString(resultType)));
        setResult(resultType, gdResultTxt);
    }
    @Override
    public void handleGdException(final GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
    @Override
    protected void setGdResult(final Defines.ResultType resultType, final GDBundle gdBundle, final int nameResId) {
        setGdResult(resultType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports the create as handled, nothing below runs, including the
        // receiver and listener registrations.
        if (handleOnCreate()) {
            return;
        }

        // This early exit leaves myReceiver and mAudioManager null, which is why onDestroy checks
        // both before using them.
        if (isExceptedTest(getDiagCode()) || isUsbEarphoneModel()) {
            finish();
            setGdResult(Defines.ResultType.NS);
            return;
        }

        setContentView(R.layout.sound_earjack);

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call state changes abort the test with NA through mPhoneStateListener; onDestroy
        // unregisters it with LISTEN_NONE.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        setTitleDescriptionText(
                getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_LOOPBACK),
                getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_LOOPBACK_GUIDE));
        // The style stays FAIL_SKIP until a headset is reported plugged, and it goes back to
        // FAIL_SKIP on unplug.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // From O on, the flags overload is used to mark the receiver exported. ACTION_HEADSET_PLUG
        // is sticky, so registering also delivers the current plug state and starts the loop if a
        // headset is already in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(myReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(myReceiver, filter);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (DeviceInfoManager.mWifiOnly) {
            Log.i(TAG, "Wifi Only Model");
        }
    }

    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra yields -1, which falls to the default branch and only logs,
                // leaving isPlugged and the loop untouched.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.i(TAG, "Headset is unplugged");
                        isPlugged = false;
                        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
                        // stopLoop only ends the Java copy thread; the HAL loopback parameter set
                        // by startSReceiverTest stays on until onDestroy.
                        stopLoop();
                        break;
                    case 1:
                        Log.i(TAG, "Headset is plugged");
                        isPlugged = true;
                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
                        // JDM devices, two named models and Wi-Fi-only devices use the Java copy
                        // loop; all others use the HAL loopback. A repeated plug event calls
                        // startLoop again, and the older thread exits because mLoopThread no
                        // longer points to it.
                        if (DeviceInfoManager.mIsJDMSupport || Build.MODEL.contains("T510") || Build.MODEL.contains("P610") || DeviceInfoManager.mWifiOnly) {
                            startLoop();
                        } else {
                            startSReceiverTest();
                        }
                        break;
                    default:
                        Log.i(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    private void startSReceiverTest() {
        Log.i(TAG, "startSReceiverTest start");
        if (mAudioManager != null) {
            // Raises music volume to its maximum; flag 0 applies it without showing volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            // These key=value pairs go to the audio HAL; onDestroy sends the matching off key.
            mAudioManager.setParameters("factory_test_loopback=on;factory_test_path=ear_ear;factory_test_type=packet");
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mAudioManager != null) {
            // The off key is sent whichever path ran, since mAudioManager is set whenever onCreate
            // got this far.
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
        }
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // The receiver is already unregistered at this point, so no late plug broadcast can start
        // a new thread after this call.
        stopLoop();
        super.onDestroy();
    }

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    // The result is set before finishing, so an incoming call is reported as NA
                    // rather than left unanswered; IDLE only logs.
                    setGdResult(Defines.ResultType.NA);
                    finish();
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    setGdResult(Defines.ResultType.NA);
                    finish();
                    break;

            }
        }
    };

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass: {
                // Pass is accepted only while a headset is plugged; otherwise a toast explains and
                // the activity stays open.
                if (isPlugged) {
                    mTotalResult = "pass";
                    // Yields "SoundEarphone||pass"; the fail and skip branches build the same
                    // shape with their own label.
                    String DiagInfo = "SoundEarphone" + "||" + mTotalResult;
                    final Defines.ResultType result = Defines.ResultType.PASS;
                    finish();
                    setGdResult(result);
                    sendDiagResult(DiagInfo);
                    Log.i(TAG, "[total count] pass");
                } else {
                    Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Loopback.this, R.string.earjack_test_explain, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.btn_fail: {
                mTotalResult = "fail";
                String DiagInfo = "SoundEarphone" + "||" + mTotalResult;
                final Defines.ResultType result = Defines.ResultType.FAIL;
                finish();
                setGdResult(result);
                sendDiagResult(DiagInfo);
                Log.i(TAG, "[total count] fail");
                break;
            }
            case R.id.btn_skip: {
                mTotalResult = "skip";
                String DiagInfo = "SoundEarphone" + "||" + mTotalResult;
                final Defines.ResultType result = Defines.ResultType.USKIP;
                finish();
                setGdResult(result);
                sendDiagResult(DiagInfo);
                Log.i(TAG, "[total count] Skip");
                break;
            }
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * stopLoop writes this flag on the calling thread and the loop thread reads it. The loop
     * thread sets it back to true when it starts, so the loop also ends once stopLoop clears
     * mLoopThread or startLoop starts a newer thread.
     */
    private volatile boolean mIsEarphoneRecording = true;
    /**
     * Acts as an ownership token: only the thread whose reference is stored here keeps looping.
     */
    private volatile Thread mLoopThread;
    public void startLoop() {
        Log.i(TAG, "startLoop start");
        // A fresh thread is made on each call and the previous one is not joined; it leaves its
        // loop once it sees it is no longer mLoopThread.
        final Thread loopThread = new Thread(mLoopBackRunnable);
        mLoopThread = loopThread;
        loopThread.start();
    }

    public void stopLoop() {
        mIsEarphoneRecording = false;
        mLoopThread = null;
    }

    Runnable mLoopBackRunnable = new Runnable() {
        @Override
        public void run() {
            // Resetting the flag here cannot revive a stopped test: if stopLoop ran before this
            // line, mLoopThread is already null and the while condition fails.
            mIsEarphoneRecording = true;
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Each 1024-byte buffer holds 512 16-bit samples at 48000 Hz, and the same size is
            // used for the recorder, the track and the copy buffer.
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, 1024);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                    .setSampleRate(48000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();
            AudioTrack track = new AudioTrack(audioAttributes, audioFormat, 1024, AudioTrack.MODE_STREAM, 0);
            byte[] buffer = new byte[1024];
            recorder.startRecording();
            track.play();
            // Copy microphone input straight to the output until stopLoop() is called
            while(mIsEarphoneRecording && mLoopThread == Thread.currentThread()) {
                // The blocking read paces the loop; its return count is ignored, so the whole
                // buffer is written even after a short read.
                recorder.read(buffer, 0, buffer.length);
                try {
                    // A failing write is printed and the loop continues, so playback errors never
                    // end the test on their own.
                    track.write(buffer, 0, buffer.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stop and release happen only here on the loop thread, after the while condition
            // fails, so each thread frees its own recorder and track.
            recorder.stop();
            track.stop();
            recorder.release();
            track.release();
        }
    };

    /**
     * Reports a jack when the version-dependent sysfs node opens and one character can be read;
     * the character's value is ignored. Any IOException, such as a missing node, gives false, and
     * the reader is closed in finally with close errors ignored.
     */
    private static boolean has35EarJack() {
        FileReader file = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                file = new FileReader("/sys/class/switch/h2w/state");
            } else {
                file = new FileReader("/sys/class/audio/earjack/state");
            }
            file.read();
            Log.i(TAG, "Exist 35EarJack");
            return true;
        } catch (IOException e) {
            Log.i(TAG, "has35EarJack exception:" + e.getMessage());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        Log.i(TAG, "not exist 35EarJack");
        return false;
    }
}
