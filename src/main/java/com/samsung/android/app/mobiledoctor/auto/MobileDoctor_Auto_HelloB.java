/*
 * Runs an automatic diagnostic that round-trips structured data with the host. startDiagnosis
 * registers the host listener first and then starts a worker thread, so the listener is in place
 * before the worker sends one notification packed with a string list, a bundle, a bundle list and
 * nested bundles. When the host answers with "NOTI_MESSAGE1", the listener checks the returned
 * fields one by one and reports PASS only if every check holds, otherwise FAIL. "GIVE_ME_NUMBER"
 * triggers a burst of 50 numbered notifications. Every outcome, including exceptions and excepted
 * tests, goes through the one-argument setGdResult.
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

@DiagnosticsUnitAnno(DiagCode = "ZZ3", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_HelloB extends MobileDoctorBase {

    private static String TAG = "Auto_HelloB";

    @Override
    public void Initialize(Context context, Handler handler) {
        // Only the context is kept and the handler is ignored; mContext is later passed to
        // GdResultTxtBuilder whenever a result is set.
        mContext = context;
    }

    private Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            // Order matters: the listener expects "A" at index 0 and "b" at index 1 of the KEY3
            // list in the reply.
            List<String> list = new ArrayList<>();
            list.add("A");
            list.add("b");

            GDBundle myBundle = new GDBundle("myBundle");
            myBundle.putString("MY_BUNDLE_V2", "hello_my_bundle");
            myBundle.putIntArray("MY_INT_ARRAY", new int[]{5,3});
            // Both items carry the bundle name "myBundleList", which is the name the listener
            // passes to getBundleList; their order decides which string is read at get(0) and
            // get(1).
            List<GDBundle> myBundles = new ArrayList<>();
            GDBundle myBundle1 = new GDBundle("myBundleList");
            myBundle1.putString("MY_BUNDLE__LIST_V2", "hello_my_bundlelist");
            GDBundle myBundle2 = new GDBundle("myBundleList");
            myBundle2.putString("MY_BUNDLE__LIST_V2", "hello_my_bundlelist2");
            myBundles.add(myBundle1);
            myBundles.add(myBundle2);

            // The bundle named "myBundle4" holds the one named "myBundle3" under BUNDLE3, and the
            // listener resolves both by these bundle names, not by the variable names.
            GDBundle myBundle4 = new GDBundle("myBundle3");
            myBundle4.putBoolean("BOOL3", true);
            myBundle4.putString("STRING3", "good3");
            GDBundle myBundle5 = new GDBundle("myBundle4");
            myBundle5.putBundle("BUNDLE3", myBundle4);
            myBundle5.putString("STRING4", "good4");

            GDBundle inBundle1 = new GDBundle("IN_BUNDLE_ITEM");
            inBundle1.putInt("INT", 1);
            GDBundle inBundle2 = new GDBundle("IN_BUNDLE_ITEM");
            inBundle2.putInt("INT", 2);
            // The same inBundleList instance goes into both outer bundles, so both carry identical
            // inner items with INT 1 and 2.
            List<GDBundle> inBundleList = new LinkedList<>();
            inBundleList.add(inBundle1);
            inBundleList.add(inBundle2);

            GDBundle outBundle1 = new GDBundle("OUT_BUNDLE_ITEM");
            outBundle1.putBundleList("IN_BUNDLE_LIST", inBundleList);
            GDBundle outBundle2 = new GDBundle("OUT_BUNDLE_ITEM");
            outBundle2.putBundleList("IN_BUNDLE_LIST", inBundleList);
            List<GDBundle> outBundleList = new LinkedList<>();
            outBundleList.add(outBundle1);
            outBundleList.add(outBundle2);

            GDNotiBundle dataBundle = new GDNotiBundle("HELLO_NOTI_GET_MESSAGE1");
            dataBundle.putBoolean("KEY1", true);
            dataBundle.putString("KEY2","auto_helloB");
            dataBundle.putList("KEY3", list);
            dataBundle.putBundle("KEY4", myBundle);
            dataBundle.putBundleList("KEY5", myBundles);
            dataBundle.putBundle("KEY6",myBundle5);
            dataBundle.putBundleList("KEY7",outBundleList);
            sendDiagMessage(dataBundle);
        }
    };

    protected void SendResult(String item) {

    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // For an excepted diag code NA is reported at once, and neither the listener nor the
        // worker thread is set up.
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

                // Lookups take the key and the bundle name; a missing KEY4 bundle leaves
                // bundleResult false, which later yields FAIL rather than an exception.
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

                // Unlike KEY4 and KEY5, these lookups are not null-checked, so a missing KEY6 or
                // BUNDLE3 bundle throws NullPointerException instead of producing FAIL.
                GDBundle myBundle1 = gdHostMessage.getBundle("KEY6", "myBundle4");
                String stringFrombundle = myBundle1.getString("STRING4", "");
                GDBundle myBundle2 = myBundle1.getBundle("BUNDLE3", "myBundle3");

                // The list is looked up under the name "IN_BUNDLE_LIST_ITEM"; get(0) and get(1)
                // run before the size comparison in the condition below.
                List<GDBundle> outBundleList = gdHostMessage.getBundleList("KEY7", "IN_BUNDLE_LIST_ITEM");
                int outBundleListSize = outBundleList.size();
                GDBundle outBundle1 = outBundleList.get(0);
                GDBundle outBundle2 = outBundleList.get(1);

                // The && chain short-circuits left to right, so the stringList null check guards
                // its get calls; one mismatch anywhere gives FAIL.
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
                        outBundle2.getString("ITEM2", "").contentEquals("item2")
                        ) {
                    setGdResult(Defines.ResultType.PASS);
                } else {
                    setGdResult(Defines.ResultType.FAIL);
                }

            } else if (action.contentEquals("GIVE_ME_NUMBER")) {
                // Sends 50 separate notifications carrying "n0" through "n49" on the thread that
                // delivered the host message; no result is set in this branch.
                for (int i = 0; i < 50; i++) {
                    GDNotiBundle dataBundle = new GDNotiBundle("NOTIFY_NUMBER");
                    dataBundle.putString("NUMBER", "n" + i);
                    sendDiagMessage(dataBundle);
                }
            }
        }
    };

    private void setGdResult(Defines.ResultType result) {
        // The result text uses the fixed labels "ZZ" and "Test1" plus the string form of the
        // result; the builder also receives the context, the diag code and an empty string.
        GdResultTxt gdResultTxt = new GdResultTxt("ZZ", "Test1", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any exception the framework routes here is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int action) {
        // The bundle and action arguments are ignored; only the result type reaches the
        // one-argument version.
        setGdResult(result);
    }

}
