package com.samsung.android.app.mobiledoctor.manual;

import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/** Older manual run: the operator turns the screen off and on with the power key and judges the wake-up. */
public class MobileDoctor_Manual_Sleep extends ManualCheckActivity {
    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.SLEEP_MODE;
    }

    @Override
    protected String getResultName() {
        return "Sleep";
    }
}
