package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while compensation data is prepared, copied or written.
 */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
    }
}
