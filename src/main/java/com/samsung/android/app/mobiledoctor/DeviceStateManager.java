/*
 * Records whether Wi-Fi and Bluetooth were on, turns them on for testing, and later puts them
 * back. backupState must run before restoreState; otherwise both flags stay false and restore
 * turns off any radio that is on. restoreState runs at most once per instance; it also switches
 * off factory audio test routing and deletes the dump directories.
 */
package com.samsung.android.app.mobiledoctor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.control.GdAudioPath;

public class DeviceStateManager {
    private static final String TAG = "DeviceStateManager";

    private Context mContext = null;
    /**
     * Both flags stay false until backupState reads the real states.
     */
    private boolean mWasWifiEnabled = false;
    private boolean mWasBluetoothEnabled = false;
    /**
     * Set at the start of restoreState, so a restore that fails partway is not retried.
     */
    private boolean mIsRollbackDone;

    public DeviceStateManager(Context context) {
        this.mContext = context;
        this.mIsRollbackDone = false;
    }

    public void backupState() {
        Log.i(TAG, "backupState");
        // One try covers both steps, so an exception in the Bluetooth step skips the Wi-Fi backup;
        // Error is caught as well.
        try {
            backupBTState();
            backupWifiState();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void restoreState() {
        if (mIsRollbackDone)
        {
            Log.i(TAG, "restoreState ignored. already done");
            return;
        }
        mIsRollbackDone = true;
        
        Log.i(TAG, "restoreState");
        
        // One try covers all four steps, so an exception in one skips the rest; e.g. a Wi-Fi
        // failure leaves Bluetooth, audio and the dump directories untouched.
        try {
            restoreWifiState();
            restoreBTState();
            restoreSoundPath();
            deleteTempDir();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * @Descripton BEGIN Android OS Rollback
     */
    private void backupBTState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            // With no adapter the flag stays false and Bluetooth is left alone.
            mWasBluetoothEnabled = mBluetoothAdapter.isEnabled();

            if (!mWasBluetoothEnabled) {
                // restoreBTState later compares the live state with the recorded flag, not with
                // the result of this call.
                mBluetoothAdapter.enable();
            }
        }
    }

    private void backupWifiState() {
        if (mContext != null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                mWasWifiEnabled = wifiManager.isWifiEnabled();

                if (!mWasWifiEnabled) {
                    wifiManager.setWifiEnabled(true);
                }
            }
        }
    }

    private void restoreBTState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        // get rollback status (original - on?, now - off?)
        if (mWasBluetoothEnabled) {
            if (!mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();
        }

        // get rollback status (original - off?, now - on?)
        if (!mWasBluetoothEnabled) {
            if (mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.disable();
        }
    }

    private void restoreWifiState() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // get rollback status (original - on?, now - off?)
        if (mWasWifiEnabled) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }

        // get rollback status (original - off?, now - on?)
        if (!mWasWifiEnabled) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    private void restoreSoundPath() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // Turns off the loopback parameter first, then the factory route and mic-check modes
            // through GdAudioPath; all are skipped when there is no audio service.
            audioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
            GdAudioPath gdAudioPath = new GdAudioPath(audioManager);
            gdAudioPath.setFactoryTestRouteOff();
            gdAudioPath.setFactoryTestMicCheckOff();
        }
    }

    /**
     * @Description BEGIN Test Environment Init & Temp DIR Delete
     */

    private void deleteTempDir() {
        Log.i(TAG, "deleteTempDir");
        try {
            Common.DeleteDir("/sdcard/GDDump");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each directory has its own try, so a failure on the first still lets the second be
        // deleted.
        try {
            Common.DeleteDir("/data/log/GDDump");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
