/*
 * Broadcasts a request intent to a service agent. The intent carries a timestamp and, when
 * present, a repair summary, an ASC code and a previous PBA serial, all read from GdPreferences.
 * Nothing is sent below API 24 or while the stored process type contains "IQC". getRepairList
 * builds the summary from the stored JSON map of item keys to code lists. For each item, it looks
 * up the result of each code in GdGlobal.mRepairResultCounter.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GdSgdEventSender {

    private final Context mContext;
    private final String TAG = "GdSgdEventSender";


    public GdSgdEventSender(Context ctx) {
        this.mContext = ctx;
    }

    public void sendSGDEvent() {
        if (Build.VERSION.SDK_INT < 24) return;

        // The default is "IQC", so an unset preference also suppresses the broadcast.
        String procType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
        if (procType.contains("IQC")) return;

        Log.i(TAG, "sendSGD()");
        Intent intent = new Intent("com.samsung.android.service.svcagent.INTENT_ACTION_SGD_REQUEST");
        // 0x01000000: lets the broadcast reach receivers in background apps
        intent.addFlags(16777216);

        try {
            // Fourteen digits run from year to second, in yyyyMMddHHmmss order.
            String currentTime =
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date(System.currentTimeMillis()));
            intent.putExtra("time", currentTime);

            // The extra is left out when there are no stored items or the stored JSON cannot be
            // parsed, since both cases give "".
            String reList = getRepairList();
            if(!TextUtils.isEmpty(reList)){
                Log.i(TAG,"sendSGD() ] Add Extra repairList : "+ reList);
                intent.putExtra("repairList", reList);
            }

            String mASCCode = GdPreferences.get(mContext, "ASC_CODE", "");
            // "NONE" is treated the same as an unset code.
            if (!TextUtils.isEmpty(mASCCode) && !mASCCode.equals("NONE")) {
                Log.i(TAG,"sendSGD() ] Add Extra ASCCode : "+ mASCCode);
                intent.putExtra("ASCCode", mASCCode);
            }

            String prevPbaSn = GdPreferences.get(mContext, "PREV_PBA_SN", "");
            if (!TextUtils.isEmpty(prevPbaSn)) {
                Log.i(TAG, "sendSGD() ] Add Extra Prev PBA SN : " + prevPbaSn);
                intent.putExtra("priorSerial", prevPbaSn);
            }
            Log.i(TAG,"sendSGD() ] send intent");
            mContext.sendBroadcast(intent);

        } catch (Exception e) {
            Log.e(TAG,"sendSGDEvent() ] Exception : "+ e.getMessage());
        }
    }


    /**
     * Produces "VER1," followed by key-plus-result entries joined by "_". For example,
     * {"A":["c1","c2"],"B":["c3"]}, where c1 passes, c2 fails and c3 passes, gives "VER1,A2_B1".
     * Key order follows the JSONObject iterator.
     */
    private String getRepairList() {
        String repairList = "";
        try{
            String extraRepairListJson = GdPreferences.get(mContext, "SELECTED_PART_REPAIR_CODE", "");
            ArrayList<String> list = new ArrayList<>();
            if (!extraRepairListJson.isEmpty()) {
                JSONObject obj = new JSONObject(extraRepairListJson);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray itemJson = obj.getJSONArray(key);

                    //     1 : Pass
                    //     2 : Fail
                    //     5 : Skipped or not started

                    String result = "5";
                    // The first FAIL or USKIP ends the scan, giving "2" or "5" even if an earlier
                    // code passed. A PASS sets "1" and the scan continues. An empty array, or
                    // codes with any other result, leaves "5".
                    for (int i = 0; i < itemJson.length(); i++) {
                        String code = itemJson.getString(i);
                        Defines.ResultType res = GdGlobal.mRepairResultCounter.getResult(code);
                        if (res == Defines.ResultType.FAIL || res == Defines.ResultType.USKIP) {
                            result = "5";
                            if (res == Defines.ResultType.FAIL) {
                                result = "2";
                            }
                            break;
                        } else if (res == Defines.ResultType.PASS)
                            result = "1";
                    }
                    String itemRst = key + result;
                    list.add(itemRst);
                }
                // Built only after every key parses. A JSONException partway through leaves
                // repairList as "".
                repairList = "VER1," + String.join("_", list);
            } else {
                Log.i(TAG, "sendRepairListToSvcAgent() ] empty repair list");
            }

        }catch (JSONException e){
            Log.e(TAG,"sendRepairListToSvcAgent() ] Exception : "+ e.getMessage());
        }
        return repairList;
    }

}
