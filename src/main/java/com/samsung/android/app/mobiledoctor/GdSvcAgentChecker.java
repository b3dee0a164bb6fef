/*
 * Runs a two-step broadcast exchange with a service agent to fetch the device's latest component
 * list, then stores its type and change list in GdPreferences and reports them to a listener.
 * CheckSvcAgentChecker stores the listener, sends the list request when the stored process type
 * contains "IQC" (API 24 and up only), and registers the single receiver for both response
 * actions. The receiver either asks for the list after an SGD response containing "ok", or records
 * "F" as the type and stops. On the list response it unregisters itself before parsing, so each
 * registration handles at most one list response.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class GdSvcAgentChecker {

    private final String TAG = "GdSvcAgentChecker";
    private IDeviceInfoListener mDeviceInfoListener;

    /**
     * Kept as one final instance so unregisterCheckerReceiver can match the exact object
     * registered in CheckSvcAgentChecker.
     */
    private final BroadcastReceiver SvcAgentCheckerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();

                // A broadcast without an action gives a null String here, and switching on it
                // throws NullPointerException, which the outer catch logs.
                switch (action) {

                    case "com.samsung.android.service.svcagent.INTENT_ACTION_SGD_RESPONSE": {
                        // A missing "result" extra yields "Fail". Missing extras make getExtras()
                        // null, which throws and is logged by the outer catch.
                        String result = intent.getExtras().getString("result", "Fail");
                        Log.i(TAG, "BroadcastReceiver ACTION_SVCAGENT_SGD_RESPONSE");

                        // This is a substring test, so any result text containing "ok" counts as
                        // success and triggers the list request.
                        if (result.contains("ok")) {
                            Log.i(TAG, "SvcAgentCheckerReceiver sendBroadcast ACTION_SVCAGENT_LATEST_LIST_RESPONSE");
                            context.sendBroadcast(new Intent("com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_REQUEST")
                                    .addFlags(0x01000000));
                        } else {
                            Log.i(TAG, "BroadcastReceiver ACTION_SVCAGENT_SGD_RESPONSE Not OK");
                            // Unregistering here ends the exchange, so a later list response is
                            // not received until CheckSvcAgentChecker runs again.
                            unregisterCheckerReceiver(context);
                            GdPreferences.set(context, "SGD_TYPE", "F");
                        }
                        break;
                    }

                    case "com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_RESPONSE": {
                        // Unregistering before parsing means a malformed response still ends the
                        // exchange instead of leaving the receiver registered.
                        unregisterCheckerReceiver(context);
                        String result = intent.getExtras().getString("result", "Fail");
                        Log.i(TAG, "BroadcastReceiver ACTION_SVCAGENT_LATEST_LIST_RESPONSE");

                        // The default "Fail" is not valid JSON, so this throws JSONException and
                        // nothing is stored or reported.
                        JSONObject jSGDInfo = new JSONObject(result);

                        // The list may arrive either wrapped in a "deviceVO" object or at the top
                        // level. Both shapes are handled from here on.
                        if (jSGDInfo.has("deviceVO")) {
                            jSGDInfo = jSGDInfo.getJSONObject("deviceVO");
                        }

                        // getString and getJSONObject throw when the key is missing, which aborts
                        // before the listener is called. The type is stored before componentList
                        // is read, so it survives a missing component list.
                        String typeStr = jSGDInfo.getString("type");
                        GdPreferences.set(context, "SGD_TYPE", typeStr);

                        JSONObject component = jSGDInfo.getJSONObject("componentList");

                        // Without "changeList" the type stays stored, but the listener is never
                        // called.
                        if (component.has("changeList")) {
                            String changeList = component.getString("changeList");
                            GdPreferences.set(context, "SGD_CHANGELIST", changeList);

                            Log.i(TAG, "BroadcastReceiver ACTION_SVCAGENT_LATEST_LIST_RESPONSE changeList");
                            // Values are read back from preferences rather than passed directly,
                            // so the listener gets what was just stored. The third argument is
                            // always 0 on this path.
                            if (mDeviceInfoListener != null)
                                mDeviceInfoListener.OnSvcAgentInfoCompleted(GdPreferences.get(context, "SGD_TYPE", "NONE"),
                                        GdPreferences.get(context, "SGD_CHANGELIST", "NONE"),
                                        0);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Swallowing
     * it lets every path call this without tracking registration state.
     */
    private void unregisterCheckerReceiver(Context context) {
        try {
            context.unregisterReceiver(SvcAgentCheckerReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered.
        }
    }

    protected void CheckSvcAgentChecker(Context context, IDeviceInfoListener deviceInfoListener) {
        try {
            mDeviceInfoListener = deviceInfoListener;
            // Below API 24 nothing is sent or registered, though the listener is still replaced.
            if (Build.VERSION.SDK_INT >= 24) {

                // When no process type is stored, the default "IQC" causes the request to be sent.
                String currentProcess = GdPreferences.get(context, "PROC_TYPE", "IQC");
                if (currentProcess.contains("IQC")) {
                    Log.i(TAG, "CheckSvcAgentChecker sendBroadcast ACTION_SVCAGENT_LATEST_LIST_REQUEST");
                    context.sendBroadcast(new Intent("com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_REQUEST")
                            .addFlags(0x01000000));
                }

                final IntentFilter filter = new IntentFilter();
                filter.addAction("com.samsung.android.service.svcagent.INTENT_ACTION_SGD_RESPONSE");
                filter.addAction("com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_RESPONSE");

                // Unregistering first keeps repeated calls from stacking registrations of the same
                // receiver.
                unregisterCheckerReceiver(context);
                // The three-argument registerReceiver with a flags value exists from API 26.
                // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.registerReceiver(SvcAgentCheckerReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(SvcAgentCheckerReceiver, filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
