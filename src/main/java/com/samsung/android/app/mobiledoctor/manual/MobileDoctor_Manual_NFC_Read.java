/*
 * Runs a manual NFC check: the screen waits for the user to touch any tag, then turns the adapter
 * off and back on and reports pass, fail, skip, NA or NS. onCreate records the adapter state and
 * switches NFC on if it was off. onResume turns on foreground dispatch, so tag intents come back
 * through onNewIntent into resolveIntent. On API level 28 and above, resolveIntent starts the
 * off/on cycle: NfcBroadcastReceiver turns the adapter back on when it reports off and passes when
 * it reports on, while ResultTimer fails the test if that never happens. onDestroy stops the timer
 * and restores the recorded adapter state.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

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
import com.samsung.android.nfc.adapter.SamsungNfcAdapter;
import com.samsung.gdproxy.SEPVerManager;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AM0", DiagOrder = 30460, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_NFC_Read extends MobileDoctorBaseActivity {
    private static final String TAG = "Manual_NFC_Read";
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private NfcBroadcastReceiver mNfcBroadcastReceiver;
    private ResultTimer mResultTimer;
    /**
     * Adapter state read in onCreate before anything is switched on, so that
     * restoreLastSavedNfcStatus can return NFC to the user's setting; if onCreate returns early it
     * keeps the default 0, which differs from STATE_OFF.
     */
    private int mLastSavedStatus;
    private SamsungNfcAdapter mSamsungNfcAdapter;
    /**
     * ReaderOption value read by reflection in onCreate; it is reset to false first, so if the
     * reflective call throws, every later restore sets ReaderOption to false.
     */
    private Boolean mIsReaderOptionEnabled;

    private class NfcBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "NfcAdapter received action = " + intent.getAction());
            if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A missing extra yields -1, which matches neither branch, so the broadcast is
                // ignored; intermediate turning-on and turning-off states are ignored the same
                // way.
                int AdapterState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
                Log.i(TAG, "NfcAdapter AdapterState : " + AdapterState);
                if (AdapterState == NfcAdapter.STATE_ON) {
                    Log.i(TAG, "NFC was enabled");
                    // Unregistering first stops later state changes from triggering a second
                    // result; setExit makes the timer return true, so its onPostExecute reports no
                    // fail after this pass.
                    context.unregisterReceiver(mNfcBroadcastReceiver);
                    mResultTimer.setExit();
                    doPass();
                } else if (AdapterState == NfcAdapter.STATE_OFF) {
                    try {
                        Log.i(TAG, "NFC was disabled and is enabling...");
                        // Reached once the disable from startNfcOnOffTest has completed; turning
                        // the adapter back on produces the STATE_ON broadcast that ends the test
                        // with a pass.
                        enableNFC();
                    } catch (Exception e) {
                        doFail();
                    }
                }
            }
        }
    }

    /**
     * Watchdog running off the main thread: it counts down ticks unless setExit is called, and on
     * the main thread it fails the test only when the count ran out.
     */
    private class ResultTimer extends AsyncTask<Integer, Integer, Boolean> {
        private boolean mIsExit = false;

        public ResultTimer() {}

        public void setExit() {
            mIsExit = true;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.i(TAG, "doInBackground");
            // Each loop pass sleeps about 10 ms and takes one tick, so a count of 2000 allows
            // roughly 2000 × 10 ms before the loop ends and false is returned.
            int time = params[0];
            while (time > 0) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    /* Ignore */
                }
                --time;
                // The flag is checked after every sleep, so setExit ends the loop within about one
                // tick.
                if (mIsExit) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "onPostExecute");
            super.onPostExecute(result);
            if (result == false) {
                doFail();
            }
        }
    }

    /**
     * Picks a back end: the Samsung adapter on API level 35 and above, otherwise the standard
     * NfcAdapter or SemCompat depending on the SEP API version. On 35 and above with no Samsung
     * adapter nothing is disabled, so no state broadcast arrives and the watchdog fails the test.
     */
    private void disableNFC() {
        if (Build.VERSION.SDK_INT >= 35) {
            if (mSamsungNfcAdapter != null) {
                /* Restore ReaderOption to what we saved */
                mSamsungNfcAdapter.enableReaderOption(mIsReaderOptionEnabled);
                Log.i(TAG, "SamsungNfcAdapter ReaderOption restored to " + mIsReaderOptionEnabled);
                mSamsungNfcAdapter.disable();
                Log.i(TAG, "SamsungNfcAdapter disabled");
            }
        } else if (SEPVerManager.getSEPApiVer() < 2402) {
            mNfcAdapter.disable();
        } else {
            SemCompat.semDisable(mNfcAdapter);
        }
    }

    /**
     * Mirrors disableNFC's back-end choice; on API level 35 and above ReaderOption is set to true
     * before enabling.
     */
    private void enableNFC() {
        if (Build.VERSION.SDK_INT >= 35) {
            if (mSamsungNfcAdapter != null) {
                /* Enable and set ReaderOption to true */
                mSamsungNfcAdapter.enableReaderOption(true);
                mSamsungNfcAdapter.enable();
                Log.i(TAG, "SamsungNfcAdapter enabled, ReaderOption true");
            }
        } else if (SEPVerManager.getSEPApiVer() < 2402) {
            mNfcAdapter.enable();
        } else {
            SemCompat.semEnable(mNfcAdapter);
        }
    }

    /**
     * Each outcome helper finishes the activity and records a GD result; all except doNS also send
     * an "Nfc||x&&x" string with the outcome name.
     */
    private void doNA() {
        finish();
        sendDiagResult("Nfc||na&&na");
        setGdResult(ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        finish();
        setGdResult(ResultType.NS);
    }

    private void doSkip() {
        finish();
        sendDiagResult("Nfc||skip&&skip");
        setGdResult(ResultType.USKIP);
        Log.i(TAG, "[total count] Skip");
    }

    private void doFail() {
        finish();
        sendDiagResult("Nfc||fail&&fail");
        setGdResult(ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

    private void doPass() {
        Log.i(TAG, "test pass and go to next TC");
        finish();
        sendDiagResult("Nfc||pass&&pass");
        setGdResult(ResultType.PASS);
        Log.i(TAG, "[total count] pass");
    }

    /**
     * On API level 35 and above a missing Samsung adapter is reported as STATE_OFF, so onCreate
     * then calls enableNFC, which does nothing in that case.
     */
    private int getNfcStatus() {
        if (Build.VERSION.SDK_INT >= 35) {
            if (mSamsungNfcAdapter != null) {
                return mSamsungNfcAdapter.getAdapterState();
            } else {
                return NfcAdapter.STATE_OFF;
            }
        } else if (SEPVerManager.getSEPApiVer() < 2402) {
            return mNfcAdapter.getAdapterState();
        } else {
            return SemCompat.semGetAdapterState(mNfcAdapter);
        }
    }

    /**
     * Only a recorded STATE_OFF turns the adapter off again; any other recorded state leaves NFC
     * on. The status-5 branch undoes exactly the reader mode and NDEF push that onCreate turned on
     * for the same status.
     */
    private void restoreLastSavedNfcStatus() {
        if (mLastSavedStatus == NfcAdapter.STATE_OFF) {
            disableNFC();
            Log.i(TAG, "NfcAdapter is disabled");
        } else if (Build.VERSION.SDK_INT < 35 && mLastSavedStatus == 5 && SEPVerManager.getSEPApiVer() >= 2701) {
            SemCompat.semDisableReaderMode(mNfcAdapter);
            SemCompat.semDisableNdefPush(mNfcAdapter);
            Log.i(TAG, "NfcAdapter reader mode is disabled");
        }

        /* Restore ReaderOption only if it was not OFF */
        if (mLastSavedStatus != NfcAdapter.STATE_OFF) {
            if (Build.VERSION.SDK_INT >= 35) {
                if (mSamsungNfcAdapter != null) {
                    /* Restore ReaderOption to what we saved */
                    mSamsungNfcAdapter.enableReaderOption(mIsReaderOptionEnabled);
                    Log.i(TAG, "SamsungNfcAdapter ReaderOption restored to " + mIsReaderOptionEnabled);
                }
            }
        }
    }

    /**
     * Returns true when the device has no default NFC adapter or lacks the NFC system feature;
     * being static, it can be checked without creating this activity.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager info, GDBundle bundle) {
        if (NfcAdapter.getDefaultAdapter(context) == null ||
                !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Log.i(TAG, "NFC Support: " + this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));

        // Reset before the try block, so that a failure inside it leaves known values.
        mSamsungNfcAdapter = null;
        mIsReaderOptionEnabled = false;
        try {
            if (Build.VERSION.SDK_INT >= 35) {
                mSamsungNfcAdapter = SamsungNfcAdapter.getDefaultAdapter(this);
                // The method is looked up at run time on the adapter's class; if it is absent, or
                // mNfcAdapter is null, the call throws, the catch below logs it, and the
                // enableReaderOption(true) below is skipped, even though mSamsungNfcAdapter may
                // already be set.
                mIsReaderOptionEnabled = (Boolean) mNfcAdapter.getClass().getMethod("isReaderOptionEnabled").invoke(mNfcAdapter);
                Log.i(TAG, "isReaderOptionEnabled " + mIsReaderOptionEnabled);
                if (mSamsungNfcAdapter != null) {
                    /* Enable and set ReaderOption to true */
                    mSamsungNfcAdapter.enableReaderOption(true);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "SamsungNfcAdapter Exception: e=" + e.getMessage());
        } catch (Error e) {
            Log.i(TAG, "SamsungNfcAdapter Error: e=" + e.getMessage());
        }

        // Unsupported devices end with NS before any adapter state is read or changed.
        if (isExceptedTest(getDiagCode()) ||
                mNfcAdapter == null ||
                !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            doNS();
            return;
        }
        // Read before enableNFC so that the state from before the test is preserved for restoring.
        mLastSavedStatus = getNfcStatus();

        if (mLastSavedStatus == NfcAdapter.STATE_OFF) {
            Log.i(TAG, "NFC was not enabled");
            try {
                enableNFC();
            } catch (Exception e) {
                e.printStackTrace();
                doFail();
                return;
            }
        }
        // The status-5 case needs reader mode and NDEF push turned on explicitly;
        // restoreLastSavedNfcStatus turns them off again under the same conditions.
        if (SEPVerManager.getSEPApiVer() >= 2701 && Build.VERSION.SDK_INT < 35) {
            if (mLastSavedStatus == 5) {
                SemCompat.semEnableReaderMode(mNfcAdapter);
                SemCompat.semEnableNdefPush(mNfcAdapter);
                Log.i(TAG, "NFC on from cardmode");
            }
        }

        setContentView(R.layout.nfc_read);

        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_NFC), getResources().getString(R.string.IDS_FAULTY_SUB_NFC_GUIDE));
        setResultPopupStyle(ResultPopupStyle.FAIL);

        Log.i(TAG, "MobileDoctor_Check_NFCReadActivity Start");

        /* check for nfc intent */
        resolveIntent(getIntent());

        // Points back at this activity with SINGLE_TOP, so foreground dispatch delivers tags to
        // onNewIntent instead of starting a new instance; FLAG_MUTABLE lets the system add the tag
        // extras.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0 | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * The receiver and the watchdog are set up before disableNFC, so the STATE_OFF broadcast
     * cannot arrive before anything is listening and the wait is always bounded.
     */
    private boolean startNfcOnOffTest() {
        Log.i(TAG, "start nfc on off test");
        /* register adapter state */
        mNfcBroadcastReceiver = new NfcBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // On O and later the registerReceiver overload with a flags argument is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(mNfcBroadcastReceiver, mIntentFilter, 2);
        } else {
            this.registerReceiver(mNfcBroadcastReceiver, mIntentFilter);
        }

        /* fail if NFC does not come back on within about 20 s */
        mResultTimer = new ResultTimer();
        mResultTimer.execute(2000);

        try {
            /* disable adapter */
            Log.i(TAG, "NFC is disabling");
            disableNFC();
        } catch (Exception e) {
            e.printStackTrace();
            doFail();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "nfc onResume");
        if (mNfcAdapter != null) {
            // Null filters and tech lists give this activity every discovered tag while it is in
            // front.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            Log.i(TAG, "enableForegroundDispatch");
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "nfc onPause");
        super.onPause();
        if (mNfcAdapter != null) {
            // Paired with onResume, so dispatch is active only while the activity is in the
            // foreground.
            mNfcAdapter.disableForegroundDispatch(this);
            Log.i(TAG, "disableForegroundDispatch");
        }
    }

    private void resolveIntent(Intent intent) {
        Log.i(TAG, "resolveIntent");
        String action = intent.getAction();

        // Any of the three discovery actions counts as a read; the result never depends on the
        // tag's content.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // Unknown tag type
                Log.i(TAG, "Unknown_NFC_tag_type");
                Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            }

            // On API level 28 and above a tag read leads into the adapter off/on cycle; below
            // that, a tag read alone passes.
            if (Build.VERSION.SDK_INT >= 28) {
                startNfcOnOffTest();
            } else {
                Log.i(TAG, "skip to start nfc on off test.");
                doPass();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        resolveIntent(intent);
    }

    @Override
    public void mOnClick(View v) {
        // No pass button is handled here; a pass comes only from a tag read followed by the
        // adapter cycle.
        switch (v.getId()) {
            case R.id.btn_fail:
                doFail();
                break;
            case R.id.btn_skip:
                doSkip();
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Ends the watchdog, so a screen already ended by skip or fail reports no second fail.
        if (mResultTimer != null) {
            mResultTimer.setExit();
            // cancel(false) does not interrupt the sleeping thread; setExit above is what ends the
            // loop.
            mResultTimer.cancel(false);
        }
        // Runs after the watchdog is stopped, so restoring the adapter state cannot lead to a
        // timed-out fail.
        restoreLastSavedNfcStatus();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_APP_SWITCH)) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            // The menu popup shows only FAIL while the adapter is off, and FAIL_SKIP otherwise.
            if(getNfcStatus() == NfcAdapter.STATE_OFF) {
                setResultPopupStyle(ResultPopupStyle.FAIL);
            } else {
                setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the outcome to a string for both the read and the write keys; NS and any other type
     * keep "0".
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AM", "NFC", Utils.getResultString(result));

        String gdResult = "0";
        if(result == ResultType.PASS) {
            gdResult = "pass";
        } else if(result == ResultType.FAIL) {
            gdResult = "fail";
        } else if(result == ResultType.NA) {
            gdResult = "na";
        } else if(result == ResultType.USKIP) {
            gdResult = "skip";
        }

        resultTxt.addValue("Result_Read", gdResult);
        resultTxt.addValue("Result_Write", gdResult);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle failedAction) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int code) {
        setGdResult(result);
    }
}
