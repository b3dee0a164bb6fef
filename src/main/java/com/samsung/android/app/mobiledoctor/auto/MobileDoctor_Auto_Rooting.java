/*
 * Judges whether the device has been rooted or unlocked from two boot properties read through
 * GdSystemProperties: the warranty bit and the flash-lock flag. Each check records a raw value and
 * a "pass", "fail" or "na" string in fields. startDiagnosis combines the two verdicts, sends both
 * raw values and verdicts to the host in a ROOTING_INFO notification, and only then sets the
 * result, whose text carries the same four fields. Initialize must run first so that those fields
 * hold "na" or empty defaults when a check is skipped.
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
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

@DiagnosticsUnitAnno(DiagCode="BF0", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_Rooting extends MobileDoctorBase {

    private static String TAG="MobileDoctor_Auto_Rooting";
    private String mWarrantyproperty;
    private String mGAK;
    /**
     * First character of the warranty bit property and its verdict string; both go to the host and
     * into the result text.
     */
    private String mKnoxWarrantyBitValue;
    private String mKnoxWarrantyBitResult;

    /**
     * Raw flash-lock property and its verdict string, reported the same way.
     */
    private String mFlashLockedResult;
    private String mFlashLockedValue;

    private String mSystemStatus;
    private String mRootingStatus;

    private String mCurrentBinary;
    private String mKnoxWarrantyBit;

    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mWarrantyproperty = "";
        mKnoxWarrantyBitValue = "";
        mKnoxWarrantyBitResult = "na";

        mFlashLockedResult = "na";
        mFlashLockedValue = "";

        mRootingStatus = "na";
        mKnoxWarrantyBit = "na";
        mSystemStatus = "na";
        mCurrentBinary = "na";
        mGAK = "na";
    }

    /**
     * True only when the warranty bit property is non-null and non-empty, which also means
     * checkWarrantyBitEx has a first character to take.
     */
    private boolean isSupportedWarrantyVoid(){
        if(getWrrantyBit()==null){
            return false;
        }
        return !"".equalsIgnoreCase(getWrrantyBit());
    }

    /**
     * Only the first character is judged: "0" passes and any other character fails, e.g. "1" or
     * "10" fail. If substring throws, the trace is printed and control falls through to the fail
     * verdict.
     */
    private Defines.ResultType checkWarrantyBitEx() {

        try {
            mKnoxWarrantyBitValue = getWrrantyBit().substring(0,1);
            Log.i(TAG, "mKnoxWarrantyBitValue = "+ mKnoxWarrantyBitValue);

            if (mKnoxWarrantyBitValue == null) {
                Log.i(TAG, "checkWarrantyBitEx null NA");
                mKnoxWarrantyBitResult = "na";
                return Defines.ResultType.NA;
            }

            if (mKnoxWarrantyBitValue.contains("0")) {
                Log.i(TAG, "checkWarrantyBitEx PASS");
                mKnoxWarrantyBitResult = "pass";
                return Defines.ResultType.PASS;
            }

            Log.i(TAG, "checkWarrantyBitEx FAIL");

        } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

            mKnoxWarrantyBitResult = "fail";
            return Defines.ResultType.FAIL;

    }

    /**
     * "1" (locked) gives PASS and "0" gives FAIL. A missing or any other value gives NA.
     * mFlashLockedResult records the verdict.
     */
    private Defines.ResultType checkFlashLockEx() {
        // The raw value is stored even when it is neither "1" nor "0", so the host still sees it.
        mFlashLockedValue = GdSystemProperties.get("ro.boot.flash.locked");
        Log.i(TAG,"FlashLock : " + mFlashLockedValue);

        if("1".equals(mFlashLockedValue)) {
            Log.i(TAG,"checkFlashLockEx true");
            mFlashLockedResult = "pass";
            return Defines.ResultType.PASS;
        }else if("0".equals(mFlashLockedValue)) {
            Log.i(TAG,"checkFlashLockEx false");
            mFlashLockedResult = "fail";
            return Defines.ResultType.FAIL;
        }
        Log.i(TAG,"checkFlashLockEx NA");
        mFlashLockedResult = "na";
        return Defines.ResultType.NA;
    }

    private void sendDataToPc(String warrantyBitResult, String flashLockResult) {
        GDNotiBundle bundle = new GDNotiBundle("ROOTING_INFO");
        bundle.putString("KNOX_WARRANTY_BIT_RESULT", warrantyBitResult);
        bundle.putString("KNOX_WARRANTY_BIT_VALUE", mKnoxWarrantyBitValue);
        bundle.putString("FLASH_LOCKED_RESULT", flashLockResult);
        bundle.putString("FLASH_LOCKED_VALUE", mFlashLockedValue);

        sendDiagMessage(bundle);
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"startDiagnosis");

        // Each verdict starts as NA, which is what stays when the test is excepted.
        Defines.ResultType warrantyResult = Defines.ResultType.NA;
        Defines.ResultType flashResult = Defines.ResultType.NA;
        Defines.ResultType finalResult = Defines.ResultType.NA;

        boolean isExcepted = isExceptedTest(getDiagCode());
        // On the excepted path no notification is sent and all four reported fields keep their
        // Initialize defaults.
        if(isExcepted) {
            handleNa();
        }else {
            boolean isSupportKnox = this.isSupportedWarrantyVoid();
            if(isSupportKnox) {
                warrantyResult = this.checkWarrantyBitEx();
                flashResult = this.checkFlashLockEx();

                // A warranty verdict of NA defers to the flash verdict. A PASS warranty verdict
                // fails only when the flash verdict is FAIL, so PASS plus NA still passes. A FAIL
                // warranty verdict always fails.
                if(warrantyResult == Defines.ResultType.NA) {
                    if(flashResult == Defines.ResultType.PASS) {
                        finalResult = Defines.ResultType.PASS;
                    }else if(flashResult == Defines.ResultType.FAIL) {
                        finalResult = Defines.ResultType.FAIL;
                    }else {
                        finalResult = Defines.ResultType.NA;
                    }
                }else {
                    if(warrantyResult == Defines.ResultType.PASS) {
                        if (flashResult == Defines.ResultType.FAIL)
                            finalResult = Defines.ResultType.FAIL;
                        else
                            finalResult = Defines.ResultType.PASS;
                    }else {
                        finalResult = Defines.ResultType.FAIL;
                    }
                }
                // The host notification is sent before the result is set, carrying the verdict
                // strings of both checks.
                sendDataToPc(warrantyResult.getString(),flashResult.getString());
                setGdResult(finalResult);

            }else {
                // Without a warranty bit only the flash lock decides, the host gets NA for the
                // warranty part, and the warranty fields stay at "" and "na".
                flashResult = checkFlashLockEx();

                if(flashResult == Defines.ResultType.PASS)
                    finalResult = Defines.ResultType.PASS;
                else if(flashResult == Defines.ResultType.NA)
                    finalResult = Defines.ResultType.NA;
                else
                    finalResult = Defines.ResultType.FAIL;

                sendDataToPc(Defines.ResultType.NA.getString(), flashResult.getString());
                setGdResult(finalResult);
           }
        }
    }

    private void handleNa() {
        Log.i(TAG, "not supported");
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Reads the property on each call, so isSupportedWarrantyVoid reads it twice.
     */
    private String getWrrantyBit(){
        return GdSystemProperties.get("ro.boot.warranty_bit");
    }

    private void setGdResult(Defines.ResultType result) {

        GdResultTxt resultTxt = new GdResultTxt("BF", "Rooting", Utils.getResultString(result));
        resultTxt.addValue("KnoxWarrantyBitResult", mKnoxWarrantyBitResult);
        resultTxt.addValue("KnoxWarrantyBitValue", mKnoxWarrantyBitValue);
        resultTxt.addValue("FlashLockedResult", mFlashLockedResult);
        resultTxt.addValue("FlashLockedValue", mFlashLockedValue);


        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int errCode) {
        setGdResult(result);
    }

}
