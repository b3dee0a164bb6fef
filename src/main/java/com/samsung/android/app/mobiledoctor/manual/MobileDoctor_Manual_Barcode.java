package com.samsung.android.app.mobiledoctor.manual;

import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/**
 * Older manual run: barcode beaming of eight symbologies. The beaming coil is a device that no API
 * of this app reaches here, so all eight fields report "na", as the manager does up to KitKat.
 */
public class MobileDoctor_Manual_Barcode extends ManualCheckActivity {
    private static final int SYMBOLOGY_COUNT = 8;

    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.BARCODE;
    }

    @Override
    protected String getResultName() {
        return "Barcode";
    }

    @Override
    protected boolean startPart() {
        return false;
    }

    @Override
    protected String getResultFields(String result) {
        return String.join("&&", java.util.Collections.nCopies(SYMBOLOGY_COUNT, result));
    }
}
