/*
 * Checks whether any touch, keyboard-accessibility or navigation-bar input setting differs from
 * its default, and reports the findings as the CD3 automatic diagnostic. startDiagnosis returns NA
 * for an excepted test. Otherwise getTouchSetting runs every reader: each one queries
 * Settings.System, Secure or Global, stores the raw value or on/off state in a field, and returns
 * true when the value is not its default. sendDiagMessageResult then packs those fields into a
 * TOUCH_SETTINGS notification and records CHECK if any reader returned true, PASS otherwise. The
 * fields only mean something after getTouchSetting has run, so that call must come before the
 * message is built.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CD3", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_TouchSetting extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_TouchSetting.class.getSimpleName();

    /**
     * Keys of the TOUCH_SETTINGS notification built in sendDiagMessageResult. Each key pairs with
     * the field for the same setting below: switch states are sent with putBoolean, and timeout
     * and period values with putDouble.
     */
    private static final String ITEMKEY_TOUCH_ACCESS_CONTROL = "INPUT_CONTROL";
    private static final String ITEMKEY_TOUCH_LONG_PRESS_TIMEOUT = "LONG_PRESS_TIMEOUT";
    private static final String ITEMKEY_TOUCH_TAP_DURATION = "TAP_DURATION";
    private static final String ITEMKEY_TOUCH_TAP_DURATION_THRESHOLD = "TAP_DURATION_THRESHOLD";
    private static final String ITEMKEY_TOUCH_TOUCH_BLOCKING = "TOUCH_BLOCKING";
    private static final String ITEMKEY_TOUCH_TOUCH_BLOCKING_PERIOD = "TOUCH_BLOCKING_PERIOD";

    private static final String ITEMKEY_TOUCH_STICKY_KEYS ="STICKY_KEYS";
    private static final String ITEMKEY_TOUCH_SLOW_KEYS = "SLOW_KEYS";
    private static final String ITEMKEY_TOUCH_BOUNCE_KEYS = "BOUNCE_KEYS";

    private static final String ITEMKEY_TOUCH_SLOW_KEYS_PERIOD = "SLOW_KEYS_PERIOD";
    private static final String ITEMKEY_TOUCH_BOUNCE_KEYS_PERIOD = "BOUNCE_KEYS_PERIOD";

    private static final String ITEMKEY_TOUCH_ONEHAND_OPER = "ONE_HAND_OPERATION";

    private static final String ITEMKEY_TOUCH_NAVIGATIONBAR_BLOCK_SPEN ="NAVIGATIONBAR_BLOCK_SPEN";
    private static final String ITEMKEY_TOUCH_NAVIGATIONBAR_SWIPE ="NAVIGATIONBAR_SWIPE";

    /**
     * State from the last getTouchSetting run. If a float reader throws, its catch returns before
     * the field is reassigned, so the field keeps its previous value, which is 0 on the first run.
     */
    private boolean mAccessControl = false;
    private float mLongPressTimeout = 0;
    private boolean mTapDuration = false;
    private float mTapDurationTheshold = 0;
    private boolean mTouchBlocking = false;
    private float mTouchBlockingReriod = 0;
    private boolean mStickyKeys = false;
    private boolean mSlowKeys = false;
    private float mSlowKeysPeriod = 0;
    private boolean mBounceKeys = false;
    private float mBounceKeysPeriod = 0;
    private boolean mOneHandOperation = false;

    /**
     * The raw Global integers are kept next to their boolean results. Only the booleans are sent
     * in the notification; the raw values are only logged.
     */
    private int mNavigationBarBlockSpenValue = 0;
    private boolean mNavigationBarBlockSpen = false;
    private int mNavigationBarSwipeGestureValue = 0;
    private boolean mNavigationBarSwipeGesture = false;

    /**
     * The side-gesture app's package and service class. isOneHandApp counts one-hand operation as
     * on only when this package is found and a running service has exactly this class name.
     */
    String SIDEGESTURE_SERVICE_PACKAGE = "com.samsung.android.sidegesturepad";
    String SIDEGESTURE_SERVICE_CLASS = "com.samsung.android.sidegesturepad.SGPService";

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int i) {
        GdResultTxt resultTxt = new GdResultTxt("CD", "TOUCHSETTINGS", Utils.getResultString(result));
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt);
        this.setResult(result, gdResultTxtBuilder);
    }



    /**
     * Reads System access_control_enabled with a fallback of 0, so a missing setting counts as
     * off; any nonzero value counts as on. On an exception it returns false without logging. It
     * stores nothing itself; getTouchSetting assigns its result to mAccessControl.
     */
    public boolean getAccesscontrol(){
        boolean isAccessControlEnabled = false;
        try {
            int accesscontrol_value = Settings.System.getInt(mContext.getContentResolver(), "access_control_enabled", 0);
            if(accesscontrol_value != 0) {
                isAccessControlEnabled = true;
            } else {
                isAccessControlEnabled = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getAccesscontrol = "+ isAccessControlEnabled);
        return isAccessControlEnabled;
    }


    /**
     * Compares against 500, the same value used as the getInt fallback, so a missing setting reads
     * as default. The int is stored in a float field and sent as a double. For example, a stored
     * 1000 gives mLongPressTimeout 1000.0 and returns true.
     */
    public boolean getLongPressTimeout(){
        boolean isLongPressTimeout = false;
        try {
            mLongPressTimeout = Settings.Secure.getInt(mContext.getContentResolver(), "long_press_timeout", 500);
            if( mLongPressTimeout != 500) {
                isLongPressTimeout = true;
            } else {
                isLongPressTimeout = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getLongPressTimeout = "+mLongPressTimeout);
        return isLongPressTimeout;
    }

    public boolean getTapDurationEnabled(){
        boolean isTapDurationEnabled = false;
        try {
            int tapDurationEnabled = Settings.Secure.getInt(mContext.getContentResolver(), "tap_duration_enabled", 0);
            if(tapDurationEnabled != 0) {
                isTapDurationEnabled = true;
            } else {
                isTapDurationEnabled = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getTapDurationEnabled = "+ isTapDurationEnabled);
        return isTapDurationEnabled;
    }



    public boolean getTapDurationThreshold(){
        boolean isTapDurationThreshold = false;
        try {
            mTapDurationTheshold = Settings.Secure.getFloat(mContext.getContentResolver(), "tap_duration_threshold", (float) 0.1);
            // The fallback and this comparison both use (float)0.1, so a missing setting returns
            // the identical float and counts as default. A stored 0.5 differs and returns true.
            if( mTapDurationTheshold != (float)0.1) {
                isTapDurationThreshold = true;
            } else {
                isTapDurationThreshold = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getTapDurationThreshold = "+ mTapDurationTheshold);
        return isTapDurationThreshold;
    }


    /**
     * A nonzero touch_blocking_enabled counts as on; a missing or zero value, or an exception,
     * returns false.
     */
    public boolean getTouchBlockingEnable(){
        boolean isTouchBlockingEnabled = false;
        try {
            int touch_blocking_enabled = Settings.Secure.getInt(mContext.getContentResolver(), "touch_blocking_enabled", 0);
            if(touch_blocking_enabled != 0) {
                isTouchBlockingEnabled = true;
            } else {
                isTouchBlockingEnabled = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getTouchBlockingEnable = "+ isTouchBlockingEnabled);
        return isTouchBlockingEnabled;
    }


    public boolean getTouchBlockingPeriod(){
        boolean isTouchBlockingPeriod = false;
        try {
            mTouchBlockingReriod = Settings.Secure.getFloat(mContext.getContentResolver(), "touch_blocking_period", (float)0.1);
            // Uses the same (float)0.1 default for both the fallback and the comparison, so an
            // absent touch_blocking_period is not reported as changed.
            if( mTouchBlockingReriod != (float)0.1) {
                isTouchBlockingPeriod = true;
            }else {
                isTouchBlockingPeriod = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getTouchBlockingPeriod = "+ mTouchBlockingReriod);
        return isTouchBlockingPeriod;
    }


    /**
     * Sticky keys is treated as a plain switch: any nonzero Secure value is on, and there is no
     * separate period value for it.
     */
    public boolean getStickyKeysEnabled(){
        boolean isStickyKeysEnabled = false;
        try {
            int sticky_keys_enabled = Settings.Secure.getInt(mContext.getContentResolver(), "sticky_keys_enabled", 0);
            if(sticky_keys_enabled != 0) {
                isStickyKeysEnabled = true;
            } else {
                isStickyKeysEnabled = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getStickyKeysEnabled = "+ isStickyKeysEnabled);
        return isStickyKeysEnabled;
    }

    public boolean getSlowKeysEnabled(){
        boolean isSlowKeysEnabled = false;
        try {
            int slow_keys_enabled = Settings.Secure.getInt(mContext.getContentResolver(), "slow_keys_enabled", 0);
            if(slow_keys_enabled != 0) {
                isSlowKeysEnabled = true;
            } else {
                isSlowKeysEnabled = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getSlowKeysEnabled = "+ isSlowKeysEnabled);
        return isSlowKeysEnabled;
    }

    public boolean getSlow_keys_period(){
        boolean isSlowKeysPeriod = false;
        try {
            mSlowKeysPeriod = Settings.Secure.getFloat(mContext.getContentResolver(), "slow_keys_period", (float)0.3);

            // The default here is (float)0.3, matching the fallback on the previous line. For
            // example, a stored 0.3 returns false and a stored 1.0 returns true.
            if( mSlowKeysPeriod != (float)0.3) {
                isSlowKeysPeriod = true;
            } else {
                isSlowKeysPeriod = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getSlow_keys_period = "+ mSlowKeysPeriod);
        return isSlowKeysPeriod;
    }


    public boolean getBounceKeysEnabled(){
        boolean isBounceKeysEnabled = false;
        try {
            int bounceKeys = Settings.Secure.getInt(mContext.getContentResolver(), "bounce_keys_enabled", 0);
            if(bounceKeys != 0) {
                isBounceKeysEnabled = true;
                // Sets mBounceKeys directly, but only on the on path. getTouchSetting then
                // reassigns mBounceKeys from this method's return value, so after that call the
                // field matches the setting either way.
                mBounceKeys = true;
            } else {
                isBounceKeysEnabled = false;
            }

        } catch (Exception e) {
            try {
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getBounceKeysEnabled "+isBounceKeysEnabled);
        return isBounceKeysEnabled;
    }


    public boolean getBounceKeysPeriod(){

        boolean isBounceKeysPeriod = false;
        try {
            mBounceKeysPeriod = Settings.Secure.getFloat(mContext.getContentResolver(),  "bounce_keys_period", (float)0.5);
            // The default here is (float)0.5, matching the fallback on the previous line, so an
            // absent bounce_keys_period counts as unchanged.
            if( mBounceKeysPeriod != (float)0.5) {
                isBounceKeysPeriod = true;
            } else {
                isBounceKeysPeriod = false;
            }

        } catch (Exception e) {
            try{
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "getBounceKeysPeriod = "+ mBounceKeysPeriod);
        return isBounceKeysPeriod;
    }

    public boolean getNavigationBarBlockSpen(){
        boolean isGetNavigationBarBlockSpen = false;
        try {
            // This and the next reader use Settings.Global rather than Secure. The raw int goes
            // into a field for logging, and getTouchSetting stores the boolean that gets sent.
            mNavigationBarBlockSpenValue = Settings.Global.getInt(mContext.getContentResolver(),
                    "navigation_bar_block_gestures_with_spen", 0);
            if(mNavigationBarBlockSpenValue !=0) {
                isGetNavigationBarBlockSpen = true;
            } else {
                isGetNavigationBarBlockSpen = false;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "mNavigationBarBlockSpenValue = " + mNavigationBarBlockSpenValue);
        return isGetNavigationBarBlockSpen;
    }

    public boolean getNavigationBarSwipe(){

        boolean isGetNavigationBarSwipe = false;
        try {
            mNavigationBarSwipeGestureValue = Settings.Global.getInt(mContext.getContentResolver(),
                    "navigation_bar_gesture_while_hidden", 0);
            if(mNavigationBarSwipeGestureValue !=0) {
                isGetNavigationBarSwipe = true;
            } else {
                isGetNavigationBarSwipe = false;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
            return false;
        }
        Log.i(TAG, "mNavigationBarSwipeGestureValue = " + mNavigationBarSwipeGestureValue);
        return isGetNavigationBarSwipe;
    }

    // If one of these options is on, force touch setting test(View send CHECK_RESULT)
    // Every option is evaluated so that all reported values are filled in.
    public boolean getTouchSetting(){
        boolean isTouchSetting = false;

        mAccessControl = getAccesscontrol();
        // Assignments inside the expression store each switch result in its field. The timeout and
        // period readers are not assigned here because they write their float fields themselves.
        // For example, if only sticky keys is on, mStickyKeys is true and the overall result is
        // true, which startDiagnosis turns into CHECK.
        isTouchSetting =
                mAccessControl |
                        getLongPressTimeout() | (mTapDuration = getTapDurationEnabled()) |
                        getTapDurationThreshold() | (mTouchBlocking = getTouchBlockingEnable()) |
                        getTouchBlockingPeriod() | (mStickyKeys     = getStickyKeysEnabled()) |
                        (mSlowKeys       = getSlowKeysEnabled()) |
                        getSlow_keys_period() | (mBounceKeys     = getBounceKeysEnabled()) |
                        getBounceKeysPeriod() | (mOneHandOperation = isOneHandApp()) |
                        (mNavigationBarBlockSpen = getNavigationBarBlockSpen()) |
                        (mNavigationBarSwipeGesture = getNavigationBarSwipe()) ;

        return isTouchSetting;
    }
    /**
     * Sends the notification first and then records the result through setGdResult. Both steps
     * read fields that getTouchSetting has already filled in.
     */
    private void sendDiagMessageResult(ResultType result) {
        Log.i(TAG, "sendDiagMessageResult = "+result);
        sendDiagMessage((new GDNotiBundle("TOUCH_SETTINGS"))
                .putBoolean(ITEMKEY_TOUCH_ACCESS_CONTROL, mAccessControl)
                .putDouble(ITEMKEY_TOUCH_LONG_PRESS_TIMEOUT, mLongPressTimeout)
                .putBoolean(ITEMKEY_TOUCH_TAP_DURATION, mTapDuration)
                .putDouble(ITEMKEY_TOUCH_TAP_DURATION_THRESHOLD, mTapDurationTheshold)
                .putBoolean(ITEMKEY_TOUCH_TOUCH_BLOCKING, mTouchBlocking)
                .putDouble(ITEMKEY_TOUCH_TOUCH_BLOCKING_PERIOD, mTouchBlockingReriod)
                .putBoolean(ITEMKEY_TOUCH_STICKY_KEYS, mStickyKeys)
                .putBoolean(ITEMKEY_TOUCH_SLOW_KEYS, mSlowKeys)
                .putDouble(ITEMKEY_TOUCH_SLOW_KEYS_PERIOD, mSlowKeysPeriod)
                .putBoolean(ITEMKEY_TOUCH_BOUNCE_KEYS, mBounceKeys)
                .putDouble(ITEMKEY_TOUCH_BOUNCE_KEYS_PERIOD, mBounceKeysPeriod)
                .putBoolean(ITEMKEY_TOUCH_ONEHAND_OPER, mOneHandOperation)
                .putBoolean(ITEMKEY_TOUCH_NAVIGATIONBAR_BLOCK_SPEN,mNavigationBarBlockSpen)
                .putBoolean(ITEMKEY_TOUCH_NAVIGATIONBAR_SWIPE,mNavigationBarSwipeGesture)
        );
        setGdResult(result,null,0);

    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // An excepted test ends with NA and sends no TOUCH_SETTINGS notification, because none of
        // the readers run.
        if(isExceptedTest(getDiagCode())) {
            setGdResult(ResultType.NA, null, 0);
            Log.i(TAG, "[total count] " + ResultType.NA);
            return;
        }

        if(getTouchSetting() == true) { // Touch Setting test force to send CHECK_RESULT
            sendDiagMessageResult(ResultType.CHECK);
        }else{
            sendDiagMessageResult(ResultType.PASS);
        }
    }
    /**
     * Asks for up to Integer.MAX_VALUE running services and matches on the class name alone, not
     * the package.
     */
    public boolean isOneHandAppRunning() {
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if(SIDEGESTURE_SERVICE_CLASS.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    public boolean isOneHandAppInstalled() {
        boolean isInstalled = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed. The
            // empty catch absorbs it, so the method returns false in that case.
            PackageInfo info = mContext.getApplicationContext().getPackageManager().
                    getPackageInfo(SIDEGESTURE_SERVICE_PACKAGE, 0);
            if(info != null)
                isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isInstalled;
    }

    public boolean isOneHandApp() {
        boolean isAppOneHandRunning = false;
        // Because && short-circuits, the running-service scan happens only when the package is
        // installed.
        isAppOneHandRunning = isOneHandAppInstalled() && isOneHandAppRunning();

        return isAppOneHandRunning;
    }


    @Override
    public void Initialize(Context context, Handler handler) {

    }
}
