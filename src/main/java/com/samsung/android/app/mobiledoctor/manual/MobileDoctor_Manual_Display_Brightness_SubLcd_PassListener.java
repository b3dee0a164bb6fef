/*
 * Completes the AF7 sub-display brightness test as a pass from a click. It sets mTotalResult,
 * finishes the activity, sends "DisplayBrightnessSubLcd||pass" and then records PASS, so the
 * command precedes the result record.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.util.Log;
import android.view.View;

import com.samsung.android.app.mobiledoctor.common.Defines;

class MobileDoctor_Manual_Display_Brightness_SubLcd_PassListener implements View.OnClickListener {
    /**
     * The sub-display activity whose package-visible members this listener updates.
     */
    final MobileDoctor_Manual_Display_Brightness_SubLcd activity;

    MobileDoctor_Manual_Display_Brightness_SubLcd_PassListener(MobileDoctor_Manual_Display_Brightness_SubLcd activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mTotalResult = "pass";

        String cmd = "DisplayBrightnessSubLcd||" + activity.mTotalResult;
        Log.i("Display_Brightness_SubLcd", "DisplayBrightnessSubLcd test finish");
        activity.finish();

        activity.sendDiagResult(cmd);

        activity.setGdResult(Defines.ResultType.PASS);
        Log.i("Display_Brightness_SubLcd", "[total count] pass");
    }
}
