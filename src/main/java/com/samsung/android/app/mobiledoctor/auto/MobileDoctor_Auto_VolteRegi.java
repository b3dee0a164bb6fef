/*
 * Runs an automatic VoLTE registration check: it first confirms the phone is in cellular service,
 * then reads the IMS dump from a shell command and works out which voice and video features are
 * registered. startDiagnosis drives the flow. It calls getServiceState, which also fetches the
 * TelephonyManager that the operator code lookup depends on. It then calls volteRegi, which cuts
 * the dump into sections and passes single lines to volteRegistration. The numeric state from
 * volteRegi is mapped to PASS, CHECK or NA and reported through setGdResult. Test SIMs on the
 * Korea target, excepted tests and Wi-Fi-only devices skip the dump and get NS or NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Registers this unit under diagnostic code AGQ as an automatic test with no repair step.
 */
@DiagnosticsUnitAnno(DiagCode = "AGQ", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_VolteRegi extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_VolteRegi";
    private TelephonyManager mTelephonyManager;
    String mTotalResult = "";
    /**
     * Operator code (MCC plus MNC) sent in the VOLTE_MCCMNC_RESULT notice; it is left empty when
     * the lookup throws.
     */
    private String mMccMnc = "";

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle request) {
        Log.i(TAG, "startDiagnosis");
        // On a test SIM, when the TARGET_KOREA preference is "true", the unit reports NS and stops
        // before touching telephony or the shell.
        if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")){
            Log.i(TAG,"GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").
                    putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        }
        try{
            // Only a device with a cellular radio whose test is not excluded for this code reaches
            // the service check; the else branch below reports those two cases separately.
            if (!this.isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {
                // getServiceState must run before the operator lookup, because it is what assigns
                // mTelephonyManager.
                String serviceState = getServiceState();
                if (serviceState == "pass") {
                    try {
                        // Both Exception and NoSuchMethodError fall back to an empty code, so the
                        // notice below is still sent.
                        mMccMnc = mTelephonyManager.getNetworkOperator();
                        Log.i(TAG, "mMccMnc = " + mMccMnc);
                    } catch (Exception e) {
                        Log.i(TAG, "getNetworkOperator exception");
                        mMccMnc = "";
                    } catch (NoSuchMethodError e2) {
                        Log.i(TAG, "getNetworkOperator NoSuchMethodError");
                        mMccMnc = "";
                    }
                    sendDiagMessage(new GDNotiBundle("VOLTE_MCCMNC_RESULT")
                            .putString("VOLTE_MCC_MNC", mMccMnc));

                    // each branch queries the registration state again
                    if (volteRegi()==0) {
                        // States 0 (voice and video) and 2 (voice only) count as PASS. States 1
                        // (video only) and 3 (nothing usable) give CHECK. A -1 from a failed dump
                        // falls through to the final else as NA.
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "Result : VolteRegi||pass");
                        SendResult("VolteRegi||pass");
                    } else if  (volteRegi()==1){
                        Log.i(TAG, "Result : VolteRegi||checkVolteRegi : 1");
                        setGdResult(Defines.ResultType.CHECK);
                        SendResult("VolteRegi||check");
                    } else if  (volteRegi()==2){
                        Log.i(TAG, "Result : VolteRegi||passVolteRegi : 2");
                        setGdResult(Defines.ResultType.PASS);
                        SendResult("VolteRegi||pass");
                    } else if  (volteRegi()==3){
                        Log.i(TAG, "Result : VolteRegi||checkVolteRegi : 3");
                        setGdResult(Defines.ResultType.CHECK);
                        SendResult("VolteRegi||check");
                    }else {
                        Log.i(TAG, "Result : VolteRegi||naVolteRegi : -1");
                        setGdResult(Defines.ResultType.NA);
                        SendResult("VolteRegi||na");
                    }
                } else if (serviceState == "na") {
                    // "na" comes from getServiceState finding a Wi-Fi-only device or an excepted
                    // test.
                    Log.i(TAG, "Result : VolteRegi||naVolteRegi : -1");
                    setGdResult(Defines.ResultType.NA);
                    SendResult("VolteRegi||na");
                } else {
                    // "fail" covers every state other than in service, such as out of service,
                    // emergency only or power off; it is reported as CHECK plus a NOREG notice.
                    Log.i(TAG, "Result : no registration");
                    setGdResult(Defines.ResultType.CHECK);
                    SendResult("VolteRegi||check||NoRegi");
                    sendDiagMessage(new GDNotiBundle("VOLTE_INFO")
                            .putString("NOREG", "NoRegi"));
                }
            } else {
                // The excepted-test check runs first, so a Wi-Fi-only device whose test is also
                // excepted gets NA rather than NS.
                if (this.isExceptedTest(getDiagCode())) {
                    Log.i(TAG,"isExceptedTest(getDiagCode())");
                    setGdResult(Defines.ResultType.NA);
                    SendResult("VolteRegi||na");
                } else if (DeviceInfoManager.mWifiOnly) {
                    Log.i(TAG,"DeviceInfoManager.mWifiOnly");
                    setGdResult(Defines.ResultType.NS);
                    SendResult("VolteRegi||na");
                } else {
                    Log.i(TAG, "Result : VolteRegi||naVolteRegi : -1");
                    setGdResult(Defines.ResultType.NA);
                    SendResult("VolteRegi||na");
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            // Any exception thrown along the way, including one escaping getServiceState, ends the
            // run as NA.
            Log.i(TAG, "Result : VolteRegi||naVolteRegi : -1");
            setGdResult(Defines.ResultType.NA);
            SendResult("VolteRegi||na");
        }
    }

    protected void SendResult(String key) {
    }

    /**
     * Returns 0 when the chosen VoLTE service line lists both mmtel-video and plain mmtel, 1 for
     * video only, 2 for voice only, 3 when neither is listed or no line passes volteRegistration,
     * and -1 on any exception.
     */
    private int volteRegi() {
        try {
            int imsRegiState = -1;

            String[] args = {"sh", "-c", "dumpsys secims"};
            String LastLineforPsVtVc = null;

            // Each element after splitting at "Dump of" headers is one service's section; an empty
            // output from shellCommand yields a single empty element.
            String[] dumpLinesforimsRegistration = shellCommand(args).split("Dump of");

            String ResipRegistrationManager = null;

            if (dumpLinesforimsRegistration != null) {
                for (int k = 0; k < dumpLinesforimsRegistration.length; k++) {

                    // Because of the break, the first matching section wins. Above API 29 any
                    // section naming RegistrationManager is accepted; at 29 and below the name
                    // must be ResipRegistrationManager.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        if (dumpLinesforimsRegistration[k].contains("RegistrationManager")) { // after android 10
                            ResipRegistrationManager = dumpLinesforimsRegistration[k];
                            break;
                        }
                    }else {
                        if (dumpLinesforimsRegistration[k].contains("ResipRegistrationManager")) {  // up to android 10
                            ResipRegistrationManager = dumpLinesforimsRegistration[k];
                            break;
                        }
                    }

                }


                // If no section matched, ResipRegistrationManager is still null here, so the split
                // throws and the catch returns -1.
                String[] star_split = ResipRegistrationManager.split("\\n");
                boolean imsRegiState2 = false;
                // Lines are tested one at a time, so the registered state and the VoLTE profile
                // name must appear on the same line for the search to succeed.
                for (int ed = 0; ed < star_split.length; ed++) {
                    imsRegiState2 = volteRegistration(star_split[ed]);
                    if (imsRegiState2) {
                        break;
                    }
                }

                if (imsRegiState2) {
                    // There is no break, so the last line holding both service= and VoLTE is the
                    // one classified.
                    for (int lines = 0; lines < star_split.length; lines++) {

                        if (star_split[lines].contains("service=")) {
                            if (star_split[lines].contains("VoLTE")) {
                                LastLineforPsVtVc = star_split[lines];
                            }
                        }
                    }
                    if (imsRegiState2) {
                        if (LastLineforPsVtVc != null) {
                            Log.i(TAG, "LastLineforPsVtVc serivce= : " + LastLineforPsVtVc);
                            // Stripping mmtel-video shows whether a plain mmtel is left. For
                            // service=[mmtel-video, mmtel] the stripped text still has mmtel,
                            // giving 0. For service=[mmtel-video] it does not, giving 1. For
                            // service=[mmtel] alone the result is 2.
                            String voiceOnlyLine = LastLineforPsVtVc.replace("mmtel-video", "");
                            if (LastLineforPsVtVc.contains("mmtel-video") && voiceOnlyLine.contains("mmtel")) {
                                imsRegiState = 0;
                                Log.i(TAG, "both video call, voice call are registered on network normally. regiState = " + imsRegiState);
                            } else if (LastLineforPsVtVc.contains("mmtel-video") && !voiceOnlyLine.contains("mmtel")) {
                                imsRegiState = 1;
                                Log.i(TAG, "video call is ok , voice call is not ok. regiState = " + imsRegiState);
                            } else if (!LastLineforPsVtVc.contains("mmtel-video") && voiceOnlyLine.contains("mmtel")) {
                                imsRegiState = 2;
                                Log.i(TAG, "video call is not ok , voice call is ok. regiState = " + imsRegiState);
                            } else {
                                imsRegiState = 3;
                                Log.i(TAG, "No registration regiState = " + imsRegiState);
                            }
                        } else {
                            imsRegiState = 3;
                            Log.i(TAG, "imsRegiState is false  regiState = " + imsRegiState);
                        }
                    } else {

                        imsRegiState = 3;
                        Log.i(TAG, "imsRegiState is false  regiState = " + imsRegiState);
                    }
                } else {// no VoLTE profile registered

                    imsRegiState = 3;
                }
            } else {
                Log.i(TAG, "LastLineforPsVtVc is null regiState = " + imsRegiState);
            }
            return imsRegiState;
        } catch (Exception e) {
            Log.i(TAG, "volteRegi exception");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns true when the text shows both a registered state and a profile named VoLTE; the two
     * flags are gathered across all chunks, so they may come from different chunks. Above API 28,
     * chunks split at "IMS Profile:" and need a whitespace-separated token exactly equal to
     * [REGISTERED] in a chunk mentioning state. On API 27 and 28, chunks split at "profile=" and
     * any occurrence of [REGISTERED] counts. At API 26 and below it returns false.
     */
    public boolean volteRegistration(String LastLineforPsVtVc_){
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                String[] dumpLines_star = LastLineforPsVtVc_.split("IMS Profile:");
                int REGIstatus = 0;
                int VoLTEstatus = 0;
                for (int m = 0; m < dumpLines_star.length; m++) {
                    if (dumpLines_star[m].contains("state")) {
                        String[] dump_Result = dumpLines_star[m].split("\\s");
                        for (int res = 0; res < dump_Result.length; res++) {
                            if (dump_Result[res].equals("[REGISTERED]")) {
                                REGIstatus = 1;
                                break;
                            }
                        }
                    }

                    if (dumpLines_star[m].contains("Name")) {
                        // The name test works on comma-separated fields, so Name and VoLTE must
                        // sit in the same field.
                        String[] dump_Service = dumpLines_star[m].split(",");
                        for (int res = 0; res < dump_Service.length; res++) {
                            if (dump_Service[res].contains("Name") && dump_Service[res].contains("VoLTE")) {
                                VoLTEstatus = 1;
                                break;
                            }
                        }
                    }
                }
                if (REGIstatus == 1 && VoLTEstatus == 1) {
                    return true;
                }
            }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    Log.i(TAG, "volteRegistration O OS  : " + LastLineforPsVtVc_);
                    String[] dumpLines_star = LastLineforPsVtVc_.split("profile=");
                    int REGIstatus = 0;
                    int VoLTEstatus = 0;
                    for (int m = 0; m < dumpLines_star.length; m++) {
                        if (dumpLines_star[m].contains("[REGISTERED]")) {
                            REGIstatus = 1;
                        }

                        if (dumpLines_star[m].contains("Name")) {
                            String[] dump_Service = dumpLines_star[m].split(",");
                            for (int res = 0; res < dump_Service.length; res++) {
                                if (dump_Service[res].contains("Name") && dump_Service[res].contains("VoLTE")) {
                                    VoLTEstatus = 1;
                                    break;
                                }
                            }
                        }
                    }
                    if (REGIstatus == 1 && VoLTEstatus == 1) {
                        return true;
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns "na" for Wi-Fi-only devices or excepted tests, "pass" only for STATE_IN_SERVICE, and
     * "fail" otherwise. It also stores the TelephonyManager for later use. A null ServiceState
     * throws out of the first try, since only NoSuchMethodError is caught there.
     */
    private String getServiceState() {
        String serviceState = "fail";
        Integer local_serviceState = -1;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            local_serviceState = mTelephonyManager.getServiceState().getState();
            if (DeviceInfoManager.mWifiOnly || this.isExceptedTest(getDiagCode())) {
                Log.i(TAG, "This device is Wifi-only model - N/A");
                serviceState = "na";
            } else {
                if (local_serviceState == ServiceState.STATE_IN_SERVICE) {
                    serviceState = "pass";
                }
            }
        } catch (NoSuchMethodError e) {
            // When the direct call is missing, the same methods are reached by reflection; any
            // failure on this path yields "na" instead of "fail".
            Log.i(TAG, "NoSuchMethodError");
            try {
                Method method = mTelephonyManager.getClass().getMethod("getServiceState");
                Object result = method.invoke(mTelephonyManager);
                Integer local_serviceState_2 = -1;
                if (result == null) {
                    // fall back to the state of subscription 0
                    local_serviceState_2 = mTelephonyManager.getServiceStateForSubscriber(0).getState();
                } else {
                    Class<?> clazz = result.getClass();
                    method = clazz.getMethod("getState");
                    local_serviceState_2 = (Integer) method.invoke(result);
                }

                if (DeviceInfoManager.mWifiOnly || this.isExceptedTest(getDiagCode())) {
                    Log.i(TAG, "This device is Wifi-only model - N/A");
                    serviceState = "na";
                } else {
                    if (local_serviceState_2 == ServiceState.STATE_IN_SERVICE) {
                        serviceState = "pass";
                    } else if (local_serviceState_2 == ServiceState.STATE_OUT_OF_SERVICE || local_serviceState_2 == ServiceState.STATE_EMERGENCY_ONLY ||
                            local_serviceState_2 == ServiceState.STATE_POWER_OFF) {
                        serviceState = "fail";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceState = "na";
            }
        }
        return serviceState;
    }

    /**
     * Runs the command and collects standard output, each line followed by a newline. Standard
     * error is not read. On an exception, whatever text was gathered so far, often none, is
     * returned.
     */
    public String shellCommand(String[] args) {
        StringBuffer output = new StringBuffer();
        Process p;
        try {
            p = Runtime.getRuntime().exec(args);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line +"\n");
            }
            // The process is destroyed only after its output has been read to the end.
            p.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG,"Unable to execute [" + Arrays.toString(args) + "] command");
        }
        return output.toString();
    }


    /**
     * Wraps the result with group AG and item VolteRegi and reports it through setResult; the
     * exception handler and the three-argument override both route here.
     */
    private void setGdResult(Defines.ResultType resultType){
        GdResultTxt resultTxt = new GdResultTxt("AG", "VolteRegi", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle reason) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int arg) {
        setGdResult(resultType);
    }

}
