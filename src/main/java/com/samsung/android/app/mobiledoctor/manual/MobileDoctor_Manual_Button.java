/*
 * Runs a manual hardware-key test that marks each physical key as passed when its release is seen.
 * When the diag code is excepted, onCreate sets every key to NA and reports at once. Otherwise it
 * shows the device image and registers key blocks for this component. It then starts every key at
 * FAIL and switches keys the device lacks to NA, hiding their icons. onKeyUp moves a key to PASS
 * and stops its blink; once no key is still FAIL, sendResult posts the per-key states, stores the
 * overall result and finishes. The fail button ends the test early with FAIL, and
 * handleGdException records NA.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AO0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Button extends MobileDoctorBaseActivity {
    static final String TAG = MobileDoctor_Manual_Button.class.getSimpleName();
    /**
     * Vendor key codes are offsets from 1000: 1082, 1015 and 1079. They are final ints with
     * constant initializers, which is what lets onKeyUp use them as case labels.
     */
    final int SAMSUNG_INPUTKEYCODE = 1000;
    final int KEYCODE_WINK = SAMSUNG_INPUTKEYCODE + 82;
    final int KEYCODE_FRESH = SAMSUNG_INPUTKEYCODE + 15;
    final int KEYCODE_EMERGENCY = SAMSUNG_INPUTKEYCODE + 79;
    ImageView ImgDevice, ImgDwArrow;
    /**
     * Each key has one of three states: FAIL until pressed, PASS once released, or NA when the
     * device lacks the key or the test is excepted. onKeyUp ignores NA keys, and checkAllButton
     * counts them as done.
     */
    Defines.ResultType resultVolUp;
    Defines.ResultType resultVolDown;
    Defines.ResultType resultMenu;
    Defines.ResultType resultHome;
    Defines.ResultType resultBack;
    Defines.ResultType resultPower;
    Defines.ResultType resultBixby;
    Defines.ResultType resultUser;
    Defines.ResultType resultEmergency;
    ImageView ivVolumeUp, ivVolumeDown, ivMenu, ivHome, ivBack, ivPower, ivBixby, ivUser, ivEmergency;
    /**
     * A single Animation is shared by every icon; setAnimation(null) on one view stops only that
     * view's blink.
     */
    Animation anim;
    boolean isForceTouchScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_button);

        // All keys are set to NA before sendResult, because sendResult calls name() on every key
        // field, and the fields are still null at this point.
        if (isExceptedTest(getDiagCode())) {
            initButtonResult(Defines.ResultType.NA);
            sendResult(Defines.ResultType.NA);
            return;
        }

        setTitleDescriptionText(getResources().getString(R.string.IDS_COSMETIC_SUB_BUTTON), getResources().getString(R.string.IDS_COSMETIC_SUB_BUTTON_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.NONE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isForceTouchScreen = false;

        loadResources();

        registerBlockKey();

        // Every key starts at FAIL, so it counts as passed only after its release is seen. This
        // must run before checkSupportedButton, which overwrites unsupported keys with NA.
        initButtonResult(Defines.ResultType.FAIL);

        checkSupportedButton();
    }

    /**
     * Each key icon gets the shared blink animation, and the arrow image is hidden.
     */
    private void loadResources() {
        anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);

        ivPower = (ImageView) findViewById(R.id.iv_power);
        ivPower.setAnimation(anim);

        ivVolumeUp = (ImageView) findViewById(R.id.iv_volume_up);
        ivVolumeUp.setAnimation(anim);

        ivVolumeDown = (ImageView) findViewById(R.id.iv_volume_down);
        ivVolumeDown.setAnimation(anim);

        ivBixby = (ImageView) findViewById(R.id.iv_bixby);
        ivBixby.setAnimation(anim);

        ivMenu = (ImageView) findViewById(R.id.iv_menu);
        ivMenu.setAnimation(anim);

        ivHome = (ImageView) findViewById(R.id.iv_home);
        ivHome.setAnimation(anim);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setAnimation(anim);

        ivUser = (ImageView) findViewById(R.id.iv_user);
        ivUser.setAnimation(anim);

        ivEmergency = (ImageView) findViewById(R.id.iv_emergency);
        ivEmergency.setAnimation(anim);

        ImgDevice = (ImageView) findViewById(R.id.imageDevice);
        ImgDwArrow = (ImageView) findViewById(R.id.imageArrow);
        ImgDwArrow.setVisibility(View.GONE);
    }

    /**
     * Each missing key group is marked NA and hidden; the StringBuilder only collects labels for
     * one log line.
     */
    private void checkSupportedButton() {
        StringBuilder sb = new StringBuilder();

        if (!Common.supportUpDownButton()) {
            resultVolUp = Defines.ResultType.NA;
            ivVolumeUp.setAnimation(null);
            ivVolumeUp.setVisibility(View.GONE);
            resultVolDown = Defines.ResultType.NA;
            ivVolumeDown.setAnimation(null);
            ivVolumeDown.setVisibility(View.GONE);

            sb.append("up/down, ");
        }

        if (!Common.supportBixbyButton()) {
            resultBixby = Defines.ResultType.NA;
            ivBixby.setAnimation(null);
            ivBixby.setVisibility(View.GONE);

            sb.append("Bixby, ");
        }

        if (!Common.supportUserButton()) {
            resultUser = Defines.ResultType.NA;
            ivUser.setAnimation(null);
            ivUser.setVisibility(View.GONE);

            sb.append("User, ");
        }

        if (!Common.supportEmergencyButton()) {
            resultEmergency = Defines.ResultType.NA;
            ivEmergency.setAnimation(null);
            ivEmergency.setVisibility(View.GONE);

            sb.append("Emergency, ");
        }

        View decorView = findViewById(android.R.id.content).getRootView();
        // Looks up the framework's config_showNavigationBar boolean by name; when the device draws
        // an on-screen navigation bar, the hardware Menu, Home and Back keys are treated as
        // absent.
        boolean hasNavigationBar = decorView.getContext().getResources().getBoolean(Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android"));
        if (hasNavigationBar) {
            resultMenu = Defines.ResultType.NA;
            ivMenu.setAnimation(null);
            ivMenu.setVisibility(View.GONE);
            resultHome = Defines.ResultType.NA;
            ivHome.setAnimation(null);
            ivHome.setVisibility(View.GONE);
            resultBack = Defines.ResultType.NA;
            ivBack.setAnimation(null);
            ivBack.setVisibility(View.GONE);

            sb.append("Navbar(Menu, Home, Back)");
        }

        Log.i(TAG, "Not support hard keys : " + sb.toString());
    }

    /**
     * Calls Utils.setSystemKeyBlock for each key this test listens to, keyed by this activity's
     * component name; Bixby is registered through the vendor code KEYCODE_WINK.
     */
    private void registerBlockKey() {
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_UP, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_DOWN, true);
        Utils.setSystemKeyBlock(getComponentName(), KEYCODE_WINK, true);         // Bixby
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_BACK, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_ENDCALL, true);
        Utils.setSystemKeyBlock(getComponentName(), 228, true);
    }

    private void initButtonResult(Defines.ResultType result) {
        resultVolUp = result;
        resultVolDown = result;
        resultMenu = result;
        resultHome = result;
        resultBack = result;
        resultPower = result;
        resultBixby = result;
        resultUser = result;
        resultEmergency = result;
    }

    /**
     * Posts every key's enum name under TEST_RESULT_INFO, then records the overall result and
     * finishes; the completion check, the fail button and the excepted path all end here.
     */
    private void sendResult(Defines.ResultType result) {
        sendDiagMessage(new GDNotiBundle("TEST_RESULT_INFO")
                .putString("VOL_UP", resultVolUp.name())
                .putString("VOL_DOWN", resultVolDown.name())
                .putString("MENU", resultMenu.name())
                .putString("HOME", resultHome.name())
                .putString("BACK", resultBack.name())
                .putString("POWER", resultPower.name())
                .putString("BIXBY", resultBixby.name())
                .putString("USER", resultUser.name())
                .putString("EMERGENCY", resultEmergency.name()));

        setGdResult(result);
        finish();
    }

    /**
     * Combines immersive-sticky mode with hidden navigation and status bars, so the bars stay
     * hidden until the user swipes from an edge.
     */
    public void setFulScreen() {
        View decorView = findViewById(android.R.id.content).getRootView();
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Only the fail button ends the test here; all other clicks go to the base class.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.button_fail:
                Log.i(TAG, "Result : fail");
                sendResult(Defines.ResultType.FAIL);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * NA is the only state that blocks a press; a key already at PASS is simply set to PASS again.
     */
    private boolean isSupportButton(Defines.ResultType result) {
        return result != Defines.ResultType.NA;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp keyCode = " + keyCode);
        // Menu and app-switch both update the Menu icon, and power and end-call both update the
        // Power icon.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH: {
                if (isSupportButton(resultMenu)) {
                    ivMenu.setAnimation(null);
                    ivMenu.setImageResource(R.drawable.button_bottom);
                    resultMenu = Defines.ResultType.PASS;
                }
            }
            break;
            case KeyEvent.KEYCODE_HOME: {
                if (isSupportButton(resultHome)) {
                    ivHome.setAnimation(null);
                    ivHome.setImageResource(R.drawable.button_bottom);
                    resultHome = Defines.ResultType.PASS;
                }
            }
            break;
            case KeyEvent.KEYCODE_BACK: {
                if (isSupportButton(resultBack)) {
                    ivBack.setAnimation(null);
                    ivBack.setImageResource(R.drawable.button_bottom);
                    resultBack = Defines.ResultType.PASS;
                }
            }
            break;
            case KeyEvent.KEYCODE_POWER:   // Power
            case KeyEvent.KEYCODE_ENDCALL: {
                if (isSupportButton(resultPower)) {
                    ivPower.setAnimation(null);
                    ivPower.setImageResource(R.drawable.button_side);
                    resultPower = Defines.ResultType.PASS;
                }
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (isSupportButton(resultVolUp)) {
                    ivVolumeUp.setAnimation(null);
                    ivVolumeUp.setImageResource(R.drawable.button_side);
                    resultVolUp = Defines.ResultType.PASS;
                }
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (isSupportButton(resultVolDown)) {
                    ivVolumeDown.setAnimation(null);
                    ivVolumeDown.setImageResource(R.drawable.button_side);
                    resultVolDown = Defines.ResultType.PASS;
                }
            }
            break;
            case KEYCODE_WINK: { // Bixby
                if (isSupportButton(resultBixby)) {
                    ivBixby.setAnimation(null);
                    ivBixby.setImageResource(R.drawable.button_side);
                    resultBixby = Defines.ResultType.PASS;
                }
            }
            break;
            case KEYCODE_FRESH: {
                if (isSupportButton(resultUser)) {
                    ivUser.setAnimation(null);
                    ivUser.setImageResource(R.drawable.button_side);
                    resultUser = Defines.ResultType.PASS;
                }
            }
            break;
            case KEYCODE_EMERGENCY: {
                if (isSupportButton(resultEmergency)) {
                    ivEmergency.setAnimation(null);
                    ivEmergency.setImageResource(R.drawable.button_bottom);
                    resultEmergency = Defines.ResultType.PASS;
                }
            }
            break;
            default: {

            }
            // Unlisted keys go to the base class and skip the completion check; handled keys
            // return true, which marks the event as consumed.
            return super.onKeyUp(keyCode, event);
        }

        Log.i(TAG, "onKeyUp resultVolUp : " + resultVolUp + " resultVolDown : " + resultVolDown + " resultMenu : " + resultMenu + " resultBack : " + resultBack + " resultHome : " + resultHome + " resultPower :" + resultPower + " resultBixby : " + resultBixby + " resultUser : " + resultUser + " resultEmergency : " + resultEmergency);

        // Example: on a device with a navigation bar and no Bixby, User or Emergency key, only
        // Power and the two volume keys start as FAIL, so the third of those releases sends PASS.
        if (checkAllButton()) {
            sendResult(Defines.ResultType.PASS);
        }

        return true;
    }

    /**
     * PASS and NA both count as done; a single FAIL keeps the test open.
     */
    private boolean checkAllButton() {
        return resultMenu != Defines.ResultType.FAIL
                && resultHome != Defines.ResultType.FAIL
                && resultBack != Defines.ResultType.FAIL
                && resultPower != Defines.ResultType.FAIL
                && resultVolUp != Defines.ResultType.FAIL
                && resultVolDown != Defines.ResultType.FAIL
                && resultBixby != Defines.ResultType.FAIL
                && resultUser != Defines.ResultType.FAIL
                && resultEmergency != Defines.ResultType.FAIL;
    }

    /**
     * Builds the text result under code AO with each key's current state, then passes it to
     * setResult together with the overall result string.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResult = new GdResultTxt("AO", "Button", Utils.getResultString(result));
        gdResult.addValue("Vol_Up", resultVolUp);
        gdResult.addValue("Vol_Down", resultVolDown);
        gdResult.addValue("Menu", resultMenu);
        gdResult.addValue("Home", resultHome);
        gdResult.addValue("Back", resultBack);
        gdResult.addValue("Power", resultPower);
        gdResult.addValue("Bixby", resultBixby);
        gdResult.addValue("User", resultUser);
        gdResult.addValue("Emergency", resultEmergency);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResult));
    }

    /**
     * Records NA for the whole test using the current per-key states; unlike sendResult, it does
     * not call finish().
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * This overload ignores extReq and finish and delegates to the private per-key builder.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle extReq, int finish) {
        setGdResult(result);
    }
}
