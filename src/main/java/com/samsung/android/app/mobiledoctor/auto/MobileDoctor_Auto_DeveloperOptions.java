/*
 * Audits a set of developer-option values and reports PASS when every one is at its default and
 * CHECK otherwise. startDiagnosis calls seven probe methods. Each probe reads one Global or Secure
 * setting, a system property or shell output, records the raw value in a field where one exists,
 * and returns whether the value differs from its default. sendDiagMessageResult then publishes
 * three notification bundles built from those fields (raw values, per-probe flags and fixed
 * defaults) and records the result. The probes must run before the messages are sent, since the
 * bundles read the fields the probes fill.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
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

@DiagnosticsUnitAnno(DiagCode = "CD2", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_DeveloperOptions extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_DeveloperOptions.class.getSimpleName();
    private static final String USB_AUDIO_AUTOMATIC_ROUTING_DISABLED = "usb_audio_automatic_routing_disabled";

    /**
     * Each boolean records whether one probe found a non-default value; each numeric field holds
     * what its probe read and keeps its initial value if the read throws.
     */
    private boolean mIsWindowAniScaleOn = false;
    private float mWindwowScale = 0;
    private boolean mIsTransitAniScaleOn = false;
    private float mTransitAniScale = 0;
    private boolean mIsAnimatordurationScaleOn = false;
    private float mAniDurScale =0;
    private boolean mIsBlueToothDisableVolumeOn = false;
    private boolean mIsDataSpeedLimitOn = false;
    /**
     * -1 is also what the probe reads when no ingress rate limit is set, so the report shows the
     * default until a limit exists.
     */
    private int mDataSpeedLimited = -1;
    private boolean mIsUsbAudioRoutingDisabledOn = false;
    private int mUsbAudioRoutingDisable = 0;
    private boolean mIsDisplayCutOut = false;

    /**
     * Only the context is kept and the handler is unused; every probe reads through mContext, so
     * this must run before startDiagnosis.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;

    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");
        // An excluded test records NA without running any probe or sending any bundle.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA, null, 0);
            Log.i(TAG, "[total count] NA");
            return;
        }

        // The probe order does not change the outcome because each probe writes only its own
        // fields.
        mIsAnimatordurationScaleOn = isAnimatorDurationScaleOn();
        mIsTransitAniScaleOn = isTransitionAnimationScaleOn();
        mIsUsbAudioRoutingDisabledOn = isUsbAudioRoutingDisabledOn();
        mIsWindowAniScaleOn = isWindowAnimationScaleOn();
        mIsBlueToothDisableVolumeOn = isBlueToothDisableVolumeOn();
        mIsDataSpeedLimitOn = isDataSpeedLimitOn();
        mIsDisplayCutOut = isDisplayCutOut();

        // Any single non-default value turns the result into CHECK; for example,
        // window_animation_scale at 0.5 with everything else default gives CHECK.
        if (!mIsAnimatordurationScaleOn && !mIsTransitAniScaleOn && !mIsUsbAudioRoutingDisabledOn
                && !mIsWindowAniScaleOn && !mIsBlueToothDisableVolumeOn && !mIsDataSpeedLimitOn && !mIsDisplayCutOut) {
            sendDiagMessageResult(Defines.ResultType.PASS);
        }else {
            sendDiagMessageResult(Defines.ResultType.CHECK);
        }
    }

    private void sendDiagMessageResult(Defines.ResultType result) {
        Log.i(TAG, "sendDiagMessageResult = " + result);
        // These are the raw values as read. Numbers are sent as strings, so a window scale of 0.5
        // becomes "0.5". The Bluetooth and cutout entries are booleans because no raw value is
        // kept for them.
        sendDiagMessage(new GDNotiBundle("DEVELOPER_OPTIONS")
                .putString("ANIMATOR_DURATION_SCALE", Float.toString(mAniDurScale))
                .putString("TRANSINT_ANIMATOR_SCALE", Float.toString(mTransitAniScale))
                .putString("WINDOW_ANI_SCALE", Float.toString(mWindwowScale))
                .putString("LIMIT_DATA_SPEED", Integer.toString(mDataSpeedLimited))
                .putBoolean("BLUETOOTH_VOLUME_DISABLE", mIsBlueToothDisableVolumeOn)
                .putString("USB_AUDIO_ROUTE_DISABLE", Integer.toString(mUsbAudioRoutingDisable))
                .putBoolean("DISPLAY_CUT_OUT", mIsDisplayCutOut));
        // These are the per-probe verdicts, where true means the value differs from its default.
        sendDiagMessage(new GDNotiBundle("DEVELOPER_OPTIONS_RESULT")
                .putBoolean("ANIMATOR_DURATION_SCALE_RESULT", mIsAnimatordurationScaleOn)
                .putBoolean("TRANSINT_ANIMATOR_SCALE_RESULT", mIsTransitAniScaleOn)
                .putBoolean("WINDOW_ANI_SCALE", mIsWindowAniScaleOn)
                .putBoolean("LIMIT_DATA_SPEED", mIsDataSpeedLimitOn)
                .putBoolean("BLUETOOTH_VOLUME_DISABLE", mIsBlueToothDisableVolumeOn)
                .putBoolean("USB_AUDIO_ROUTE_DISABLE", mIsUsbAudioRoutingDisabledOn)
                .putBoolean("DISPLAY_CUT_OUT", mIsDisplayCutOut));
        // These constant defaults can be compared with the first bundle; Float.toString(1) yields
        // "1.0", matching how the raw scales are formatted.
        sendDiagMessage(new GDNotiBundle("DEVELOPER_OPTIONS_DEFAULT_VALUE")
                .putString("ANIMATOR_DURATION_SCALE_DEFAULT", Float.toString(1))
                .putString("TRANSINT_ANIMATOR_DEFAULT", Float.toString(1))
                .putString("WINDOW_ANI_SCALE_DEFAULT", Float.toString(1))
                .putString("LIMIT_DATA_SPEED_DEFAULT", Integer.toString(-1))
                .putString("BLUETOOTH_VOLUME_DISABLE_DEFAULT", Integer.toString(0))
                .putString("USB_AUDIO_ROUTE_DISABLE_DEFAULT", Integer.toString(0))
                .putString("DISPLAY_CUT_OUT_DEFAULT", "Default"));
        // The result is recorded only after all three bundles are sent.
        setGdResult(result, null, 0);
    }

    /**
     * Ignores data and testCaseCount; the result text always carries category "CD" and name
     * "DeveloperOptions".
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle data, int testCaseCount) {
        GdResultTxt resultTxt = new GdResultTxt("CD", "DeveloperOptions", Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", resultTxt));

    }

    private boolean isWindowAnimationScaleOn(){
        boolean isOn = false;
        try {
            // Passing 1 as the fallback means an unset setting reads as the default and counts as
            // off.
            mWindwowScale = Settings.Global.getFloat(mContext.getContentResolver(), "window_animation_scale",1);

            Log.i(TAG, "isWindowAnimationScaleOn = " + mWindwowScale);
            // The float comparison is exact, so only 1.0 is off and any other value, including 0,
            // counts as on.
            if (mWindwowScale != (float)1.0) {
                isOn = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOn;
    }

    private boolean isTransitionAnimationScaleOn(){
        boolean isOn = false;
        try {
            // This follows the same scheme as the window scale: an unset setting reads as 1, and
            // only exactly 1.0 is the default.
            mTransitAniScale = Settings.Global.getFloat(mContext.getContentResolver(), "transition_animation_scale", 1);

            Log.i(TAG, "isTransitionAnimationScaleOn = " + mTransitAniScale);
            if(mTransitAniScale != (float)1.0){
                isOn = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isOn;
    }

    private boolean isAnimatorDurationScaleOn() {
        boolean isOn = false;
        try {
            mAniDurScale = Settings.Global.getFloat(mContext.getContentResolver(), "animator_duration_scale", 1);
            Log.i(TAG, "isAnimatorDurationScaleOn = " + mAniDurScale);
            if(mAniDurScale != (float)1.0){
                isOn = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isOn;
    }

    private boolean isBlueToothDisableVolumeOn(){
        boolean isOn = false;
        try{
            // Only the exact text "true" counts as on. An absent property falls back to "false",
            // and any other text is treated as off.
            if("true".equals(SystemProperties.get("persist.bluetooth.disableabsvol", "false"))){
                isOn = true;
                Log.i(TAG, "isBlueToothDisableVolumeOn = true");
            }else {
                Log.i(TAG, "isBlueToothDisableVolumeOn = false");
            }
        }catch(Exception e){
            e.printStackTrace();;
        }
        return isOn;
    }

    private boolean isUsbAudioRoutingDisabledOn(){
        boolean isOn = false;
        try{
            // This reads a Secure rather than Global setting. An unset value reads as 0, and any
            // non-zero value, not just 1, counts as on.
            int isDisabled = Settings.Secure.getInt(mContext.getContentResolver(), USB_AUDIO_AUTOMATIC_ROUTING_DISABLED,0);
            Log.i(TAG, "isUsbAudioRoutingDisabledn = "+isDisabled);
            if(isDisabled != 0){
                isOn = true;
            }
            mUsbAudioRoutingDisable = isDisabled;
        }catch(Exception e){
            e.printStackTrace();
        }
        return isOn;
    }

    private boolean isDataSpeedLimitOn(){
        boolean isOn = false;
        try{
            // An unset value reads as -1. Any other number, including 0, counts as a limit being
            // set, and that number is kept for the first bundle.
            int limitedSpeed = Settings.Global.getInt(mContext.getContentResolver(), "ingress_rate_limit_bytes_per_second", -1);
            if(limitedSpeed != -1){
                isOn = true;
            }
            mDataSpeedLimited = limitedSpeed;
            Log.i(TAG,"isDataSpeedLimit = "+limitedSpeed );
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOn;
    }

    private boolean isDisplayCutOut(){
        boolean isOn = false;
        try{
            // Lists overlays and keeps the lines naming the cutout emulation that also contain an
            // x; trim drops the trailing newline so a single matching line can compare equal
            // below.
            String returnVal = Utils.shellCommand(new String[]{"sh", "-c", "cmd overlay list | grep display.cutout.emulation | grep x"}).trim();
            Log.i(TAG, returnVal);
            // contentEquals needs the whole output to match exactly, so a second matching line
            // makes this false.
            isOn = returnVal.contentEquals("[x] com.android.internal.display.cutout.emulation.corner");

        }catch (Exception e){
            e.printStackTrace();
        }
        return isOn;
    }
}
