/*
 * Base for diagnostic test screens whose diag code, local, repair, OTP and used-repair flags come
 * from the subclass's DiagnosticsUnitAnno annotation. onCreate binds DiagnosticsService, passes
 * three key codes to Utils.setSystemKeyBlock and sets up the description window. The subclass must
 * then call handleOnCreate, which may end the test at once with a skip or NA result; otherwise
 * onResume throws. While the test runs, display-type changes on foldable devices show or hide a
 * blocking popup, and the menu, home and app-switch keys open a result popup whose buttons lead to
 * setGdResult, retryDiag or finish. setResult ignores a second call once GdManualManager reports a
 * result for the diag code, and onDestroy releases the popups and the binding, asking the service
 * to rerun the test when retry was chosen.
 */
package com.samsung.android.app.mobiledoctor.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdAutoManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdManualManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.RecreateActivity;
import com.samsung.android.app.mobiledoctor.common.Defines.DeviceScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.control.GdDescriptionPopupWindow;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.util.Arrays;
import java.util.HashSet;
import com.samsung.android.compat.SemCompat;

/**
 * Subclasses implement setGdResult and handleGdException. They may override hooks such as
 * onSetAllowedScreenType, mOnClick and the two service connection callbacks.
 */
public abstract class MobileDoctorBaseActivity extends Activity {
    /**
     * Starts as MAIN_LCD in onCreate and changes only in checkScreenState, and only for display
     * modes 0 and 5.
     */
    private DeviceScreenType mCurrentScreenType;
    private GdDescriptionPopupWindow mDescriptionWindow;
    private boolean mIsHandleOnCreateCalled;
    /**
     * When true at onDestroy, the service is asked to recreate this diag. retryDiag sets it, and
     * any result button other than retry clears it.
     */
    private boolean mIsRecreate;
    /**
     * Picks the retry variant of each built-in result layout in getResultLayoutResid.
     */
    private boolean mIsResultPopupStyleRetryEnabled;
    /**
     * Read once from the IS_WIRELESS_CONNECTED intent extra in onCreate, defaulting to false.
     */
    private boolean mIsWirelessConnected = false;
    /**
     * Set in onServiceConnected and cleared on null binding, binding death, disconnect and
     * onDestroy, so subclasses must check it for null before use.
     */
    protected DiagnosticsService.LocalBinder mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection = null;
    /**
     * Kept so onDestroy can still unbind after a successful bind even if the service never
     * connected.
     */
    private boolean mIsServiceBound = false;
    /**
     * While this is non-null, both showResultPopup overloads do nothing, so a display-type block
     * also hides the result choices.
     */
    private PopupWindow mBlockScreenPopupWindow = null;
    /**
     * Used only when the style is CUSTOM; set by the int overload of setResultPopupStyle.
     */
    private int mResultPopupLayoutResId;
    private ResultPopupStyle mResultPopupStyle;
    /**
     * Made specific to each unit in onCreate by appending the diag code.
     */
    private String TAG = "GdBaseActivity";
    /**
     * Set once in onCreate from onSetAllowedScreenType. It drives the block popups, the skip
     * decision in isSkipFinishNeeded and the notification popup on focus change.
     */
    private Defines.DiagUnitAllowedScreenType mAllowedScreenType;
    private PopupWindow mResultPopupWindow = null;
    private PopupWindow mNotificationPopupWindow = null;
    /**
     * Starts as the diag code and then follows the title passed to setTitleDescriptionText;
     * showBlockScreenNotification2 shows it as its title.
     */
    private String mTitleText;

    public final DeviceScreenType getCurrentScreenType() {
        return this.mCurrentScreenType;
    }

    public final boolean isWirelessConnected() {
        return this.mIsWirelessConnected;
    }

    /**
     * Pins the font scale to 1.0 and sets scaledDensity equal to density, so text sizes ignore the
     * user's font setting. For example, a density of 3.0 gives a scaledDensity of 3.0 whatever
     * scale the configuration had. The Configuration passed in is modified in place.
     */
    public void adjustFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1.00;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The metrics object is refilled from the default display before scaledDensity is
        // overwritten and both are pushed back through updateConfiguration.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    public abstract void handleGdException(GDBundle bundle);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDiagCode runs here before the suffix is added, so its invalid-code log, if any, uses
        // the plain tag. A unit without a valid code gets the suffix XXX.
        TAG += getDiagCode();
        Log.i(TAG, "onCreate");
        boolean openedAgain = false;
        // Resets per-instance state. The default popup style is SKIP with retry enabled, so
        // without a setResultPopupStyle call the menu key shows result_popup_skip_retry.
        this.mIsHandleOnCreateCalled = false;
        this.mIsRecreate = false;
        this.mIsWirelessConnected = false;
        this.mResultPopupStyle = ResultPopupStyle.SKIP;
        this.mIsResultPopupStyleRetryEnabled = true;
        Intent intent = getIntent();
        if (intent != null) {
            openedAgain = intent.getBooleanExtra("CREATED_AGAIN", false);
            this.mIsWirelessConnected = intent.getBooleanExtra("IS_WIRELESS_CONNECTED", false);
            // When the CREATED_AGAIN extra is true, the shared recreate run timer is restarted;
            // setResult and onDestroy stop it.
            if (openedAgain) {
                Log.i(this.TAG, "onCreate createdAgain");
                if (GdGlobal.mRecreateTotalRunTime != null) {
                    GdGlobal.mRecreateTotalRunTime.start();
                }
            }
        }
        Window window = getWindow();
        window.addFlags(2097280);
        // These three codes go to Utils.setSystemKeyBlock for this component; onKeyDown still
        // handles the menu, app-switch and home keys if they arrive.
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), 3, true);
        Utils.setSystemKeyBlock(getComponentName(), 1082, true);
        // The description window starts with an empty description and is shown later, in
        // onAttachedToWindow, once the window exists.
        this.mDescriptionWindow = new GdDescriptionPopupWindow(this, getDiagCode(), "", true);
        this.mTitleText = getDiagCode();
        this.mCurrentScreenType = DeviceScreenType.MAIN_LCD;
        // onSetAllowedScreenType is called from here, so an override runs before any code that a
        // subclass places after its super.onCreate call.
        this.mAllowedScreenType = onSetAllowedScreenType();
        // The callbacks keep mDiagnosticsService in step with the binding. A disconnect also
        // finishes the activity, so a unit never runs on without the service.
        this.mDiagnosticsServiceConnection = new ServiceConnection() {
            public void onNullBinding(ComponentName name) {
                Log.i(MobileDoctorBaseActivity.this.TAG, "onNullBinding.");
                MobileDoctorBaseActivity.this.mDiagnosticsService = null;
            }

            public void onBindingDied(ComponentName name) {
                Log.i(MobileDoctorBaseActivity.this.TAG, "onBindingDied.");
                MobileDoctorBaseActivity.this.mDiagnosticsService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(MobileDoctorBaseActivity.this.TAG, "connected to the diagnosticsservice");
                MobileDoctorBaseActivity.this.mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
                MobileDoctorBaseActivity.this.mDiagnosticsService.logVersion();
                // The subclass hook runs before the OTP check, so it may receive the binder even
                // when the check then throws.
                MobileDoctorBaseActivity.this.onDiagnosticsServiceConnected(name, service);
                // A connection without an OTP login for an OTP-required unit throws a
                // RuntimeException rather than just finishing.
                if (MobileDoctorBaseActivity.this.isOTPRequiredDiag() && !MobileDoctorBaseActivity.this.mDiagnosticsService.isOTPLoggedIn()) {
                    Log.w(MobileDoctorBaseActivity.this.TAG, "Not allowed to run this diagunit without OTP. abnormal execution...");
                    throw new RuntimeException("Not allowed to run this diagunit without OTP. abnormal execution...");
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                Log.i(MobileDoctorBaseActivity.this.TAG, "disconnected to the diagnosticsservice");
                MobileDoctorBaseActivity.this.onDiagnosticsServiceDisconnected(name);
                MobileDoctorBaseActivity.this.mDiagnosticsService = null;
                MobileDoctorBaseActivity.this.finish();
            }
        };
        // A false return means no connection callback will come, so the activity finishes. The
        // rest of onCreate still runs, because finish does not return from this method.
        this.mIsServiceBound = bindService(new Intent(this, DiagnosticsService.class), this.mDiagnosticsServiceConnection, 0);
        if (!this.mIsServiceBound) {
            Log.e(this.TAG, "fail to bind diagnosticsservice. finished.");
            finish();
        }
        adjustFontScale(getResources().getConfiguration());
        // The same OTP gate is repeated in onStart, onResume and onServiceConnected; here it uses
        // the login state read through the application context.
        if (isOTPRequiredDiag()) {
            if (!DiagnosticsService.isLoggedIn(getApplicationContext())) {
                Log.w(this.TAG, "Not allowed to create diagunit activity without OTP. abnormal execution...");
                throw new RuntimeException("Not allowed to create diagunit activity without OTP. abnormal execution...");
            }
        }
    }

    /**
     * Registers the listener under the name from getReceiverName. onDestroy clears that name by
     * registering null through the service binder. Always returns true.
     */
    protected boolean setHostNotificationListener(IHostNotificationListener listener) {
        GdManualManager.addHostNotificationListener(getReceiverName(), listener);
        return true;
    }

    /**
     * Only stores and logs the flag; the recreate request itself is sent from onDestroy.
     */
    protected void setRecreate(boolean isRecreate) {
        this.mIsRecreate = isRecreate;
        Log.i(this.TAG, "recreate selected: " + this.mIsRecreate);
    }

    /**
     * Popups are dismissed before the service is released, so no popup outlives the window. The
     * recreate request and clearing the listener need a live binder. If the service never
     * connected, neither runs, but a successful bind is still released.
     */
    protected void onDestroy() {
        super.onDestroy();
        Log.i(this.TAG, "onDestroy");
        hideBlockScreenNotification();
        hideDescription();
        hideResultPopup();
        hideNotificationPopup();
        // The timer is stopped on every destroy, including one that is setting up a retry.
        if (GdGlobal.mRecreateTotalRunTime != null) {
            GdGlobal.mRecreateTotalRunTime.stop();
        }
        if (this.mDiagnosticsService != null) {
            if (this.mIsRecreate) {
                Log.i(this.TAG, "retry to run the diag:" + getDiagCode());
                this.mDiagnosticsService.recreateManualDiag(getDiagCode());
            } else {
                Log.i(this.TAG, "recreate not set");
            }
            // Null is registered under the same receiver name that setHostNotificationListener
            // uses, dropping that listener.
            this.mDiagnosticsService.addHostNotificationListener(getReceiverName(), null);
            unbindService(this.mDiagnosticsServiceConnection);
            this.mDiagnosticsService = null;
            return;
        }
        Log.i(this.TAG, "diagnosticsservice is null.");
        if (this.mIsServiceBound) {
            unbindService(this.mDiagnosticsServiceConnection);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // When SEPVerManager.getSEPApiVer is 2802 or more, the display type is read from the new
        // configuration before the base class handles the change.
        if (SEPVerManager.getSEPApiVer() >= 2802) {
            checkScreenState(SemCompat.semDisplayDeviceType(newConfig));
        }
        super.onConfigurationChanged(newConfig);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(this.TAG, "onAttachedToWindow");
        // After showing the description, the current display type is checked at once, so a unit
        // started on a disallowed screen is blocked before any configuration change arrives.
        this.mDescriptionWindow.showDescription();
        if (SEPVerManager.getSEPApiVer() >= 2802) {
            checkScreenState(SemCompat.semDisplayDeviceType(getResources().getConfiguration()));
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.mAllowedScreenType == DiagUnitAllowedScreenType.EXT_ONLY) {
            showNotificationPopup(0);
        }
    }

    /**
     * Mode 0, logged as the main display type, and mode 5, logged as the sub display type, update
     * mCurrentScreenType; any other mode changes nothing. For example, a SUB_ONLY unit in mode 0
     * shows the fold message, and the same unit in mode 5 hides the block popup. EXT_ONLY and
     * other allowed types never get a block popup here.
     */
    private void checkScreenState(int mode) {
        if (SEPVerManager.getSEPApiVer() >= 2802) {
            if (mode == 0) {
                Log.i(this.TAG, "Configuration.SEM_DISPLAY_DEVICE_TYPE_MAIN");
                this.mCurrentScreenType = DeviceScreenType.MAIN_LCD;
                if (this.mAllowedScreenType == DiagUnitAllowedScreenType.SUB_ONLY) {
                    showBlockScreenNotification(getResources().getText(R.string.IDS_FOLD_DEVICE).toString());
                } else {
                    hideBlockScreenNotification();
                }
            } else if (mode == 5) {
                Log.i(this.TAG, "Configuration.SEM_DISPLAY_DEVICE_TYPE_SUB");
                this.mCurrentScreenType = DeviceScreenType.SUB_LCD;
                if (this.mAllowedScreenType == DiagUnitAllowedScreenType.MAIN_ONLY) {
                    showBlockScreenNotification(getResources().getText(R.string.IDS_UNFOLD_DEVICE).toString());
                } else {
                    hideBlockScreenNotification();
                }
            }
        }
    }

    protected void setTitleDescriptionText(String title, String contents) {
        setTitleDescriptionText(title, contents, false);
    }

    /**
     * Updates the description window and keeps the title for the block popup's title text.
     */
    protected void setTitleDescriptionText(String title, String contents, boolean topMost) {
        this.mDescriptionWindow.setTitleDescriptionText(title, contents, topMost);
        this.mTitleText = title;
    }

    /**
     * The default handling covers only btn_skip, which reports USKIP and finishes; any other view
     * id does nothing here unless a subclass overrides this method.
     */
    public void mOnClick(View view) {
        Log.i(this.TAG, "GdBaseActivity mOnClick");
        if (view.getId() == R.id.btn_skip) {
            setGdResult(ResultType.USKIP, new GDBundle("USKIP_PARAM"), 0);
            finish();
        }
    }

    /**
     * Once a result exists for the diag code the retry is dropped, so a finished test cannot be
     * rerun. Otherwise the recreate flag makes onDestroy ask the service to rerun,
     * RecreateActivity is started with the diag code, and this instance finishes.
     */
    protected void retryDiag() {
        if (GdManualManager.isResultSet(getDiagCode())) {
            Log.i(this.TAG, "Ignored to retryDiag. Result already set. No need to retry diag");
            return;
        }
        Log.i(this.TAG, "retryDiag");
        setRecreate(true);
        startGdRecreateActivity(getDiagCode());
        finish();
    }

    protected boolean isResultSet() {
        return GdManualManager.isResultSet(getDiagCode());
    }

    public final void onResultButtonPressed(View view) {
        Log.i(this.TAG, "onResultButtonPressed");
        // Any button other than btn_retry first clears the recreate flag, so an earlier retry
        // choice is cancelled before mOnClick handles the button.
        if (view.getId() != R.id.btn_retry) {
            setRecreate(false);
            mOnClick(view);
            return;
        }
        retryDiag();
        Log.i(this.TAG, "onResultButtonPressed Retry");
    }

    /**
     * Builds the intent on the application context and passes the diag code in the DIAG_CODE extra
     * for RecreateActivity.
     */
    private void startGdRecreateActivity(String diagCode) {
        Log.i(this.TAG, "try to start GdRecreateActivity");
        Intent intent = new Intent(getApplicationContext(), RecreateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(131072);
        intent.putExtra("DIAG_CODE", diagCode);
        startActivity(intent);
    }

    /**
     * Back is consumed, so it never finishes the activity and only closes the result popup. Menu,
     * app-switch and home open the result popup instead of their usual action, and every other key
     * goes to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(this.TAG, "onKeyDown " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(this.TAG, "onKeyDown KeyEvent.KEYCODE_BACK");
            hideResultPopup();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME) {
            Log.i(this.TAG, "onKeyDown KeyEvent.KEYCODE_MENU");
            showResultPopup();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Keeps the retry button enabled; CUSTOM is still rejected by the overload this calls.
     */
    public void setResultPopupStyle(ResultPopupStyle popupStyle) {
        setResultPopupStyle(popupStyle, true);
    }

    /**
     * CUSTOM throws here because it needs a layout id, which only the int overload takes.
     */
    protected void setResultPopupStyle(ResultPopupStyle popupStyle, boolean isEnabledRetryBtn) {
        if (popupStyle == ResultPopupStyle.CUSTOM) {
            throw new RuntimeException("ResultPopupStyle.CUSTOM is NOT allowed. Please use setResultPopupStyle(ResultPopupStyle.CUSTOM, int popupLayoutResId)");
        }
        this.mResultPopupStyle = popupStyle;
        this.mIsResultPopupStyleRetryEnabled = isEnabledRetryBtn;
    }

    /**
     * Mirrors the boolean overload: only CUSTOM is accepted, and its retry flag is forced to true,
     * though getResultLayoutResid ignores that flag for CUSTOM.
     */
    protected void setResultPopupStyle(ResultPopupStyle popupStyle, int popupLayoutResId) {
        if (popupStyle == ResultPopupStyle.CUSTOM) {
            this.mResultPopupStyle = popupStyle;
            this.mIsResultPopupStyleRetryEnabled = true;
            this.mResultPopupLayoutResId = popupLayoutResId;
            return;
        }
        throw new RuntimeException("ResultPopupStyle.CUSTOM is ONLY allowed.");
    }

    protected void onPause() {
        super.onPause();
        Log.i(this.TAG, "onPause");
    }

    protected void onResume() {
        super.onResume();
        Log.i(this.TAG, "onResume");
        // onResume throws unless handleOnCreate ran, which catches subclasses whose onCreate left
        // it out. After that, the OTP login is checked again on every resume.
        if (this.mIsHandleOnCreateCalled) {
            if (isOTPRequiredDiag()) {
                if (!DiagnosticsService.isLoggedIn(getApplicationContext())) {
                    Log.w(this.TAG, "Not allowed to resume diagunit activity without OTP. abnormal execution...");
                    throw new RuntimeException("Not allowed to resume diagunit activity without OTP. abnormal execution...");
                }
            }
            return;
        }
        throw new RuntimeException("Must called handleOnCreate() in onCreate() of DiagUnit:" + getDiagCode());
    }

    /**
     * Returns true when the unit has been ended here with a result and finish, so the caller
     * should stop its own setup; false means the test may run. The checks go in order: damaged
     * display, then the 2Fix block, then the used-repair block. Only the first that applies
     * reports its result.
     */
    protected boolean handleOnCreate() {
        Log.i(this.TAG, "handleOnCreate");
        this.mIsHandleOnCreateCalled = true;
        if (isSkipFinishNeeded()) {
            handleSkipAndFinish();
            return true;
        } else if (is2FixDiagUnitRunBlocked()) {
            handle2FixBlockAndFinished();
            return true;
        } else if (!isUsedRepairDiagUnitRunBlocked()) {
            return false;
        } else {
            handleUsedRepairBlockAndFinished();
            return true;
        }
    }

    protected boolean handleOnStart() {
        Log.i(this.TAG, "handleOnStart");
        return false;
    }

    protected boolean handleOnResume() {
        Log.i(this.TAG, "handleOnResume");
        return false;
    }

    /**
     * Blocked only when the device has the used-repair role, the annotation requires
     * qualification, and IS_USED_REPAIR_QUALIFIED is exactly "false", which is also its default.
     * Any other stored value counts as qualified.
     */
    protected boolean isUsedRepairDiagUnitRunBlocked() {
        return isUsedRepairRole() && isUsedRepairQualificationRequiredDiag() && GdPreferences.get(this, "IS_USED_REPAIR_QUALIFIED", "false").contentEquals("false");
    }

    /**
     * Reports NA with USED_REPAIR_PARAM and finishes.
     */
    protected void handleUsedRepairBlockAndFinished() {
        Log.i(this.TAG, "handleUsedRepairBlockAndFinished : handled");
        setGdResult(ResultType.NA, new GDBundle("USED_REPAIR_PARAM"), 0);
        finish();
    }

    /**
     * Nothing is blocked unless IS_2FIX_GLOBAL_ENABLED parses as true. Then a global block wins;
     * otherwise the unit runs only if PROC_TYPE contains OQC or IQC and the matching default list
     * contains the diag code. For example, with PROC_TYPE "IQC" and an IQC list "AB,CD", code "CD"
     * runs and "EF" is blocked. Matching is by substring, so code "B" also matches that list.
     */
    protected boolean is2FixDiagUnitRunBlocked() {
        if (Boolean.parseBoolean(GdPreferences.get(getApplicationContext(), "IS_2FIX_GLOBAL_ENABLED", "false"))) {
            if (Boolean.parseBoolean(GdPreferences.get(getApplicationContext(), "IS_2FIX_GLOBAL_BLOCKED", "false"))) {
                return true;
            }
            if (GdPreferences.get(getApplicationContext(), "PROC_TYPE", "").contains("OQC") && GdPreferences.get(getApplicationContext(), "IS_2FIX_GLOBAL_OQC_DEFAULT", "").contains(getDiagCode())) {
                return false;
            }
            // Reached also when PROC_TYPE contains OQC but the OQC list lacks the code; such a
            // process type has no IQC and is blocked here.
            if (!GdPreferences.get(getApplicationContext(), "PROC_TYPE", "").contains("IQC") || !GdPreferences.get(getApplicationContext(), "IS_2FIX_GLOBAL_IQC_DEFAULT", "").contains(getDiagCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports NA with 2FIX_PARAM and finishes.
     */
    protected void handle2FixBlockAndFinished() {
        Log.i(this.TAG, "handle2FixBlockAndFinished : handled");
        setGdResult(ResultType.NA, new GDBundle("2FIX_PARAM"), 0);
        finish();
    }

    /**
     * Reports USKIP with USKIP_PARAM and finishes.
     */
    protected void handleSkipAndFinish() {
        Log.i(this.TAG, "handleSkipAndFinished : handled");
        setGdResult(ResultType.USKIP, new GDBundle("USKIP_PARAM"), 0);
        finish();
    }

    /**
     * A display counts as normal only when its damage preference is exactly "F", the default.
     * Non-foldable models skip only when the main display is damaged. On foldables, both displays
     * damaged always skips. Otherwise MAIN_ONLY and EXT_ONLY units skip when only the main display
     * is damaged, SUB_ONLY units skip when only the sub display is damaged, and any other allowed
     * type runs. For example, a MAIN_ONLY unit with main "T" and sub "F" skips.
     */
    protected boolean isSkipFinishNeeded() {
        boolean isMainDisplayNormal = false;
        boolean isSubDisplayNormal = false;
        if (GdPreferences.get(getApplicationContext(), "IS_MAIN_DISPLAY_DAMANGED", "F").contentEquals("F")) {
            isMainDisplayNormal = true;
        }
        if (GdPreferences.get(getApplicationContext(), "IS_SUB_DISPLAY_DAMANGED", "F").contentEquals("F")) {
            isSubDisplayNormal = true;
        }
        if (!Common.isFolderableModels()) {
            return !isMainDisplayNormal;
        } else {
            if (isMainDisplayNormal || isSubDisplayNormal) {
                if (this.mAllowedScreenType == DiagUnitAllowedScreenType.MAIN_ONLY) {
                    if (isMainDisplayNormal || !isSubDisplayNormal) {
                        return false;
                    }
                    return true;
                } else if (this.mAllowedScreenType == DiagUnitAllowedScreenType.SUB_ONLY) {
                    if (!isMainDisplayNormal || isSubDisplayNormal) {
                        return false;
                    }
                    return true;
                } else if (this.mAllowedScreenType == DiagUnitAllowedScreenType.EXT_ONLY) {
                    if (isMainDisplayNormal || !isSubDisplayNormal) {
                        return false;
                    }
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }
    }

    public final void updateDescription(int id) {
        this.mDescriptionWindow.updateDescription(id);
    }

    protected void hideDescription() {
        this.mDescriptionWindow.hideDescription();
    }

    /**
     * Does nothing when the activity is finishing, a result popup already exists, a block popup is
     * up or the style is NONE. If inflating or showing fails, the field is reset so a later key
     * press can try again.
     */
    private void showResultPopup(int popupLayoutResId) {
        Log.i(this.TAG, "showResultPopup layoutId:" + popupLayoutResId);
        if (isFinishing()) {
            Log.i(this.TAG, "showResultPopup ignored. because activty is finishing...");
        } else if (this.mResultPopupWindow != null) {
        } else {
            if (this.mBlockScreenPopupWindow != null) {
                return;
            }
            if (this.mResultPopupStyle != ResultPopupStyle.NONE) {
                try {
                    View popupResultLayout = getLayoutInflater().inflate(popupLayoutResId, null);
                    popupResultLayout.setSystemUiVisibility(5894);
                    this.mResultPopupWindow = new PopupWindow(popupResultLayout, -1, -1);
                    this.mResultPopupWindow.setAnimationStyle(-1);
                    this.mResultPopupWindow.showAtLocation(popupResultLayout, 17, 0, -100);
                } catch (Exception drawEx) {
                    Log.i(this.TAG, "showResultPopup drawing exception:" + drawEx.getMessage());
                    drawEx.printStackTrace();
                    this.mResultPopupWindow = null;
                }
            }
        }
    }

    /**
     * Maps the style and retry flag to a layout. CUSTOM uses the stored id. PASS_FAIL_SKIP,
     * PASS_FAIL, FAIL_SKIP and SKIP each have a retry and a plain layout, and any other style
     * falls to the fail-only pair. For example, PASS_FAIL with retry disabled gives
     * result_popup_na.
     */
    private int getResultLayoutResid() {
        return this.mResultPopupStyle == ResultPopupStyle.CUSTOM ? this.mResultPopupLayoutResId : this.mResultPopupStyle == ResultPopupStyle.PASS_FAIL_SKIP ? this.mIsResultPopupStyleRetryEnabled ? R.layout.result_popup_retry : R.layout.result_popup : this.mResultPopupStyle == ResultPopupStyle.PASS_FAIL ? this.mIsResultPopupStyleRetryEnabled ? R.layout.result_popup_na_retry : R.layout.result_popup_na : this.mResultPopupStyle == ResultPopupStyle.FAIL_SKIP ? this.mIsResultPopupStyleRetryEnabled ? R.layout.result_popup_fail_retry : R.layout.result_popup_fail : this.mResultPopupStyle == ResultPopupStyle.SKIP ? this.mIsResultPopupStyleRetryEnabled ? R.layout.result_popup_skip_retry : R.layout.result_popup_skip : this.mIsResultPopupStyleRetryEnabled ? R.layout.result_popup_fail_only_retry : R.layout.result_popup_fail_only;
    }

    /**
     * Applies the same guards as the layout overload before the layout id is looked up.
     */
    private void showResultPopup() {
        Log.i(this.TAG, "showResultPopup()");
        if (this.mResultPopupWindow != null) {
        } else if (this.mBlockScreenPopupWindow != null) {
        } else {
            if (this.mResultPopupStyle != ResultPopupStyle.NONE) {
                showResultPopup(getResultLayoutResid());
            }
        }
    }

    /**
     * Non-positive ids are ignored. The popup is created once and then reused, so later calls only
     * change its text.
     */
    public final void showNotificationPopup(int strId) {
        Log.i(this.TAG, "showNotificationPopup textResId=" + strId);
        if (strId <= 0) {
            Log.i(this.TAG, "showNotificationPopup ignored. invalid testResId");
        } else if (isFinishing()) {
            Log.i(this.TAG, "showNotificationPopup ignored, Activity is finishing...");
        } else {
            if (this.mNotificationPopupWindow == null) {
                View popupWindow = getLayoutInflater().inflate(R.layout.popupwindow_do_extdisplay_text, null);
                if (popupWindow != null) {
                    popupWindow.setSystemUiVisibility(5894);
                    this.mNotificationPopupWindow = new PopupWindow(popupWindow, -1, -1);
                    Log.i(this.TAG, "NotificationPopupWindow created");
                    if (this.mNotificationPopupWindow != null) {
                        this.mNotificationPopupWindow.setAnimationStyle(-1);
                        this.mNotificationPopupWindow.showAtLocation(popupWindow, 17, 0, -100);
                    }
                }
            }
            if (this.mNotificationPopupWindow != null) {
                ((TextView) this.mNotificationPopupWindow.getContentView().findViewById(R.id.popupwindow_ext_display_text)).setText(strId);
            }
        }
    }

    private void hideNotificationPopup() {
        Log.i(this.TAG, "hideResultPopup()");
        // Dismisses and forgets the popup only while it is showing.
        if (this.mNotificationPopupWindow != null && this.mNotificationPopupWindow.isShowing()) {
            this.mNotificationPopupWindow.dismiss();
            this.mNotificationPopupWindow = null;
        }
    }

    /**
     * Called on back and on destroy. Clearing the field lets the menu keys open a fresh popup
     * later.
     */
    protected void hideResultPopup() {
        Log.i(this.TAG, "hideResultPopup()");
        if (this.mResultPopupWindow != null && this.mResultPopupWindow.isShowing()) {
            this.mResultPopupWindow.dismiss();
            this.mResultPopupWindow = null;
        }
    }

    /**
     * Only one block popup exists at a time, so a second call while it is up keeps the first
     * message. On API 28 and later the window is set to lay out into short-edge cutouts before the
     * popup shows, and a NoSuchFieldError on frameworks lacking that field is caught.
     */
    private void showBlockScreenNotification(String message) {
        Log.i(this.TAG, "showBlockScreenNotification()");
        if (isFinishing()) {
            Log.i(this.TAG, "showBlockScreenNotification ignored, Activity is finishing...");
        } else if (this.mBlockScreenPopupWindow == null) {
            if (VERSION.SDK_INT >= 27) {
                try {
                    Log.i(this.TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    LayoutParams params = getWindow().getAttributes();
                    if (VERSION.SDK_INT >= 28) {
                        params.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                    getWindow().setAttributes(params);
                } catch (NoSuchFieldError e) {
                    Log.i(this.TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }
            try {
                View popupBlockScreenLayout = getLayoutInflater().inflate(R.layout.popupwindow_block_screen_notification, null);
                popupBlockScreenLayout.setSystemUiVisibility(5894);
                this.mBlockScreenPopupWindow = new PopupWindow(popupBlockScreenLayout, -1, -1);
                this.mBlockScreenPopupWindow.setAnimationStyle(-1);
                TextView tv = (TextView) popupBlockScreenLayout.findViewById(R.id.popupwindow_block_screen_text);
                this.mBlockScreenPopupWindow.showAtLocation(popupBlockScreenLayout, 17, 0, 0);
                // The text is set after showAtLocation inside the same try, so a failure in either
                // step leaves no popup recorded.
                tv.setText(message);
                Log.i(this.TAG, "showBlockScreenNotification() showAtLocation()");
            } catch (Exception e2) {
                e2.printStackTrace();
                this.mBlockScreenPopupWindow = null;
            }
        }
    }

    /**
     * Works like showBlockScreenNotification but uses a second layout that also shows mTitleText
     * as its title, and it sets a different cutout mode value.
     */
    private void showBlockScreenNotification2(String message) {
        Log.i(this.TAG, "showBlockScreenNotification2()");
        if (isFinishing()) {
            Log.i(this.TAG, "showBlockScreenNotification2 ignored, Activity is finishing...");
        } else if (this.mBlockScreenPopupWindow == null) {
            if (VERSION.SDK_INT >= 27) {
                try {
                    Log.i(this.TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    LayoutParams params = getWindow().getAttributes();
                    if (VERSION.SDK_INT >= 28) {
                        params.layoutInDisplayCutoutMode = 0;
                    }
                    getWindow().setAttributes(params);
                } catch (NoSuchFieldError e) {
                    Log.i(this.TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }
            try {
                View popupBlockScreenLayout = getLayoutInflater().inflate(R.layout.popupwindow_block_screen_notification2, null);
                popupBlockScreenLayout.setSystemUiVisibility(5894);
                this.mBlockScreenPopupWindow = new PopupWindow(popupBlockScreenLayout, -1, -1);
                this.mBlockScreenPopupWindow.setAnimationStyle(-1);
                this.mBlockScreenPopupWindow.showAtLocation(popupBlockScreenLayout, 17, 0, 0);
                ((TextView) popupBlockScreenLayout.findViewById(R.id.popupwindow_block_screen_text)).setText(message);
                ((TextView) popupBlockScreenLayout.findViewById(R.id.popupwindow_block_title_text)).setText(this.mTitleText);
                Log.i(this.TAG, "showBlockScreenNotification() showAtLocation()");
            } catch (Exception e2) {
                e2.printStackTrace();
                this.mBlockScreenPopupWindow = null;
            }
        }
    }

    /**
     * Called when the display returns to an allowed screen and on destroy; clearing the field lets
     * the result popup show again.
     */
    protected void hideBlockScreenNotification() {
        Log.i(this.TAG, "hideBlockScreenNotification()");
        if (this.mBlockScreenPopupWindow != null && this.mBlockScreenPopupWindow.isShowing()) {
            this.mBlockScreenPopupWindow.dismiss();
            this.mBlockScreenPopupWindow = null;
        }
    }

    /**
     * The default for units that do not override it is MAIN_ONLY, which on a foldable blocks the
     * sub display with the unfold message.
     */
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.MAIN_ONLY;
    }

    /**
     * Implemented by each unit. This class calls it for the skip, 2Fix, used-repair and
     * sendDiagResult outcomes, always with 0 as the int argument.
     */
    protected abstract void setGdResult(ResultType resultType, GDBundle gDBundle, int i);

    /**
     * Returns false and changes nothing when a result already exists. Otherwise non-local units
     * and, separately, standalone-service mode each pass the result to a new
     * GdResultCertHubBuilder, so a non-local unit in that mode passes it through both. Repair
     * units mark the builder as repair mode and use the repair counter, others the total counter.
     * Then the per-diag counter is set and the recreate timer is stopped.
     */
    public final boolean setResult(ResultType resultType, GdResultTxtBuilder builder) {
        String diagCode = getDiagCode();
        boolean isLocalDiag = isLocalDiag();
        if (isResultSet()) {
            Log.i(this.TAG, "Ignored to SetResult! result=" + resultType + " for " + diagCode + ", Already Result Set!!");
            return false;
        }
        if (!isLocalDiag) {
            new GdResultCertHubBuilder().setResult(diagCode, builder);
        }

        if(GdPreferences.get(this, "RUN_STANDALONE_SERVICE", "false").contentEquals("true")) {
            GdResultCertHubBuilder gdResultCH = new GdResultCertHubBuilder();
            gdResultCH.setResult(getDiagCode(), builder);
        }

        if (isRepairDiag()) {
            if (builder != null) {
                builder.setRepairMode(true);
            }
            GdManualManager.setRepairResultCounter(diagCode, resultType);
        } else {
            GdManualManager.setTotalResultCounter(diagCode, resultType);
        }
        GdManualManager.setResultCounter(diagCode, resultType, isLocalDiag);
        if (GdGlobal.mRecreateTotalRunTime != null) {
            GdGlobal.mRecreateTotalRunTime.stop();
        }
        return true;
    }

    /**
     * This and the other annotation checks below return false when the class has no
     * DiagnosticsUnitAnno.
     */
    public final boolean isUsedRepairQualificationRequiredDiag() {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        return annotation != null && annotation.UsedRepairQualificationRequired();
    }

    public final boolean isOTPRequiredDiag() {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        return annotation != null && annotation.OTPRequired();
    }

    public final boolean isLocalDiag() {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        return annotation != null && annotation.Local();
    }

    /**
     * Falls back to "XXX" when the annotation or its code is missing or empty, so callers always
     * get a non-null code; getReceiverName returns null in those same cases.
     */
    protected String getDiagCode() {
        String diagCode = null;
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (!(annotation == null || (diagCode = annotation.DiagCode()) == null)) {
            if (!diagCode.isEmpty()) {
                return diagCode;
            }
        }
        Log.e(this.TAG, "Invalid DiagCode detected");
        return "XXX";
    }

    protected boolean isRepairDiag() {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        return annotation != null && annotation.Repair();
    }

    /**
     * When the annotation's DeviceType differs, ignoring case, from PRODUCT_TYPE (default
     * SMARTPHONE), the test is excepted at once. Otherwise the name must equal an entry of the
     * comma-separated mExceptTestList exactly, and spaces are not trimmed, so "A, B" excepts "A"
     * and " B" but not "B". A null or empty list or name excepts nothing.
     */
    protected boolean isExceptedTest(String logName) {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (annotation != null && !GdPreferences.get(this, "PRODUCT_TYPE", "SMARTPHONE").equalsIgnoreCase(annotation.DeviceType().getStringValue())) {
            Log.i(this.TAG, "not matched PRODUCT_TYPE = " + annotation.DeviceType().getStringValue());
            Log.i(this.TAG, "not matched  PRODUCT_TYPE setting = " + GdPreferences.get(this, "PRODUCT_TYPE", "SMARTPHONE"));
            Log.i(this.TAG, "isExceptedTest : " + logName + " excepted");
            return true;
        } else if (DiagnosticsService.mExceptTestList == null) {
            Log.i(this.TAG, "isExceptedTest : " + logName + " not excepted...");
            return false;
        } else if (DiagnosticsService.mExceptTestList.length() == 0) {
            Log.i(this.TAG, "isExceptedTest : " + logName + " not excepted.");
            return false;
        } else if (logName == null || logName.length() == 0) {
            Log.i(this.TAG, "isExceptedTest : " + logName + " not excepted..");
            return false;
        } else if (new HashSet<>(Arrays.asList(DiagnosticsService.mExceptTestList.split(","))).contains(logName)) {
            Log.i(this.TAG, "isExceptedTest : " + logName + " excepted.");
            return true;
        } else {
            Log.i(this.TAG, "isExceptedTest : " + logName + " not excepted...");
            return false;
        }
    }

    /**
     * Uses the same annotation lookup as getDiagCode but yields null instead of "XXX"; that null
     * is passed on by sendDiagMessage and setHostNotificationListener.
     */
    protected String getReceiverName() {
        DiagnosticsUnitAnno annotation = getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (annotation == null) {
            return null;
        }
        String diagCode = annotation.DiagCode();
        if (diagCode == null || diagCode.isEmpty()) {
            return null;
        }
        return diagCode;
    }

    /**
     * Addresses the message to this unit's own receiver name.
     */
    protected void sendDiagMessage(GDNotiBundle notificaion) {
        sendDiagMessage(getReceiverName(), notificaion);
    }

    private void sendDiagMessage(String receiverName, GDNotiBundle notificaion) {
        // Always passes 0 as the last argument to GdManualManager.sendDiagData.
        GdManualManager.sendDiagData(notificaion, receiverName, 0);
    }

    /**
     * Asks for the named asset to be downloaded into the gdasdn folder under this app's files
     * directory. The true return does not report whether the download happened.
     */
    public final boolean downloadGdAsset(String name) {
        sendDiagMessage(new GDNotiBundle("REQUEST_DOWNLOAD_GDASSET").putString("DESTINATION_DIR", getFilesDir() + "/gdasdn").putString("GDASSET_NAME", name));
        return true;
    }

    protected void onRestart() {
        super.onRestart();
        Log.i(this.TAG, "onRestart");
    }

    protected void onStop() {
        super.onStop();
        Log.i(this.TAG, "onStop");
    }

    protected void onStart() {
        super.onStart();
        Log.i(this.TAG, "onStart");
        // The OTP gate runs again on every start, so a logout while the unit is stopped throws on
        // its return.
        if (isOTPRequiredDiag()) {
            if (!DiagnosticsService.isLoggedIn(getApplicationContext())) {
                Log.w(this.TAG, "Not allowed to start diagunit activity without OTP. abnormal execution...");
                throw new RuntimeException("Not allowed to start diagunit activity without OTP. abnormal execution...");
            }
        }
    }

    protected boolean isAllAutoDiagFinished() {
        return GdAutoManager.isTestFinished();
    }

    /**
     * Polls GdAutoManager up to 121 times with one-second sleeps, so it gives up after about two
     * minutes and returns silently whether or not the automatic tests have finished. It blocks the
     * calling thread throughout, and an interrupted sleep is printed while the countdown goes on.
     */
    protected void waitForAllAutoDiagFinished() {
        int i = 121;
        while (i > 0) {
            if (isAllAutoDiagFinished()) {
                Log.i(this.TAG, "all.autodiag.finished");
                return;
            }
            try {
                Log.i(this.TAG, "waiting all.autodiag.finished " + i);
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            i--;
        }
    }

    /**
     * An interruption is printed and swallowed, so the wait may end early without the caller
     * knowing.
     */
    protected void waitFor(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a result in the older text form, "Name||result&&extra...", and hands its result word
     * on through setGdResult, as the skip button does. It runs after the caller's turn on the main
     * thread, so a result that the unit sets itself in that turn comes first and stays the only one.
     */
    public void sendDiagResult(String result) {
        Log.i(this.TAG, "sendDiagResult : " + result);
        // The split cuts on "||" and "&&", so "Name||PASS&&x" gives "PASS" at index 1. A string
        // with neither separator has no index 1 and throws here, on the caller's thread.
        final ResultType resultType = Utils.getResultType(result.split("\\|\\||&&")[1]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!isResultSet()) {
                    setGdResult(resultType, new GDBundle("DIAG_RESULT_PARAM"), 0);
                }
            }
        });
    }

    /**
     * An empty hook; it runs before the binder is cleared and the activity is finished.
     */
    protected void onDiagnosticsServiceDisconnected(ComponentName name) {
    }

    /**
     * An empty hook; it runs before the OTP check, so it may see a binder that the check then
     * rejects by throwing.
     */
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
    }

    /**
     * Delegates to Common.isUsedRepairRole with this activity as the context.
     */
    protected boolean isUsedRepairRole() {
        return Common.isUsedRepairRole(this);
    }
}
