/*
 * Starts BP0 through MobileDoctor_ManualManager and builds the barcode activity from the intent it
 * launched. The test then reads the reported result from the ManualCheckActivity log tag.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.samsung.android.app.mobiledoctor.R;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The older manual manager opens the barcode screen (BP0); EAN-13 is judged Pass, then Back. */
@RunWith(RobolectricTestRunner.class)
public class ManualBarcodeTest {

    @Test
    public void aJudgedSymbologyIsReportedWithTheOthersNa() {
        Application app = ApplicationProvider.getApplicationContext();
        new MobileDoctor_ManualManager(app).StartDiagnosis("BP0");
        Activity barcode = Robolectric.buildActivity(MobileDoctor_Manual_Barcode.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // button2 picks the second of eight symbologies, so after Pass only that slot reads pass
        // and the rest read na.
        barcode.findViewById(R.id.button2).performClick();
        barcode.findViewById(R.id.btnPass).performClick();
        // The log is checked only after Back has been pressed.
        barcode.onBackPressed();
        assertTrue(ShadowLog.getLogsForTag("ManualCheckActivity").toString()
                .contains("Barcode||na&&pass&&na&&na&&na&&na&&na&&na"));
    }
}
