/*
 * Completes the AF3 brightness test as a pass from a click. It shows a toast, sets the activity's
 * mTotalResult, finishes the activity and sends "DisplayBrightness||pass". PASS is recorded only
 * after the command is sent, the reverse of the order in the activity's own mOnClick.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;

class MobileDoctor_Manual_Display_Brightness_PassListener implements View.OnClickListener {
    /**
     * The activity whose package-visible fields and methods this listener drives.
     */
    final MobileDoctor_Manual_Display_Brightness activity;

    MobileDoctor_Manual_Display_Brightness_PassListener(MobileDoctor_Manual_Display_Brightness activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(activity, R.string.pass, Toast.LENGTH_SHORT).show();
        activity.mTotalResult = "pass";

        String cmd = "DisplayBrightness||" + activity.mTotalResult;
        Log.i("Display_Brightness", "Brightness test finish");
        activity.finish();

        activity.sendDiagResult(cmd);

        activity.setGdResult(Defines.ResultType.PASS);
        Log.i("Display_Brightness", "[total count] pass");
    }
}
