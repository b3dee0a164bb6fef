/*
 * Declares what each earbud model must answer for the test flow: pass/fail grading of a single
 * reading or a bundle of readings, whether a test item is supported, its hidden-mode option and
 * its sub-item scenario, flags for responses, water-detect history and SKU checks, a log prefix
 * and a model number.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.List;

public abstract class HearableSpecification {

    public abstract Defines.ResultType getResult(HearableTestItem item, float value);
    public abstract Defines.ResultType getResult(HearableTestItem item, GDBundle values);

    public abstract boolean isSupported(HearableTestItem item);

    public abstract FactoryHiddenMode getHiddenModeOption(HearableTestItem item);

    /**
     * Implementations differ on unexpanded items: SpecificationBuds returns null,
     * SpecificationBuds2 an empty list.
     */
    public abstract List<HearableTestItem> getTestScenario(HearableTestItem item);
    public abstract boolean isSeperatedResponse();
    public abstract boolean isSupportedWaterDetectHistory();

    public abstract boolean needToCheckSku();

    public abstract String getLogPrefix();

    public abstract String getModelNumber();
}
