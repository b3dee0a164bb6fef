/*
 * Specification for the Buds2 model: fixed pass/fail ranges for single readings, a
 * voltage-dependent rule for charging current taken from a bundle, and a support list that
 * excludes twelve items. getTestScenario expands MIC_LOOPBACK into nine frequency and mic
 * sub-items and TOUCH into three touch readings, and each of those sub-items has a range in
 * getResult(item, float). It uses hidden-mode option FIVE regardless of item, and has no
 * water-detect history or SKU check.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBuds2 extends HearableSpecification {

    private static final String TAG = "GDBUDS_" + SpecificationBuds2.class.getSimpleName();

    @Override
    public String getModelNumber(){
        return "R177";
    }

    @Override
    public String getLogPrefix(){
        return "Buds2_";
    }

    /**
     * Tests the item against each rule in turn and returns at the first match. Ranges include both
     * ends unless written with < or >; for example, MIC1 at 1000 Hz passes 690 and 21830 but fails
     * 21831. The MIC_SOUND and current rules have only an upper bound, so any negative reading
     * passes them. A NaN value fails every rule except BATTERY_LIFE.
     */
    @Override
    public Defines.ResultType getResult(HearableTestItem item , float value)
    {
        // MIC_LOOPBACK_1000HZ_MIC1
        if(item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1){return value >= 690 && value <= 21830 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_1000HZ_MIC2
        if(item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2){return value >= 489 && value <= 15450 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_1000HZ_MIC3
        if(item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3){return value >= 1377 && value <= 43570 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_500HZ_MIC1
        if(item == HearableTestItem.MIC_LOOPBACK_500HZ_MIC1){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_500HZ_MIC2
        if(item == HearableTestItem.MIC_LOOPBACK_500HZ_MIC2){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_500HZ_MIC3
        if(item == HearableTestItem.MIC_LOOPBACK_500HZ_MIC3){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_1500HZ_MIC1
        if(item == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_1500HZ_MIC2
        if(item == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_1500HZ_MIC3
        if(item == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3){return value >= 1.0 && value <= 50000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_LOOPBACK_WATER_DETECT
        if(item == HearableTestItem.MIC_LOOPBACK_WATER_DETECT){return value >= -8.26 && value <= 11.74 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}

        // TOUCH_ABS_NO_TOUCH
        if(item == HearableTestItem.TOUCH_ABS_NO_TOUCH){return value >= 2000.0 && value <= 8000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // TOUCH_1_DELTA_NO_TOUCH
        if(item == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH){return value >= 0.0 && value <= 90.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // TOUCH_1_DELTA_TOUCH
        if(item == HearableTestItem.TOUCH_1_DELTA_TOUCH){return value >= 150.0 && value <= 900.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}

        // MIC_SOUND_ANC_MIC_1
        if(item == HearableTestItem.MIC_SOUND_ANC_MIC_1){return value < 150.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_SOUND_ANC_MIC_2
        if(item == HearableTestItem.MIC_SOUND_ANC_MIC_2){return value < 150.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_SOUND_ANC_MIC_3
        if(item == HearableTestItem.MIC_SOUND_ANC_MIC_3){return value < 250.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_SOUND_AMBIENT_MIC_1
        if(item == HearableTestItem.MIC_SOUND_AMBIENT_MIC_1){return value < 150.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_SOUND_AMBIENT_MIC_2
        if(item == HearableTestItem.MIC_SOUND_AMBIENT_MIC_2){return value < 150.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        // MIC_SOUND_AMBIENT_MIC_3
        if(item == HearableTestItem.MIC_SOUND_AMBIENT_MIC_3){return value < 250.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}

        // BATTERY_CUNSUMPTION_CURRENT
        if(item == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT){return value <= 7.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}

        // Three-way result that never returns FAIL: negative gives NA, above 400 gives CHECK, and
        // 0 to 400 inclusive passes, so 400.0 passes while 400.5 is CHECK.
        if(item == HearableTestItem.BATTERY_LIFE){
            if(value < 0.0)
            {
                return Defines.ResultType.NA;
            }
            else if(value > 400.0){
                return Defines.ResultType.CHECK;
            }
            return Defines.ResultType.PASS;
        }

        // Strict bound: exactly 1000.0 fails. TEMPERATURE below it accepts 20 to 40 inclusive.
        if(item == HearableTestItem.PROXIMITY){return value > 1000.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}
        if(item == HearableTestItem.TEMPERATURE){return value >= 20.0 && value <= 40.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;}

        // Items with no rule here return NA, including the composite MIC_LOOPBACK and TOUCH and
        // BATTERY_CHARGING_CURRENT, which only the bundle overload grades.
        return Defines.ResultType.NA;
    }

    @Override
    public Defines.ResultType getResult(HearableTestItem item , GDBundle values)
    {
        // Stays NA for a null bundle and for every item other than BATTERY_CHARGING_CURRENT; item
        // must be non-null, since switching on null throws.
        Defines.ResultType result = Defines.ResultType.NA;

        if(values == null) {
            return result;
        }

        double cur;
        double vol;

        switch (item)
        {
            case BATTERY_CHARGING_CURRENT:
                // Missing keys default to -999.0: a missing VOLTAGE falls into the below-3.8
                // branch, and a missing CURRENT fails either branch.
                vol = values.getDouble("VOLTAGE" , -999.0);
                cur = values.getDouble("CURRENT" , -999.0);

                // At voltage 3.8 or above the current may be anywhere from -175 to 0; below it, it
                // must be from -175 to -125. For example, a current of -100 passes at voltage 4.0
                // but fails at 3.7.
                if (vol >= 3.8) {
                    result = cur >= -175.0 && cur <= 0.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;
                }else{
                    result = cur >= -175.0 && cur <= -125.0 ? Defines.ResultType.PASS : Defines.ResultType.FAIL;
                }
                break;
        }

        return result;
    }

    @Override
    public boolean isSupported(HearableTestItem item)
    {
        // Any item not listed, composite ones such as MIC_LOOPBACK included, is reported as
        // supported, and each call logs its verdict.
        switch(item)
        {
            case ACCELEROMETER:
            case BATTERY_CYCLE_RESET:
            case DIGITAL_HALL_IC:
            case CRADLE_MOISTURE_DETECTION:
            case LOG_TRACE:
            case DC_CAL:
            case PROXIMITY_CAL:
            case SELF_TEST:
            case COUPLING:
            case SKIN_SENSOR:
            case PINCH_SENSOR:
            case LED_BRIGHTNESS:
                Log.i(TAG, "Not supported : " + item.name());
                return false;

            default:
                Log.i(TAG, "Supported : " + item.name());
                return true;
        }
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem item){
        return FactoryHiddenMode.FIVE;
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem item){
        // A new list on each call; items other than MIC_LOOPBACK and TOUCH get it back empty
        // rather than null.
        List<HearableTestItem> itemList = new ArrayList<>();
        if(item ==  HearableTestItem.MIC_LOOPBACK)
        {
            // Sub-items come in this order: all three mics at 1000 Hz, then at 500 Hz, then at
            // 1500 Hz. MIC_LOOPBACK_WATER_DETECT is graded by getResult but is not part of this
            // scenario.
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3);
        }
        else if(item ==  HearableTestItem.TOUCH)
        {
            itemList.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }

        return itemList;
    }

    @Override
    public boolean isSeperatedResponse(){
        return false;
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
