/*
 * Runs an automatic diagnostic that round-trips structured and binary data with the host.
 * startDiagnosis registers the host listener before a worker thread sends one notification holding
 * a string list, bundles, bundle lists, nested bundles and a 100-byte array. A "NOTI_MESSAGE1"
 * reply passes only if every field check holds and isBinaryDataValid accepts the reply's binary
 * map; otherwise FAIL is reported. "GIVE_ME_NUMBER" triggers 50 numbered notifications, and every
 * outcome goes through the one-argument setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@DiagnosticsUnitAnno(DiagCode = "ZZ7", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Auto_HelloC extends MobileDoctorBase {

    private static String TAG = "Auto_HelloC";

    @Override
    public void Initialize(Context context, Handler handler) {
        // Only the context is kept; it is handed to GdResultTxtBuilder each time a result is set.
        mContext = context;
    }

    private Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener expects "A" at index 0 and "b" at index 1 of the KEY3 list in the
            // reply.
            List<String> list = new ArrayList<>();
            list.add("A");
            list.add("b");

            GDBundle myBundle = new GDBundle("myBundle");
            myBundle.putString("MY_BUNDLE_V2", "hello_my_bundle");
            myBundle.putIntArray("MY_INT_ARRAY", new int[]{5,3});
            // Both items carry the bundle name "myBundleList" that the listener passes to
            // getBundleList, and their order fixes which string is read at get(0) and get(1).
            List<GDBundle> myBundles = new ArrayList<>();
            GDBundle myBundle1 = new GDBundle("myBundleList");
            myBundle1.putString("MY_BUNDLE__LIST_V2", "hello_my_bundlelist");
            GDBundle myBundle2 = new GDBundle("myBundleList");
            myBundle2.putString("MY_BUNDLE__LIST_V2", "hello_my_bundlelist2");
            myBundles.add(myBundle1);
            myBundles.add(myBundle2);

            GDBundle myBundle4 = new GDBundle("myBundle3");
            myBundle4.putBoolean("BOOL3", true);
            myBundle4.putString("STRING3", "good3");
            // The bundle named "myBundle4" wraps the one named "myBundle3" under BUNDLE3; the
            // listener resolves both by these names.
            GDBundle myBundle5 = new GDBundle("myBundle4");
            myBundle5.putBundle("BUNDLE3", myBundle4);
            myBundle5.putString("STRING4", "good4");

            GDBundle inBundle1 = new GDBundle("IN_BUNDLE_ITEM");
            inBundle1.putInt("INT", 1);
            GDBundle inBundle2 = new GDBundle("IN_BUNDLE_ITEM");
            inBundle2.putInt("INT", 2);
            List<GDBundle> inBundleList = new LinkedList<>();
            inBundleList.add(inBundle1);
            inBundleList.add(inBundle2);

            // Both outer items hold the same inBundleList instance, so their inner items are
            // identical.
            GDBundle outBundle1 = new GDBundle("OUT_BUNDLE_ITEM");
            outBundle1.putBundleList("IN_BUNDLE_LIST", inBundleList);
            GDBundle outBundle2 = new GDBundle("OUT_BUNDLE_ITEM");
            outBundle2.putBundleList("IN_BUNDLE_LIST", inBundleList);
            List<GDBundle> outBundleList = new LinkedList<>();
            outBundleList.add(outBundle1);
            outBundleList.add(outBundle2);

            // All 100 bytes start at zero; only index 9 is set to 9 and index 99 to 8, and the
            // array is sent under KEY8.
            byte[] binaryData = new byte[100];
            binaryData[9] = 9;
            binaryData[99] = 8;

            GDNotiBundle dataBundle = new GDNotiBundle("HELLO_NOTI_GET_MESSAGE1");
            dataBundle.putBoolean("KEY1", true);
            dataBundle.putString("KEY2", "auto_helloB");
            dataBundle.putList("KEY3", list);
            dataBundle.putBundle("KEY4", myBundle);
            dataBundle.putBundleList("KEY5", myBundles);
            dataBundle.putBundle("KEY6", myBundle5);
            dataBundle.putBundleList("KEY7", outBundleList);
            dataBundle.putByteArray("KEY8", binaryData);
            sendDiagMessage(dataBundle);
        }
    };

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // For an excepted diag code NA is reported at once, without registering the listener or
        // starting the worker.
        if (!isExceptedTest(getDiagCode())) {
            setHostNotificationListener(mHostNotificationListener);
            new Thread(mHelloRunnable).start();
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            // A null message is dropped and no result is set.
            if (gdHostMessage == null) {
                return;
            }
            String action = gdHostMessage.getWhat();
            if (action.contentEquals("NOTI_MESSAGE1")) {

                List<String> stringList = gdHostMessage.getList("KEY3");
                boolean bundleResult = false;

                GDBundle myBundle = gdHostMessage.getBundle("KEY4", "myBundle");
                if (myBundle != null) {
                    String result = myBundle.getString("MY_BUNDLE_V2", "");
                    if (result.contentEquals("hello_my_bundle")) {
                        Log.i(TAG, "bundleResult true");
                        bundleResult = true;
                    }
                }

                boolean bundleListResult = false;
                // get(0) and get(1) run without a size check, so a non-null list with fewer than
                // two items throws IndexOutOfBoundsException.
                List<GDBundle> myBundles = gdHostMessage.getBundleList("KEY5", "myBundleList");
                if (myBundles != null) {
                    if (myBundles.get(0).getString("MY_BUNDLE__LIST_V2", "").contentEquals("hello_my_bundlelist") &&
                            myBundles.get(1).getString("MY_BUNDLE__LIST_V2", "").contentEquals("hello_my_bundlelist2")) {
                        Log.i(TAG, "bundleListResult true");
                        bundleListResult = true;
                    }
                }

                // These lookups are not null-checked, so a missing KEY6 or BUNDLE3 bundle throws
                // NullPointerException rather than yielding FAIL.
                GDBundle myBundle1 = gdHostMessage.getBundle("KEY6", "myBundle4");
                String stringFrombundle = myBundle1.getString("STRING4", "");
                GDBundle myBundle2 = myBundle1.getBundle("BUNDLE3", "myBundle3");

                // Looked up under the name "IN_BUNDLE_LIST_ITEM"; get(0) and get(1) run before the
                // size comparison below.
                List<GDBundle> outBundleList = gdHostMessage.getBundleList("KEY7", "IN_BUNDLE_LIST_ITEM");
                int outBundleListSize = outBundleList.size();
                GDBundle outBundle1 = outBundleList.get(0);
                GDBundle outBundle2 = outBundleList.get(1);
                // getBinaryData returns the binary payloads as a key-to-array map, which
                // isBinaryDataValid judges as a whole.
                Map<String, byte[]> binaryDataMap = gdHostMessage.getBinaryData();

                // The && chain short-circuits, so the stringList null check guards its get calls
                // and isBinaryDataValid runs only if every earlier check passed.
                if (gdHostMessage.getString("KEY2", "").contentEquals("auto_helloB") &&
                        stringList != null &&
                        stringList.get(0).contentEquals("A") &&
                        stringList.get(1).contentEquals("b") &&
                        bundleResult == true &&
                        bundleListResult == true &&
                        stringFrombundle.contentEquals("good4") &&
                        myBundle2.getString("STRING3", "").contentEquals("good3") &&
                        myBundle2.getBoolean("BOOL3", false) == true &&
                        outBundleListSize == 2 &&
                        outBundle1.getString("ITEM1", "").contentEquals("item1") &&
                        outBundle2.getString("ITEM2", "").contentEquals("item2") &&
                        isBinaryDataValid(binaryDataMap)
                        ) {
                    setGdResult(Defines.ResultType.PASS);
                } else {
                    setGdResult(Defines.ResultType.FAIL);
                }

            } else if (action.contentEquals("GIVE_ME_NUMBER")) {
                // Sends 50 separate notifications carrying "n0" to "n49" on the thread that
                // delivered the host message; no result is set here.
                for (int i = 0; i < 50; i++) {
                    GDNotiBundle dataBundle = new GDNotiBundle("NOTIFY_NUMBER");
                    dataBundle.putString("NUMBER", "n" + i);
                    sendDiagMessage(dataBundle);
                }
            }
        }
    };

    /**
     * Accepts only a map with exactly two entries, KEY8 and KEY9, where KEY8 is 1,000,000 bytes
     * holding 1 and 2 at indices 0 and 1, 9 at index 9, 8 at 99999, 2 at 999998 and 1 at 999999,
     * and KEY9 starts with 9.
     */
    private boolean isBinaryDataValid(Map<String, byte[]> binaryDataMap) {
        if (binaryDataMap == null) {
            return false;
        }

        // A null map, a missing KEY8 and a missing KEY9 each return false before any indexing, so
        // the byte reads below never see a null array.
        byte[] data1 = binaryDataMap.get("KEY8");
        if (data1 == null) {
            return false;
        }

        byte[] data2 = binaryDataMap.get("KEY9");
        if (data2 == null) {
            return false;
        }

        // The length check comes before the data1 index reads, so a KEY8 of any other length
        // returns false there instead of throwing; data2 has no length check, so an empty KEY9
        // array throws at data2[0].
        return binaryDataMap.size() == 2 &&
                binaryDataMap.containsKey("KEY8") &&
                data1.length == 1000000 &&
                data1[0] == 1 &&
                data1[1] == 2 &&
                data1[99999] == 8 &&
                data1[999998] == 2 &&
                data1[999999] == 1 &&
                binaryDataMap.containsKey("KEY9") &&
                data2[0] == 9 &&
                data1[9] == 9;
    }

    private void setGdResult(Defines.ResultType result) {
        // Labels are fixed to "ZZ" and "Test1"; the builder gets the context, diag code, result
        // string and an empty string.
        GdResultTxt gdResultTxt = new GdResultTxt("ZZ", "Test1", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Exceptions routed here by the framework are reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int action) {
        // Ignores the bundle and action and reports only the result type.
        setGdResult(result);
    }

}
