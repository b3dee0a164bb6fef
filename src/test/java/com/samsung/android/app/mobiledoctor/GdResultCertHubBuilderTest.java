/*
 * Checks the JSON upload body that GdResultCertHubBuilder builds. The body holds the session's
 * param keys and one entry per unit result. Results are registered on separate, discarded builder
 * instances and still appear in a body built from a new instance, so they live in shared static
 * state that clear() empties. The body is also checked after later changes to a registered result
 * builder, and for a param value with characters that need JSON escaping.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.common.Defines;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upload body: the session's param keys and every unit's result, each recorded by the unit
 * bases on a throw-away builder.
 */
@RunWith(RobolectricTestRunner.class)
public class GdResultCertHubBuilderTest {

    @Test
    public void bodyHoldsParamKeysAndEveryUnitsResult() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Without this, results left by an earlier test would stay in the shared state and break
        // the count of two below.
        GdResultCertHubBuilder.clear();

        GdResultTxt txt = new GdResultTxt("ZZ", "Test1", "PASS");
        txt.addValue("Count", 3);
        GdResultTxtBuilder first = new GdResultTxtBuilder(context, "PASS", "ZZ0", "", txt);
        // This instance is discarded at once; only what setResult stores in the shared state
        // matters.
        new GdResultCertHubBuilder().setResult("ZZ0", first);
        // as the bases do after recording: a repair mark and a late value still reach the body
        first.setRepairMode(true);
        txt.addValue("State", Defines.ResultType.NA);
        new GdResultCertHubBuilder().setResult("ZZ1",
                new GdResultTxtBuilder(context, "FAIL", "ZZ1", "", new GdResultTxt("ZZ", "Test2", "FAIL"))
                        .addExtra("FAIL_PART", "MIC"));

        GdResultCertHubBuilder content = new GdResultCertHubBuilder();
        content.putParamKey("MODEL_NO", "SM-TEST");
        // build returns a string, so parsing it here also checks that it is valid JSON.
        JSONObject body = new JSONObject(content.build());

        assertEquals("SM-TEST", body.getJSONObject("ParamKey").getString("MODEL_NO"));
        JSONArray data = body.getJSONArray("ParamData");
        // ParamData is an array with one object per result, each keyed by its unit code.
        assertEquals(2, data.length());
        JSONObject zz0 = null, zz1 = null;
        // The order of the array is not assumed; each object is searched for either code.
        for (int i = 0; i < data.length(); i++) {
            JSONObject result = data.getJSONObject(i);
            if (result.has("ZZ0")) zz0 = result.getJSONObject("ZZ0");
            if (result.has("ZZ1")) zz1 = result.getJSONObject("ZZ1");
        }
        assertEquals("PASS", zz0.getString("RESULT"));
        assertTrue(zz0.getBoolean("REPAIR_MODE"));
        // RESULT_TXT is a JSON string nested inside the result, so it is parsed a second time.
        // Values come back as strings: the int 3 becomes "3" and ResultType.NA becomes "N/A".
        JSONObject values = new JSONObject(zz0.getString("RESULT_TXT")).getJSONObject("VALUES");
        assertEquals("3", values.getString("Count"));
        assertEquals("N/A", values.getString("State"));
        assertEquals("FAIL", zz1.getString("RESULT"));
        assertEquals("MIC", zz1.getString("FAIL_PART"));
        // The static buildParamData yields the same array as the body's ParamData.
        assertEquals(data.toString(), new JSONArray(GdResultCertHubBuilder.buildParamData()).toString());
    }

    @Test
    public void aParamValueWithQuotesAndBackslashesKeepsTheBodyValidJson() throws Exception {
        GdResultCertHubBuilder.clear();
        GdResultCertHubBuilder content = new GdResultCertHubBuilder();
        // As a runtime value this is: Shop "North" C:\svc, with two quotes and one backslash to
        // escape.
        content.putParamKey("ASC_CODE", "Shop \"North\" C:\\svc");
        content.putParamKey("MODEL_NO", "SM-TEST");

        JSONObject key = new JSONObject(content.build()).getJSONObject("ParamKey");
        assertEquals("Shop \"North\" C:\\svc", key.getString("ASC_CODE"));
        // Exactly two keys means no stray key appeared from a value that was split by broken
        // escaping.
        assertEquals(2, key.length());
    }
}
