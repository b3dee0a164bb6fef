package com.samsung.android.app.mobiledoctor.manual;

import android.hardware.ConsumerIrManager;

import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/** Older manual run: the IR LED sends a burst that the operator checks with a receiver or a camera. */
public class MobileDoctor_Manual_IR_LED extends ManualCheckActivity {
    private static final int CARRIER_FREQUENCY = 38000;

    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.IR_LED;
    }

    @Override
    protected String getResultName() {
        return "IR_LED";
    }

    @Override
    protected boolean startPart() {
        ConsumerIrManager ir = getSystemService(ConsumerIrManager.class);
        if (ir == null || !ir.hasIrEmitter()) {
            return false;
        }
        ir.transmit(CARRIER_FREQUENCY, new int[] {9000, 4500, 560, 560, 560, 1690, 560, 40000});
        return true;
    }
}
