package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/**
 * A screen of the older manual run (MobileDoctor_ManualManager) for a part that the operator
 * judges: it starts the part, shows Pass and Fail, and hands "Name||result" to the manager.
 * A part that the device lacks is reported as "na" without waiting for the operator.
 */
public abstract class ManualCheckActivity extends Activity {
    private static final String TAG = "ManualCheckActivity";

    protected abstract ManualTestItems getItem();

    /** The name that leads the result text, e.g. "Barcode". */
    protected abstract String getResultName();

    /** Starts the part under test; false when the device has none. */
    protected boolean startPart() {
        return true;
    }

    protected void stopPart() {
    }

    /** The result fields for one verdict; a part with several fields repeats it. */
    protected String getResultFields(String result) {
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getItem().name());
        layout.addView(title);
        Button pass = new Button(this);
        pass.setText(R.string.pass);
        pass.setOnClickListener(v -> sendResult("pass"));
        layout.addView(pass);
        Button fail = new Button(this);
        fail.setText(R.string.fail);
        fail.setOnClickListener(v -> sendResult("fail"));
        layout.addView(fail);
        setContentView(layout);
        if (!startPart()) {
            sendResult("na");
        }
    }

    protected void sendResult(String result) {
        if (isFinishing()) {
            return;
        }
        stopPart();
        String data = getResultName() + "||" + getResultFields(result);
        Log.i(TAG, "sendResult() " + data);
        MobileDoctor_ManualManager.SendData(getItem().ordinal(), data);
        finish();
    }
}
