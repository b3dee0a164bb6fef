/*
 * Runs a manual check on connected earbuds that counts Bluetooth disconnection events and turns
 * them into a diagnostic result. When the diagnostics service connects, the activity takes the
 * HearableManager from it, registers mSppListener and, if the buds are connected, picks one of two
 * paths. If the model supports log tracing, checkBtDisconnectOfBuds reads the buds' own logs,
 * after first showing a log-trace dialog when collection is unfinished. Otherwise
 * checkBtDisconnectOfDb reads the stored disconnection records. The listener repeats the same
 * decision when a connected status arrives, and every result goes through setGdResult, which
 * unregisters the listener, sets the result and finishes the activity.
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
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.BtDisconnectionInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsLogManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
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

@DiagnosticsUnitAnno(DiagOrder = 40010
        , DiagCode = "RAC"
        , DeviceType = DeviceType.BUDS
        , DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_BtDisconnection extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BtDisconnection";

    /**
     * Set from the diagnostics service in onDiagnosticsServiceConnected and null until then, which
     * is why onDestroy, setGdResult and both click handlers check it before use.
     */
    private HearableManager mHearableManager = null;
    /**
     * Checked against SpecificationFactory to see whether the connected model supports this test
     * at all; an unsupported model ends with NS.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.BT_DISCONNECTION;

    /**
     * Only selects the description text shown by updateTestStep; it holds no other state.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING
    }

    /**
     * Numeric link-loss codes compared with each database record's mLinkListStatus. Only codes 0,
     * 2 and 3 are counted in checkBtDisconnectOfDb; the LE and page timeout codes are never
     * counted.
     */
    private enum LINK_LOST_STATUS {
        BT_LINK_SUPERVISION_TIMEOUT(0),
        LE_LINK_SUPERVISION_TIMEOUT(1),
        BT_LMP_TIMEOUT_LOCAL(2),
        BT_LMP_TIMEOUT_REMOTE(3),
        LE_LMP_TIMEOUT(4),
        PAGE_TIMEOUT(5);

        private int num;

        LINK_LOST_STATUS(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(componentName, iBinder);

        mHearableManager = mDiagnosticsService.getHearableManager();
        // Registered before the connection check so that later status changes reach mSppListener;
        // it is removed again in onDestroy and in setGdResult.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // The same support and log-trace decision is repeated in the listener's
        // BT_STATUS_CONNECTED case, so a change to one branch usually needs the same change in the
        // other.
        if (mHearableManager.isConnected()) {
            if (SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                if (SpecificationFactory.getInstance().isSupported(HearableTestItem.LOG_TRACE)) {
                    ((TextView) findViewById(R.id.textViewTestMethod)).setText("");

                    // If the buds' log collection has not finished, the dialog is shown instead;
                    // onActivityResult then handles its outcome and the listener re-enters this
                    // decision on the next connected status.
                    if (BudsLogManager.instance().isDone()) {
                        checkBtDisconnectOfBuds();
                    } else {
                        mHearableManager.showBudsLogTraceDialog(this);
                    }
                } else {
                    updateTestStep(TEST_STEP.REQUESTING);
                    checkBtDisconnectOfDb();
                }
            } else {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
            }
        } else {
            // With no connection the test waits for a BT_STATUS_CONNECTED message or for the user
            // to use the connect or reset buttons.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, setup stops here and no layout is set.
        if (handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_bt_disconnection);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        ((TextView) findViewById(R.id.textViewTestMethod)).setText(getString(R.string.IDS_HEARABLE_TEST_METHOD_1));

        // Excepted Test
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            // An excepted diagnostic code ends the test at once with NA, before any service
            // connection work.
            sendResult(Defines.ResultType.NA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Judges disconnections from the buds' own logs, one side at a time. The result stays NA if
     * either side's list is null. Otherwise it starts as PASS and becomes CHECK when any event on
     * either side has RSSI above -70. For example, an event at -65 counts, while events at -70 or
     * -80 do not. Each side with at least one counted event sends its own notification with those
     * events.
     */
    private void checkBtDisconnectOfBuds() {
        ArrayList<BtDisconnectionInfo> leftResult = BudsLogManager.instance().getBtDisconnectionResult(BudsLogManager.DeviceType.LEFT);
        ArrayList<BtDisconnectionInfo> rightResult = BudsLogManager.instance().getBtDisconnectionResult(BudsLogManager.DeviceType.RIGHT);

        Defines.ResultType result = Defines.ResultType.NA;

        if (leftResult != null && rightResult != null) {
            result = Defines.ResultType.PASS;
            if (leftResult.size() > 0) {
                List<GDBundle> leftList = new ArrayList<>();
                for (final BtDisconnectionInfo info : leftResult) {
                    // The strict -70 threshold matches the one used for database records, so the
                    // boundary value -70 is never reported.
                    if (info.getRssi() > -70.0F) {
                        info.printLog();
                        leftList.add(info.makeBundle());
                    }
                }
                if(leftList.size() > 0) {
                    result = Defines.ResultType.CHECK;
                    sendDiagMessage(new GDNotiBundle("LEFT_TEST_RESULT_BUDS")
                            .putBundleList("DISCONNECTION_HISTORY", leftList));
                }
            }

            if (rightResult.size() > 0) {
                List<GDBundle> rightList = new ArrayList<>();
                for (final BtDisconnectionInfo info : rightResult) {
                    if (info.getRssi() > -70.0F) {
                        info.printLog();
                        rightList.add(info.makeBundle());
                    }
                }
                if(rightList.size() > 0) {
                    result = Defines.ResultType.CHECK;
                    sendDiagMessage(new GDNotiBundle("RIGHT_TEST_RESULT_BUDS")
                            .putBundleList("DISCONNECTION_HISTORY", rightList));
                }
            }
        }
        waitFor(5000L);
        sendResult(result);
    }

    /**
     * Groups the stored disconnection records for the connected buds by calendar day and fails
     * when any day has more than 20 counted events. An empty record list ends with NA before any
     * grouping. Example: one day with 12 supervision timeouts, 5 local and 4 remote LMP timeouts
     * totals 21 and gives FAIL, while a total of 20 stays PASS.
     */
    private void checkBtDisconnectOfDb() {
        Defines.ResultType result = Defines.ResultType.PASS;

        if (MainReportDatabaseManager.HearableBtDisconnection.size() <= 0) {
            Log.i(TAG, "There's no HearableBtDisconnection");
            sendResult(Defines.ResultType.NA);
            return;
        }

        Map<String, BtDisconnectionEventInfo> disconnectionEvent = new HashMap<>();

        for (MainReportDatabaseManager.HearableBtDisconnectionInfo info : MainReportDatabaseManager.HearableBtDisconnection) {

            Log.i(TAG, info.toString());
            // Records only count when the name matches the buds' alias, ignoring case, and the
            // RSSI is strictly above -70.
            if (BudsDeviceInfo.deviceAliasName.equalsIgnoreCase(info.mDeviceName)
                    && info.mRSSI > -70.0) {
                // The minute-precision time is reformatted to yyyyMMdd, so events at different
                // hours of the same day share one map key.
                SimpleDateFormat prototypeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date date = prototypeFormat.parse(info.mTime);
                    String dateFormat = "yyyyMMdd";
                    String strDateConverted = new SimpleDateFormat(dateFormat).format(date);

                    // The day's entry is created before the link-loss code is checked, so a
                    // matching record with an uncounted code still adds that day to the report
                    // with zero counts.
                    if (!disconnectionEvent.containsKey(strDateConverted)) {
                        disconnectionEvent.put(strDateConverted, new BtDisconnectionEventInfo());
                    }
                    BtDisconnectionEventInfo eventInfo = disconnectionEvent.get(strDateConverted);
                    if (eventInfo == null) {
                        continue;
                    }

                    if (info.mLinkListStatus == LINK_LOST_STATUS.BT_LINK_SUPERVISION_TIMEOUT.getNum()) {
                        eventInfo.btLinkSuperVisionTimeout++;
                        disconnectionEvent.put(strDateConverted, eventInfo);

                    } else if (info.mLinkListStatus == LINK_LOST_STATUS.BT_LMP_TIMEOUT_LOCAL.getNum()) {
                        eventInfo.btLmpTimeoutLocal++;
                        disconnectionEvent.put(strDateConverted, eventInfo);

                    } else if (info.mLinkListStatus == LINK_LOST_STATUS.BT_LMP_TIMEOUT_REMOTE.getNum()) {
                        eventInfo.btLmpTimeoutRemote++;
                        disconnectionEvent.put(strDateConverted, eventInfo);
                    }
                    Log.i(TAG, "Date : " + strDateConverted);


                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                } catch (NullPointerException nullE) {
                    nullE.printStackTrace();
                }
            }
        }

        List<GDBundle> arrayList = new ArrayList<>();
        // HashMap iteration gives no date order, so the day bundles are sent in no particular
        // sequence.
        for (Map.Entry<String, BtDisconnectionEventInfo> entry : disconnectionEvent.entrySet()) {
            BtDisconnectionEventInfo eventInfo = entry.getValue();
            // A single day above 20 is enough for FAIL; totals from different days are never added
            // together.
            if (eventInfo.getTotlaNum() > 20) {
                result = Defines.ResultType.FAIL;
            }

            GDBundle bundle = new GDBundle("DISCONNECTION_INFO");
            bundle.putString("DATE", entry.getKey());
            bundle.putInt("LINK_SUPER_VISION_TIMEOUT", eventInfo.btLinkSuperVisionTimeout);
            bundle.putInt("LMP_TIMEOUT_LOCAL", eventInfo.btLmpTimeoutLocal);
            bundle.putInt("LMP_TIMEOUT_REMOTE", eventInfo.btLmpTimeoutRemote);
            arrayList.add(bundle);
        }

        // The notification is sent only when at least one day was recorded, including days whose
        // counts are all zero.
        if(arrayList.size() > 0){
            sendDiagMessage(new GDNotiBundle("TEST_RESULT_INFO_DB")
                    .putBundleList("DISCONNECTION_HISTORY", arrayList));
        }

        sendResult(result);
    }

    /**
     * Per-day counters for one yyyyMMdd key; the trailing comments give the LINK_LOST_STATUS code
     * each field counts.
     */
    public class BtDisconnectionEventInfo {
        public int btLinkSuperVisionTimeout = 0; // 0
        public int btLmpTimeoutLocal = 0; // 2
        public int btLmpTimeoutRemote = 0; // 3

        public String toString() {
            return btLinkSuperVisionTimeout + "," + btLmpTimeoutLocal + "," + btLmpTimeoutRemote;
        }

        /**
         * This sum of the three counters is what checkBtDisconnectOfDb compares against the limit
         * of 20.
         */
        public int getTotlaNum() {
            return btLinkSuperVisionTimeout + btLmpTimeoutLocal + btLmpTimeoutRemote;
        }

    }

    /**
     * Shows the connected or disconnected image and a blue or red status text, based only on the
     * manager's current isConnected state.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(final TEST_STEP step) {
        TextView description = (TextView) findViewById(R.id.textViewDescription);

        if (step == TEST_STEP.NOT_CONNECTED) {
            description.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.REQUESTING) {
            description.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    /**
     * Request code 1 belongs to the log-trace dialog. On RESULT_OK the activity waits 9000 ms and
     * then asks the manager to reconnect; a later BT_STATUS_CONNECTED message repeats the support
     * checks and, if logs are done, cancels the reconnect and runs checkBtDisconnectOfBuds. Any
     * other result code leaves the screen waiting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the log trace dialog
        if (requestCode == 1) {
            Log.i(TAG, "REQUEST_LOG_TRACE result = " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                waitFor(9000L);
                mHearableManager.tryToReconnectDevice(this);
            }
        }
    }

    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult : " + result);
        setGdResult(result);
    }

    /**
     * The listener is unregistered first, so no further status message can start another check
     * after a result has been chosen. The result text uses the fixed code "RA" and the string form
     * of the result.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableBtDisconnection", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Hearable_BtDisconnection.this,
                Utils.getResultString(result), getDiagCode(), "", resultTxt));
        finish();
    }

    /**
     * Any reported diagnostics exception ends the test with NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int countKey) {
        // The bundle and count key are ignored; only the result type is kept.
        setGdResult(result);
    }


    ISppMessageListener mSppListener = new ISppMessageListener() {

        // SPP data messages are ignored; only Bluetooth status messages affect this test.
        @Override
        public void onSppMessage(ReceivedMsgInfo info) {

        }

        @Override
        public void onBtStatusMessage(MessageType msg) {
            switch (msg) {
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        if (SpecificationFactory.getInstance().isSupported(HearableTestItem.LOG_TRACE)) {

                            ((TextView) findViewById(R.id.textViewTestMethod)).setText("");

                            if (BudsLogManager.instance().isDone()) {
                                // Stops a pending reconnect, such as the one started after the
                                // log-trace dialog, before the check finishes the activity.
                                mHearableManager.cancelReconnectDevice();
                                checkBtDisconnectOfBuds();
                            } else {
                                mHearableManager.showBudsLogTraceDialog(MobileDoctor_Manual_Hearable_BtDisconnection.this);
                            }
                        } else {
                            updateTestStep(TEST_STEP.REQUESTING);
                            checkBtDisconnectOfDb();
                        }
                    } else {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing until the service connection has supplied the manager.
     */
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected this asks the buds to leave factory hidden mode; otherwise it offers the
     * connect dialog instead.
     */
    public void onClickReset(View v) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        // Skip ends with USKIP and fail ends with FAIL, both through sendResult; any other view is
        // passed to the base class.
        switch (v.getId()) {
            case R.id.btn_skip:
                sendResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            case R.id.btn_fail:
                sendResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }
}
