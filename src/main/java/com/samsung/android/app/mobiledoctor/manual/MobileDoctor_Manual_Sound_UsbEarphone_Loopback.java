/*
 * Runs a manual loopback check that plays microphone input back to a plugged headset while the
 * operator judges it and taps Pass, Fail or Skip. onCreate checks the device model, then registers
 * a call-state listener and a headset-plug receiver. A plug broadcast either starts an in-app
 * AudioRecord-to-AudioTrack thread or sends factory loopback parameters to AudioManager, depending
 * on device flags. A ringing or active call ends the test as NA. onDestroy stops the thread,
 * switches the loopback parameter off and unregisters everything; results leave through
 * setGdResult and sendDiagResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.ProgressDialog;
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
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.FileReader;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "AH5", DiagOrder = 30350, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_UsbEarphone_Loopback extends MobileDoctorBaseActivity {
    private final static String TAG = "UsbEarphone_Loopback";
    private AudioManager mAudioManager;
    private boolean mIsPlugged = false;
    private String mTotalResult;
    /**
     * A ringing or off-hook call records NA and closes the screen; idle is only logged. The
     * listener is registered in onCreate and removed in onDestroy.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_RINGING - NA");
                    setGdResult(ResultType.NA);
                    finish();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "PhoneStateListener - CALL_STATE_OFFHOOK - NA");
                    setGdResult(ResultType.NA);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the negation of isUsbEarphoneModel, so it is true for any device that check rejects.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        return !isUsbEarphoneModel();
    }

    /**
     * Checks run in a fixed order. Any listed model substring returns true at once, so a model
     * containing "A16" passes without touching sysfs. Next, models containing T270 or T260 return
     * false. Any other model passes only when mIsJDMSupport is false and has35EarJack finds no
     * readable jack node. Matching uses contains, so each entry also matches longer model names
     * that include it.
     */
    private static boolean isUsbEarphoneModel() {
        if (Build.MODEL.contains("F90") || Build.MODEL.contains("A805") ||
                Build.MODEL.contains("SC-01M") || Build.MODEL.contains("SCV45") || Build.MODEL.contains("SCV44") ||
                Build.MODEL.contains("T72") || Build.MODEL.contains("G887") || Build.MODEL.contains("A908") ||
                Build.MODEL.contains("T86") || Build.MODEL.contains("N97") || Build.MODEL.contains("A606") ||
                Build.MODEL.contains("W2020") ||
                Build.MODEL.contains("F700") || Build.MODEL.contains("F707") || Build.MODEL.contains("SCG04") ||
                Build.MODEL.contains("T97") || Build.MODEL.contains("N98") || Build.MODEL.contains("T87") ||
                Build.MODEL.contains("SCG03") || Build.MODEL.contains("SCV47") || Build.MODEL.contains("G98") ||
                Build.MODEL.contains("SC-51A") || Build.MODEL.contains("SCG01") || Build.MODEL.contains("SC-52A") ||
                Build.MODEL.contains("SCG02") ||
                Build.MODEL.contains("SC-53A") || Build.MODEL.contains("SCG06") ||
                Build.MODEL.contains("F91") || Build.MODEL.contains("W2021") || Build.MODEL.contains("G78") ||
                Build.MODEL.contains("G99") || Build.MODEL.contains("A826") || Build.MODEL.contains("T736") ||
                Build.MODEL.contains("T735") || Build.MODEL.contains("SC-51B") || Build.MODEL.contains("SCG09") ||
                Build.MODEL.contains("SC-52B") || Build.MODEL.contains("SCG10") || Build.MODEL.contains("SCG05") ||
                Build.MODEL.contains("G770") || Build.MODEL.contains("M55") || Build.MODEL.contains("M16") ||
                Build.MODEL.contains("E16") || Build.MODEL.contains("C55") || Build.MODEL.contains("E55") ||
                Build.MODEL.contains("A16")) {
            return true;
        }
        if (Build.MODEL.contains("T270") || Build.MODEL.contains("T260")) {
            return false;
        }
        Log.i(TAG, "mIsJDMSupport=" + DeviceInfoManager.mIsJDMSupport);
        return (DeviceInfoManager.mIsJDMSupport == false) && !has35EarJack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, the rest of setup is skipped.
        if (handleOnCreate()) return;

        // Pass is refused until a plug broadcast sets this flag for this instance.
        mIsPlugged = false;

        // An excepted diag code or an unsupported model closes the screen with NS, and nothing is
        // registered.
        if (!isExceptedTest(getDiagCode()) && isUsbEarphoneModel()) {
            setContentView(R.layout.sound_earjack);

            //Title Description and Guide Description
            String titleDescription = getResources().getString(R.string.IDS_SOUND_SUB_USB_EARPHONE_LOOPBACK);
            String guideDescription = getResources().getString(R.string.IDS_SOUND_SUB_USB_EARPHONE_LOOPBACK_GUIDE);

            setTitleDescriptionText(titleDescription, guideDescription);
            // Until a headset is plugged, only Fail and Skip are offered; the plug handler widens
            // this to PASS_FAIL_SKIP.
            setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            // ACTION_HEADSET_PLUG is a sticky broadcast, so if a headset is already plugged in,
            // the receiver gets the current state right after registration and starts the
            // loopback.
            myReceiver = new MusicIntentReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The three-argument registerReceiver with an export flag exists only from API 26;
            // older releases use the two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                registerReceiver(myReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(myReceiver, filter);
            }

            // mAudioManager is set only on this supported path, and onDestroy uses it being
            // non-null to decide whether to remove the listener and send loopback off.
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Wifi only model
            if (DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "Wifi Only Model");
            }
        } else {
            finish();
            setGdResult(ResultType.NS);
        }
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.MAIN_SUB;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleOnResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // stopLoop only clears the flag. The loop thread leaves after its current read and write
        // and then releases its own recorder and track.
        stopLoop();

        if (mAudioManager != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Sent whenever setup ran, even when only the in-app thread was used; this is the only
            // place the parameter loopback is switched off.
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
        }
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Both fields are volatile because the main thread writes them and the loop thread reads them
     * on every pass.
     */
    private volatile boolean mIsEarphoneRecording = true;
    private volatile Thread mLoopThread;

    /**
     * Raises STREAM_MUSIC to its maximum and asks the audio layer for an ear-to-ear packet
     * loopback. Unplugging does not undo this; it stays on until onDestroy.
     */
    private void startSReceiverTest() {
        Log.i(TAG, "startSReceiverTest start");
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            mAudioManager.setParameters("factory_test_loopback=on;factory_test_path=ear_ear;factory_test_type=packet");
        }
    }

    /**
     * The dialog is static, so one dialog is shared by all instances. startLoading shows it only
     * while the field is null, and endLoading dismisses it and clears the field so a later
     * startLoading can show it again.
     */
    public static ProgressDialog loadingDialog;

    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            endLoading();
        }
    };

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void startLoading(Context ctx) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(ctx, "Connecting...", "Please Wait...", false, true);
        }
    }

    private MusicIntentReceiver myReceiver;

    /**
     * State 0 (unplugged) stops the in-app loop. State 1 (plugged) marks the test as plugged,
     * enables Pass and picks a path: JDM-supported, T72 or Wi-Fi-only devices use the in-app
     * thread, and all others use the parameter loopback. Each plug broadcast on the thread path
     * starts a fresh thread. mIsPlugged is never cleared here.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.i(TAG, "Headset is unplugged");
                        stopLoop();
                        break;
                    case 1:
                        Log.i(TAG, "Headset is plugged");
                        mIsPlugged = true;
                        setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
                        if (DeviceInfoManager.mIsJDMSupport || Build.MODEL.contains("T72") || DeviceInfoManager.mWifiOnly) {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown");

        // The menu and app-switch keys are only logged; every key still goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU mCheck : " + mIsPlugged);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void mOnClick(View view) {
        // Each result button builds "SoundUsbEarphone||" plus pass, fail or skip, finishes, sends
        // that string and records the matching result type. Pass needs a prior plug event;
        // otherwise it only shows a hint toast.
        switch (view.getId()) {
            case R.id.btn_pass:
                if (mIsPlugged) {
                    mTotalResult = "pass";
                    String result = "SoundUsbEarphone||" + mTotalResult;
                    finish();
                    sendDiagResult(result);
                    setGdResult(ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                } else {
                    Toast.makeText(this, R.string.earjack_test_explain, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_fail:
                mTotalResult = "fail";
                String result = "SoundUsbEarphone||" + mTotalResult;
                finish();
                sendDiagResult(result);
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                mTotalResult = "skip";
                String strresult = "SoundUsbEarphone||" + mTotalResult;
                finish();
                sendDiagResult(strresult);
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }

    }

    /**
     * Copies 16-bit PCM at 48 kHz from the microphone to an output track in 1024-byte chunks, on a
     * thread raised to urgent-audio priority.
     */
    Runnable mLoopBackRunnable = new Runnable() {

        @Override
        public void run() {
            int audioSource = MediaRecorder.AudioSource.MIC;
            int sampleRate = 48000;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = 1024;

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            AudioRecord audioRecord = null;
            AudioTrack audioTrack = null;
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
                    audioFormat, bufferSize);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                    .setSampleRate(sampleRate)
                    .setEncoding(audioFormat)
                    .build();
            audioTrack = new AudioTrack(audioAttributes, format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            byte[] byteBuffer = new byte[bufferSize];

            // Recording and playback start before the loop, so the first read already has a
            // running track to write into.
            audioRecord.startRecording();
            audioTrack.play();
            // The identity check lets a newer startLoop retire an older thread: once mLoopThread
            // points at the new thread, the old loop fails this test and exits even though the
            // shared flag is true again.
            while (mIsEarphoneRecording && Thread.currentThread() == mLoopThread) {
                // The byte count returned by read is ignored, so the whole buffer is written on
                // every pass.
                audioRecord.read(byteBuffer, 0, byteBuffer.length);
                try {
                    audioTrack.write(byteBuffer, 0, byteBuffer.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stop and release run only after a normal loop exit.
            audioRecord.stop();
            audioTrack.stop();
            audioRecord.release();
            audioTrack.release();
        }
    };


    public void startLoop() {
        Log.i(TAG, "startLoop start");
        // Each call starts a new thread running the same runnable and sharing the same flag;
        // only the newest thread keeps looping.
        Thread thread = new Thread(mLoopBackRunnable);
        // The flag and mLoopThread are set before start so the new thread passes its first loop
        // check.
        mIsEarphoneRecording = true;
        mLoopThread = thread;
        thread.start();
    }

    public void stopLoop() {
        mIsEarphoneRecording = false;
    }

    private void setGdResult(ResultType type) {
        // Builds the result text with group "AH" and the result string, then hands it to setResult
        // together with the current diag code.
        GdResultTxt gdResultTxt = new GdResultTxt("AH", "UsbEarphoneLoopback", Utils.getResultString(type));

        setResult(type, new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any diagnostic exception is reported as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle progressBundle, int skipCount) {
        // The progress bundle and skip count are ignored; only the result type is used.
        setGdResult(resultType);
    }

    /**
     * Chooses a sysfs node by SDK level: the h2w switch below API 26, otherwise the audio earjack
     * node. A successful open and a one-character read mean a jack exists; the value read is
     * discarded, so a node reading 0 still counts. Any IOException, such as a missing node or
     * denied access, gives false.
     */
    private static boolean has35EarJack() {
        FileReader fr = null;
        try {
            if (android.os.Build.VERSION.SDK_INT < 26 /* Android 8 */) {
                fr = new FileReader("/sys/class/switch/h2w/state");
            } else {
                fr = new FileReader("/sys/class/audio/earjack/state");
            }
            fr.read();
            Log.i(TAG, "Exist 35EarJack");
            return true;
        } catch (IOException e) {
            // No readable earjack state node
        } finally {
            // The reader is closed on both outcomes, and a failure to close is ignored, so it
            // cannot change the result.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ive) {
                    // Ignore
                }
            }
        }

        Log.i(TAG, "not exist 35EarJack");
        return false;
    }
}
