/*
 * Runs a manual sound-mute diagnostic for a pair of earbuds and reports PASS, CHECK, FAIL, NA, NS
 * or a user FAIL/SKIP. When the diagnostics service binds, the activity takes the hearable
 * manager, registers the SPP listener and, if the buds are connected, picks a check; otherwise a
 * later BT_STATUS_CONNECTED message makes the same choice. On models that support log tracing,
 * checkSoundMuteOfBudsEx reads per-earbud media and call mute records from BudsLogManager, after
 * the log trace dialog has run if logging is not done. Other models use checkSoundMuteOfDb, which
 * groups report-database mute rows by hour. Every outcome goes through setGdResult, which
 * unregisters the listener, stores the result and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsLogManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.SoundMuteCallInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.SoundMuteInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.SoundMuteMediaInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DiagnosticsUnitAnno(DiagCode = "RAD", DiagOrder = 40020, DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_SoundMute extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_SoundMute";

    /**
     * Stays null until onDiagnosticsServiceConnected assigns it. onDestroy, setGdResult and the
     * click handlers guard against null, but updateConnectionStatus and the listener do not, so
     * they must only run after the service has bound.
     */
    private HearableManager mHearableManager = null;
    /**
     * The supported-item check against SpecificationFactory uses this item; an unsupported model
     * ends the test with NS.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.SOUND_MUTE;

    /**
     * Registered in onDiagnosticsServiceConnected and unregistered in setGdResult and onDestroy.
     * Once a result is set, further Bluetooth status changes no longer reach this activity.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
        }

        @Override
        public void onBtStatusMessage(MessageType msgType) {
            // Any status other than the three handled cases leaves the screen and the test
            // unchanged.
            switch (msgType) {
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // A disconnect only updates the screen and asks for a connection. The test
                    // waits for the next BT_STATUS_CONNECTED instead of ending.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    // Same decision sequence as onDiagnosticsServiceConnected, so a connection
                    // made after start runs the same check as one that already existed.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                        return;
                    }

                    if (SpecificationFactory.getInstance().isSupported(HearableTestItem.LOG_TRACE)) {
                        TextView btnTestMethod = findViewById(R.id.textViewTestMethod);

                        btnTestMethod.setText("");

                        // Once log collection is done, cancelReconnectDevice is called before the
                        // records are evaluated. This branch is the one reached after
                        // onActivityResult calls tryToReconnectDevice.
                        if (BudsLogManager.instance().isDone()) {
                            mHearableManager.cancelReconnectDevice();
                            checkSoundMuteOfBudsEx();
                        } else {
                            // The dialog starts log collection. Its result comes back through
                            // onActivityResult, and the later reconnect brings control back here.
                            mHearableManager.showBudsLogTraceDialog(MobileDoctor_Manual_Hearable_SoundMute.this);
                        }
                        // Returns so models with log tracing never fall through to the database
                        // check.
                        return;
                    }

                    updateTestStep(TEST_STEP.REQUESTING);

                    // Models without log tracing judge sound mute from the report database only.
                    checkSoundMuteOfDb();
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(componentName, iBinder);
        // The manager is fetched and the listener registered before the status is read. Any
        // connection change after this point therefore arrives through mSppListener.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // When the buds are not yet connected, no check runs here; mSppListener starts it on
        // BT_STATUS_CONNECTED.
        if (mHearableManager.isConnected()) {

            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
                return;
            }

            if (SpecificationFactory.getInstance().isSupported(HearableTestItem.LOG_TRACE)) {
                TextView btnTestMethod = findViewById(R.id.textViewTestMethod);

                btnTestMethod.setText("");

                // Unlike the listener branch, cancelReconnectDevice is not called here, because no
                // reconnect has been requested at this point.
                if (BudsLogManager.instance().isDone()) {
                    checkSoundMuteOfBudsEx();
                } else {
                    mHearableManager.showBudsLogTraceDialog(this);
                }
                return;
            }

            updateTestStep(TEST_STEP.REQUESTING);

            checkSoundMuteOfDb();
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate() returns true, the layout is never set and none of the setup below
        // runs.
        if (handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_sound_mute);

        Log.i(TAG, "onCreate()");

        this.setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        TextView btnTestMethod = findViewById(R.id.textViewTestMethod);
        // Shows the test method text. Models with log tracing later clear it to an empty string
        // once connected.
        btnTestMethod.setText(getString(R.string.IDS_HEARABLE_TEST_METHOD_1));

        // The test ends with NA before any Bluetooth work when the diag code is excluded or the
        // report database holds no sound-mute rows. mHearableManager is still null here, which
        // setGdResult tolerates.
        if (isExceptedTest(getDiagCode()) || MainReportDatabaseManager.HearableSoundMute.size() <= 0) {
            Log.i(TAG, "Excepted Test!");
            sendResult(Defines.ResultType.NA);
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        if(mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Four record lists are checked in turn: left media, right media, left call and right call.
     * The result starts as PASS. Any list with at least one flagged record switches it to CHECK
     * and sends one notification for that list, so up to four notifications can go out. Empty
     * lists send nothing.
     */
    private void checkSoundMuteOfBudsEx() {

        ArrayList<SoundMuteMediaInfo> leftMediaResultList = BudsLogManager.instance().getMediaSoundMuteResult(BudsLogManager.DeviceType.LEFT);
        ArrayList<SoundMuteMediaInfo> rightMediaResultList = BudsLogManager.instance().getMediaSoundMuteResult(BudsLogManager.DeviceType.RIGHT);
        ArrayList<SoundMuteCallInfo> leftCallResultList = BudsLogManager.instance().getCallSoundMuteResult(BudsLogManager.DeviceType.LEFT);
        ArrayList<SoundMuteCallInfo> rightCallResultList = BudsLogManager.instance().getCallSoundMuteResult(BudsLogManager.DeviceType.RIGHT);
        ResultType resultType = ResultType.PASS;

        Log.i(TAG, "checkSoundMuteOfBudsEx() leftMediaResultList.size() " + leftMediaResultList.size());
        if (leftMediaResultList.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteMediaInfo info : leftMediaResultList) {
                Log.i(TAG, "checkSoundMuteOfBudsEx() leftMediaResultList info = " + info.toString());
                // A media record is flagged only if all four limits hold. For example, lastRssi
                // -75, delay 130, hec 6 and crc 5 is flagged, while lastRssi -65 with the same
                // other values is not.
                if (info.getLastRssi() <= -70.0f && info.getDelay() >= 120.0f && info.getHec() >= 5
                        && info.getCrc() >= 5) {
                    Log.i(TAG, "checkSoundMuteOfBudsEx() leftMediaResultList added = " + info.toString());
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("LEFT_MEDIA_MUTE_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_LIST", soundMuteList));
            }
        }

        Log.i(TAG, "checkSoundMuteOfBudsEx() rightMediaResultList.size() " + rightMediaResultList.size());
        if (rightMediaResultList.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteMediaInfo info : rightMediaResultList) {
                Log.i(TAG, "checkSoundMuteOfBudsEx() rightMediaResultList info = " + info.toString());
                // Uses the same media limits as the left side, so both earbuds are judged alike.
                if (info.getLastRssi() <= -70.0f && info.getDelay() >= 120.0f && info.getHec() >= 5
                        && info.getCrc() >= 5) {
                    Log.i(TAG, "checkSoundMuteOfBudsEx() rightMediaResultList added = " + info.toString());
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("RIGHT_MEDIA_MUTE_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_LIST", soundMuteList));
            }
        }

        Log.i(TAG, "checkSoundMuteOfBudsEx() leftCallResultList.size() " + leftCallResultList.size());
        if (leftCallResultList.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteCallInfo info : leftCallResultList) {
                Log.i(TAG, "checkSoundMuteOfBudsEx() leftCallResultList info = " + info.toString());
                // A call record is flagged only if all three limits hold. For example, lowestRssi
                // -72, lostRatio 10 and total 500 is flagged, while total 499 is not.
                if (info.getLowestRssi() <= -70.0f && info.getLostRatio() >= 10
                    && info.getTotal() >= 500) {
                    Log.i(TAG, "checkSoundMuteOfBudsEx() leftCallResultList added = " + info.toString());
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("LEFT_CALL_MUTE_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_LIST", soundMuteList));
            }
        }

        Log.i(TAG, "checkSoundMuteOfBudsEx() rightCallResultList.size() " + rightCallResultList.size());
        if (rightCallResultList.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteCallInfo info : rightCallResultList) {
                Log.i(TAG, "checkSoundMuteOfBudsEx() rightCallResultList info = " + info.toString());
                // Uses the same call limits as the left side.
                if (info.getLowestRssi() <= -70.0f && info.getLostRatio() >= 10
                    && info.getTotal() >= 500) {
                    Log.i(TAG, "checkSoundMuteOfBudsEx() rightCallResultList added = " + info.toString());
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("RIGHT_CALL_MUTE_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_LIST", soundMuteList));
            }
        }

        waitFor(5000);

        // A single result covers all four lists, so one flagged record anywhere yields CHECK.
        sendResult(resultType);
    }

    private void checkSoundMuteOfBuds() {
        ArrayList<SoundMuteInfo> leftResultInfo = BudsLogManager.instance().getSoundMuteResult(BudsLogManager.DeviceType.LEFT);
        ArrayList<SoundMuteInfo> rightResultInfo = BudsLogManager.instance().getSoundMuteResult(BudsLogManager.DeviceType.RIGHT);
        ResultType resultType = ResultType.NA;

        if(leftResultInfo == null || rightResultInfo == null) {
            waitFor(5000);
            sendResult(resultType);
            return;
        }

        resultType = ResultType.PASS;

        if(leftResultInfo.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteInfo info : leftResultInfo) {
                if (info.getLastRssi() > -70.0f && info.getDelay() > 120.0f) {
                    info.printLog();
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("LEFT_TEST_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_HISTORY", soundMuteList));
            }
        }


        if(rightResultInfo.size() > 0) {
            List<GDBundle> soundMuteList = new ArrayList<>();
            for (SoundMuteInfo info : rightResultInfo) {
                if (info.getLastRssi() > -70.0f && info.getDelay() > 120.0f) {
                    info.printLog();
                    soundMuteList.add(info.makeBundle());
                }
            }

            if (soundMuteList.size() > 0) {
                resultType = ResultType.CHECK;
                sendDiagMessage(new GDNotiBundle("RIGHT_TEST_RESULT_BUDS").
                        putBundleList("SOUND_MUTE_HISTORY", soundMuteList));
            }
        }

        waitFor(5000);

        sendResult(resultType);
    }


    /**
     * Rows for the connected device are grouped by hour, and each hour with enough play time is
     * turned into a mute rate. Any hour above the limit fails the test and is reported. With rows
     * present but none matching this device, the map stays empty and the result is PASS.
     */
    private void checkSoundMuteOfDb() {

        ResultType resultType = ResultType.PASS;

        // An empty table gives NA, matching the check in onCreate for when this runs after a
        // reconnect.
        if (!(MainReportDatabaseManager.HearableSoundMute.size() > 0)) {
            resultType = ResultType.NA;
            sendResult(resultType);
            return;
        }

        // Play time and mute count summed per hour of the connected device's records
        Map<String, BtSoundMuteEventInfo> totalSoundMuteMap = new HashMap<>();
        for (MainReportDatabaseManager.HearableSoundMuteInfo info : MainReportDatabaseManager.HearableSoundMute) {
            Log.i(TAG, info.toString());

            // Only rows whose device name matches the connected buds' alias, ignoring case, count.
            // Rows from other devices are skipped.
            if (BudsDeviceInfo.deviceAliasName.equalsIgnoreCase(info.mDeviceName)) {
                // Both formatters are created per matching row. Parsing "yyyy-MM-dd HH:mm" and
                // re-formatting as "yyyyMMddHH" drops the minutes, so rows at HH:05 and HH:50 on
                // the same day share one key.
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat dateExtractor = new SimpleDateFormat("yyyyMMddHH");

                try {
                    Date date = formatDate.parse(info.mTime);
                    if (date == null) {
                        continue;
                    }

                    String time = dateExtractor.format(date);

                    // The first row seen for an hour creates a zeroed accumulator; later rows for
                    // that hour add to it.
                    if (!totalSoundMuteMap.containsKey(time)) {
                        totalSoundMuteMap.put(time, new BtSoundMuteEventInfo());
                    }
                    BtSoundMuteEventInfo tempValue = totalSoundMuteMap.get(time);
                    if (tempValue == null) {
                        continue;
                    }
                    tempValue.playTime += info.mPlayTime;
                    tempValue.muteCount += info.mMuteCount;
                    totalSoundMuteMap.put(time, tempValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        List<GDBundle> soundMuteList = new ArrayList<>();
        // HashMap iteration order is unspecified, so failing hours may appear in the bundle list
        // in any order.
        for (Map.Entry<String, BtSoundMuteEventInfo> entry : totalSoundMuteMap.entrySet()) {
            BtSoundMuteEventInfo tempValue = entry.getValue();
            Log.i(TAG, "Time : " + entry.getKey() + ", playTime : " + tempValue.playTime + ", muteCount : " + tempValue.muteCount);
            // Only hours with more than 3600 summed play time are judged, so shorter hours never
            // fail, whatever their mute count.
            if (tempValue.playTime > 3600) {
                // Integer math scales the count to a per-3600 rate. For example, playTime 7200 and
                // muteCount 2500 give 2500*3600/7200 = 1250, which exceeds 1000 and fails.
                // muteCount 2000 gives exactly 1000, which does not.
                int temp = tempValue.muteCount * 3600 / tempValue.playTime;
                Log.i(TAG, "Added Date : " + entry.getKey() + ", Value : " + temp);
                if (temp > 1000) {
                    resultType = ResultType.FAIL;
                    GDBundle diagItemBundle = new GDBundle("SOUND_MUTE_INFO");
                    diagItemBundle.putString("DATE", entry.getKey());
                    diagItemBundle.putInt("PLAY_TIME", tempValue.playTime);
                    diagItemBundle.putInt("MUTE_COUNT", tempValue.muteCount);
                    soundMuteList.add(diagItemBundle);

                }
            }
        }

        // The history notification is sent only when at least one hour failed.
        if (soundMuteList.size() > 0) {
            sendDiagMessage(new GDNotiBundle("TEST_RESULT_INFO_DB").
                    putBundleList("SOUND_MUTE_HISTORY", soundMuteList));
        }

        sendResult(resultType);


    }

    private void updateConnectionStatus() {

        // Dereferences mHearableManager without a null check, so it relies on the service having
        // bound first.
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textStatusConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textStatusConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textStatusConnection.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textStatusConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textStatusConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textStatusConnection.setTextColor(Color.RED);
        }
    }


    /**
     * Only the two TEST_STEP values exist, and each maps to one description string.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView description = (TextView) findViewById(R.id.textViewDescription);

        if (testStep == TEST_STEP.NOT_CONNECTED) {
            description.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (testStep == TEST_STEP.REQUESTING) {
            description.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    /**
     * Request code matched in onActivityResult to recognise the return from the log trace flow.
     */
    private static final int REQUEST_LOG_TRACE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOG_TRACE) {
            Log.i(TAG, "REQUEST_LOG_TRACE result = " + resultCode);
            // Only RESULT_OK triggers a reconnect, after waitFor(9000). Other result codes and
            // request codes leave the test waiting on the current screen.
            if (resultCode == Activity.RESULT_OK) {
                waitFor(9000);
                mHearableManager.tryToReconnectDevice(this);
            }
        }
    }

    /**
     * Per-hour accumulator used only by checkSoundMuteOfDb. Both sums start at zero, and toString
     * prints them as "playTime,muteCount".
     */
    public class BtSoundMuteEventInfo {
        public int playTime;
        public int muteCount;

        public BtSoundMuteEventInfo() {
            playTime = 0;
            muteCount = 0;
        }

        public String toString() {
            return "" + (playTime) + "," + muteCount;
        }
    }

    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING
    }

    /**
     * Single exit point for every check and button. It logs the result, then hands it to
     * setGdResult.
     */
    private void sendResult(ResultType result) {
        Log.i(TAG, "SendResult : " + result);

        setGdResult(result);
    }

    /**
     * The listener is unregistered first, so a status message arriving while the activity closes
     * cannot start another check. The result text is then built with the fixed "RA" and
     * "HearableSoundMute" labels, and the activity finishes.
     */
    private void setGdResult(ResultType resultType) {
        if(mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
	    GdResultTxt stModelResultTxt = new GdResultTxt("RA", "HearableSoundMute",Utils.getResultString(resultType));
       	setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", stModelResultTxt));
        finish();
    }

    /**
     * Any diagnostics exception ends this test with NA.
     */
    @Override
    public void handleGdException(GDBundle extraBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and extra are dropped, and the result follows the same path as every other
     * outcome.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int extra) {
        setGdResult(result);
    }

    /**
     * The fail and skip buttons end the test at once with FAIL or USKIP. Every other view id goes
     * to the base class.
     */
    @Override
    public void mOnClick(View v) {
        int i = v.getId();

        switch (i) {
            case R.id.btn_fail:
                sendResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                sendResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Ignored until the service has bound and supplied the manager.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        // When connected, this sends requestFactoryHiddenModeOff to the buds; otherwise it offers
        // the connect dialog instead.
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }
}
