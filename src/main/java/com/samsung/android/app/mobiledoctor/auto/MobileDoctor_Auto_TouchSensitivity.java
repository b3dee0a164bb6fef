/*
 * Classifies the touch panel's short-test type, then relays touch sensitivity traffic between the
 * host and a manual test activity. Initialize registers the host listener and a receiver for value
 * and type broadcasts. startDiagnosis either sets the type from the model name or starts a chain
 * of panel commands through the shared scheduler, whose responses arrive in mTspListener. Each
 * decided type goes to the host as a TSP_SHORT_TYPE notice and the unit passes. Host START and
 * KEEP_CHECK messages become an activity launch or broadcasts, and onDestroy sends FINISH and
 * unregisters the receiver.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.GdTspCmdScheduler;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_TouchSensitivity;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AIZ", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Auto_TouchSensitivity extends MobileDoctorBase {
    /**
     * Broadcast actions shared with the manual activity: KEEP_CHECK and FINISH are sent out, while
     * VALUE and TYPE are received.
     */
    private final String ACTION_TOUCH_SENSITIVITY_KEEP_CHECK = "com.samsung.android.app.mobiledoctor.action" + ".ACTION_TOUCH_SENSITIVITY_KEEP_CHECK";
    private final String ACTION_TOUCH_SENSITIVITY_FINISH = "com.samsung.android.app.mobiledoctor.action" + ".ACTION_TOUCH_SENSITIVITY_FINISH";
    private final String ACTION_TOUCH_SENSITIVITY_VALUE = "com.samsung.android.app.mobiledoctor.action" + ".ACTION_TOUCH_SENSITIVITY_VALUE";
    private final String ACTION_TOUCH_SENSITIVITY_TYPE = "com.samsung.android.app.mobiledoctor.action" + ".ACTION_TOUCH_SENSITIVITY_TYPE";
    /**
     * Panel commands are tried in this order: CS raw read, then raw data read, then the ghost
     * variant. A response is matched to its command by containing the command name.
     */
    private final String CS_RAW_READ_ALL_CMD = "run_cs_raw_read_all";
    private final String RAW_DATA_READ_ALL_CMD = "run_rawdata_read_all";
    private final String RAW_DATA_GHOST_READ_ALL_CMD = "run_rawdata_read_all_for_ghost";
    /**
     * NEED_CHECK is the only negative value; it marks that another command was requested and the
     * type is still open. The other values are final types sent to the host.
     */
    private final int NEED_CHECK = -1;
    private final int NOT_SUPPORT = 0;
    private final int S8_N8 = 1;
    private final int S9_OLD_MR = 2;
    private final int NEWEST = 3;
    private final int NEWEST_FOLD = 4;

    /**
     * As an int field this starts at 0, the same as NOT_SUPPORT, until a diagnosis sets it; the
     * START host message reads it.
     */
    int mTspType;
    private final String TAG = this.getClass().getSimpleName();
    private GdTspCmdScheduler mTspCmdScheduler = null;
    private final GdTspCmdScheduler.OnTspResponseListener mTspListener = new GdTspCmdScheduler.OnTspResponseListener() {
        @Override
        public void onTspResponseCompleted(String value, boolean isFolded) {
            Log.i(TAG, "onTspResponse : " + value);

            // The raw data branch must exclude the ghost command because "run_rawdata_read_all" is
            // a prefix of "run_rawdata_read_all_for_ghost". A response naming none of the commands
            // gives NOT_SUPPORT.
            if (value.contains(CS_RAW_READ_ALL_CMD)) {
                mTspType = getTspShortTypeGd(value, isFolded);
            } else if (value.contains(RAW_DATA_READ_ALL_CMD) && !value.contains(RAW_DATA_GHOST_READ_ALL_CMD)) {
                mTspType = getTspShortTypeRawDataGd(value);
            } else if (value.contains(RAW_DATA_GHOST_READ_ALL_CMD)) {
                mTspType = getTspShortTypeForGhostGd(value);
            } else {
                mTspType = NOT_SUPPORT;
            }

            Log.i(TAG, "onTspResponseCompleted() ] TspType : " + mTspType);

            //-1 -> check ghost -> judge
            if (mTspType >= NOT_SUPPORT) {
                // Reached for every decided type, including NOT_SUPPORT, so the unit passes
                // whenever classification ends; on NEED_CHECK the response to the next command
                // finishes it.
                GDNotiBundle rBundle = new GDNotiBundle("TSP_SHORT_TYPE");
                rBundle.putInt("TSP_TYPE", mTspType);
                rBundle.putInt("ANDROID_VERSION", Build.VERSION.SDK_INT);
                sendDiagMessage(rBundle);
                setGdResult(Defines.ResultType.PASS);
            } else {
                Log.i(TAG, "onTspResponseCompleted() ] NEED_CHECK, waiting for next response");
            }
        }
    };

    private final BroadcastReceiver touchSensitivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Values and types from the manual activity are forwarded to the host unchanged; a
            // missing extra becomes an empty string or 0.
            if (action.equals(ACTION_TOUCH_SENSITIVITY_VALUE)) {
                Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_VALUE enter");
                String valueForGraph = bundle.getString("TOUCH_VALUE", "");
                GDNotiBundle response = new GDNotiBundle("TSP_TOUCH_VALUE");
                response.putString("TOUCH_VALUE", valueForGraph);
                sendDiagMessage(response);
            } else if (action.equals(ACTION_TOUCH_SENSITIVITY_TYPE)) {
                Log.i(TAG, "TOUCH_TYPE enter");
                int touchType = bundle.getInt("TOUCH_TYPE", 0);
                Log.i(TAG, "touchType : " + touchType);
                GDNotiBundle response = new GDNotiBundle("TSP_TOUCH_TYPE");
                response.putInt("TOUCH_TYPE", touchType);
                sendDiagMessage(response);
            }
        }
    };

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                String messageName = message.getWhat();
                if(messageName.contentEquals("TOUCH_SENSITIVITY_START")) {
                    boolean isStart = message.getBoolean("IS_START", false);
                    Log.i(TAG, "TOUCH_SENSITIVITY_START enter isStart : " + isStart);
                    // A true flag launches the manual activity; a false flag asks it to finish
                    // through the FINISH broadcast.
                    if(isStart) {
                        Log.i(TAG, "MobileDoctor_Manual_TouchSensitivity startActivity send intent");
                        Intent intent = new Intent(mContext, MobileDoctor_Manual_TouchSensitivity.class);
                        // The activity is started from a context that is not an activity, so it
                        // needs a new task; it is also kept out of recents.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Models matched by checkTspTypeLaterModel get no TSP_TYPE extra; others
                        // get the type from the last diagnosis, or 0 if none ran.
                        if(!checkTspTypeLaterModel()) {
                            intent.putExtra("TSP_TYPE", mTspType);
                        }
                        mContext.startActivity(intent);
                    }
                    else {
                        Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_FINISH send intent");
                        Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_FINISH);
                        mContext.sendBroadcast(intent);
                    }
                }
                else if(messageName.contentEquals("TOUCH_SENSITIVITY_KEEP_CHECK")) {
                    Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_KEEP_CHECK send intent");
                    Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_KEEP_CHECK);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    };

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
        // Host messages and activity broadcasts are connected here, before any diagnosis, so
        // traffic can arrive while the command chain is still running.
        setHostNotificationListener(mHostNotificationListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TOUCH_SENSITIVITY_VALUE);
        filter.addAction(ACTION_TOUCH_SENSITIVITY_TYPE);
        // From SDK 26 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it; otherwise the plain form is used.
        if (Build.VERSION.SDK_INT >= 26) {
            this.mContext.registerReceiver(touchSensitivityReceiver, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.mContext.registerReceiver(touchSensitivityReceiver, new IntentFilter(filter));
        }
    }

    @Override
    public void onDestroy(Context mContext, GDBundle message) {
        Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_FINISH send intent");
        // FINISH is broadcast before the receiver registered in Initialize is released.
        Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_FINISH);
        this.mContext.sendBroadcast(intent);
        this.mContext.unregisterReceiver(touchSensitivityReceiver);
    }

    private boolean checkTspTypeLaterModel() {
        // Models whose name starts with either prefix skip the command chain and are treated as
        // NEWEST.
        return Build.MODEL.startsWith("SM-S90") || Build.MODEL.startsWith("SM-S91");
    }

    @Override
    public void startDiagnosis(GDBundle message) {
        Log.i(TAG, "startDiagnosis");
        // An excepted test records NA, and a model with any listed prefix below records NS;
        // neither sends a type notice to the host.
        if(isExceptedTest(getDiagCode())){
            setGdResult(Defines.ResultType.NA);
            return;
        }
        if(Build.MODEL.startsWith("SM-G78") || Build.MODEL.startsWith("SM-A426")
                || Build.MODEL.startsWith("SM-A22") || Build.MODEL.startsWith("SM-A31")
                || Build.MODEL.startsWith("SM-T73") || Build.MODEL.startsWith("SM-M42")
                || Build.MODEL.startsWith("SM-T27") || Build.MODEL.startsWith("SM-A13")
                || Build.MODEL.startsWith("SM-A41") || Build.MODEL.startsWith("SM-P61")
                || Build.MODEL.startsWith("SM-G99") || Build.MODEL.startsWith("SM-A23")
                || Build.MODEL.startsWith("SM-P20") || Build.MODEL.startsWith("SM-A52")
                || Build.MODEL.startsWith("SM-A54") || Build.MODEL.startsWith("SM-A155")) {
            Log.i(TAG, "startDiagnosis Build.MODEL exception : " + Build.MODEL);
            Log.i(TAG, "startDiagnosis NS exception");
            setGdResult(Defines.ResultType.NS);
            return;
        }
        if(!checkTspTypeLaterModel()) {
            // The listener is set before the first request so that the CS raw response reaches
            // mTspListener under this unit's diag code.
            mTspCmdScheduler = mDiagnosticsService.getGdTspCmdScheduler();
            mTspCmdScheduler.setOnTspCommandListener(getDiagCode(), mTspListener);
            mTspCmdScheduler.requestTspCommand(getDiagCode(), CS_RAW_READ_ALL_CMD);
        }
        else {
            Log.i(TAG, "startDiagnosis checkTspTypeLaterModel");
            mTspType = NEWEST;
            GDNotiBundle rBundle = new GDNotiBundle("TSP_SHORT_TYPE");
            rBundle.putInt("TSP_TYPE", mTspType);
            rBundle.putInt("ANDROID_VERSION", Build.VERSION.SDK_INT);
            sendDiagMessage(rBundle);
            Log.i(TAG, "startDiagnosis PASS TspType : " + mTspType);
            setGdResult(Defines.ResultType.PASS);
        }
    }

    private int getTspShortTypeGd(String value, boolean isFolded) {
        String[] data=null;
        try {
            // Checked first: any "NA" in the response ends the chain as NOT_SUPPORT, even when the
            // response also has many fields.
            if(value.contains("NA")) {
                Log.i(TAG,"run_cs_raw_read_all result contains NA - NS");
                return NOT_SUPPORT;
            }

            if (value.contains(",")) {
                data = value.split(",");
                // More than 30 comma-separated fields means the newest layout, so 31 fields give
                // NEWEST, or NEWEST_FOLD when folded. 30 or fewer fields, or no comma, fall
                // through to the raw data command.
                if (data.length > 30) {
                    if(isFolded) {
                        return NEWEST_FOLD;
                    }
                    return NEWEST;
                }
            }
            // Returning NEED_CHECK stops the listener from reporting; the raw data response comes
            // back through the listener.
            mTspCmdScheduler.requestTspCommand(getDiagCode(), RAW_DATA_READ_ALL_CMD);
            return NEED_CHECK;
        } catch (Exception e) {
            Log.e(TAG, "getTspShortTypeGd() ] Exception : " + e.getMessage());
            return NOT_SUPPORT;
        }
    }
    private int getTspShortTypeRawDataGd(String value) {
        try {
            // An "OK" raw data response gives S8_N8; otherwise the ghost command is tried next.
            if (value.contains("OK")) {
                return S8_N8;
            }
            mTspCmdScheduler.requestTspCommand(getDiagCode(), RAW_DATA_GHOST_READ_ALL_CMD);
            return NEED_CHECK;
        } catch (Exception e) {
            Log.e(TAG, "getTspShortTypeGd() ] Exception : " + e.getMessage());
            return NOT_SUPPORT;
        }
    }

    private int getTspShortTypeForGhostGd(String value) {
        try {
            // Last step of the chain: "OK" gives S9_OLD_MR, and anything else or an exception
            // gives NOT_SUPPORT, so this step never returns NEED_CHECK.
            if (value.contains("OK")) {
                return S9_OLD_MR;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTspShortTypeGd() ] Exception : " + e.getMessage());
        }

        return NOT_SUPPORT;
    }
    private void setGdResult(Defines.ResultType type) {

        // Any pending scheduler command for this diag code is cancelled before the result is
        // recorded. The scheduler is null when no command was requested, as for excepted, listed
        // or later models.
        if(mTspCmdScheduler != null) {
            mTspCmdScheduler.cancelTspCommand(getDiagCode());
        }

        GdResultTxt resultTxt = new GdResultTxt("AI",
                "TouchSensitivity",
                Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        Log.i(TAG, "handleGdException, isException = true");
        // Unhandled exceptions record NA, which also cancels any pending command.
        setGdResult(Defines.ResultType.NA);
    }

    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int resId) {
        // bundle and resId are ignored.
        setGdResult(type);
    }
}
