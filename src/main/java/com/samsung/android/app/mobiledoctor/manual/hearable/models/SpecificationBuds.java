/*
 * Specification for the Buds model that only recognises SELF_TEST. Both getResult overloads return
 * NA for any input, so no reading is ever graded here. It uses hidden-mode option TWO, reports
 * separated responses, and has no water-detect history or SKU check.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.List;

public class SpecificationBuds extends HearableSpecification {

    private static final String TAG = "GDBUDS_" + SpecificationBuds.class.getSimpleName();

    @Override
    public String getModelNumber(){
        return "R170";
    }

    @Override
    public String getLogPrefix(){
        return "None";
    }

    @Override
    public Defines.ResultType getResult(HearableTestItem item, float value){
        return Defines.ResultType.NA;
    }

    @Override
    public Defines.ResultType getResult(HearableTestItem item, GDBundle values){
        return Defines.ResultType.NA;
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem item){
        return FactoryHiddenMode.TWO;
    }

    @Override
    public boolean isSupported(HearableTestItem item)
    {
        // Logs every query, supported or not.
        Log.i(TAG,  "isSupported : " + item.name());
        return item == HearableTestItem.SELF_TEST;
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem item){
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public boolean isSeperatedResponse(){
        return true;
    }

    @Override
    public boolean isSupportedWaterDetectHistory(){
        return false;
    }

    @Override
    public boolean needToCheckSku()
    {
        return false;
    }
}
