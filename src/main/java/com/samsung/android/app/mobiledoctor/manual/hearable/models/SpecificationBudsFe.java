/*
 * Grades hearable factory test readings for the R400 model against fixed limits and says which
 * tests it runs and how. The float overload of getResult maps one numeric reading per sub-item to
 * PASS, FAIL, CHECK or NA. The bundle overload grades charging current from a voltage and current
 * pair. getTestScenario expands the MIC_LOOPBACK and TOUCH group items into sub-items, and each of
 * those has its own limits in the float getResult. isSupported screens out tests this model lacks,
 * getHiddenModeOption returns FIVE for every item, and no state is kept between calls.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBudsFe extends HearableSpecification {


    private static final String TAG = "GDBUDS_SpecificationBudsFe";

    @Override
    public String getModelNumber() {
        return "R400";
    }

    @Override
    public String getLogPrefix() {
        return "Buds_Fe_";
    }

    @Override
    public boolean needToCheckSku() {
        return false;
    }

    @Override
    public boolean isSupportedWaterDetectHistory() {
        return false;
    }

    @Override
    public boolean isSeperatedResponse() {
        return false;
    }

    @Override
    public ResultType getResult(HearableTestItem itemName, float value) {

        // Both-ended limits are inclusive, so 970 and 30660 pass and 969.9 fails; a NaN reading
        // fails every such window because each comparison with NaN is false.
        if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            if (970 <= value && value <= 30660) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (606 <= value && value <= 19162) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (1546 <= value && value <= 48884) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_500HZ_MIC1) {
            // All six 500 Hz and 1500 Hz loopback items share the wide window 1 to 50000, so any
            // reading from 1 up to 50000 passes, while 0 or 0.5 fails.
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_500HZ_MIC2) {
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_500HZ_MIC3) {
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1) {
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2) {
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3) {
            if (1 <= value && value <= 50000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_WATER_DETECT) {
            // The float is widened to double for these decimal limits, giving a window exactly 20
            // wide, from -8.26 to 11.74.
            if (-8.26 <= value && value <= 11.74) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            if (2000 <= value && value <= 10000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH) {
            if (0 <= value && value <= 90) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TOUCH_1_DELTA_TOUCH) {
            if (150 <= value && value <= 900) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_SOUND_ANC_MIC_1) {
            // The sound checks have only a strict upper limit: 149.9 passes, 150 fails, and any
            // negative reading passes; MIC_3 of both the ANC and ambient sets uses the looser
            // limit of 250.
            if (value < 150) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.MIC_SOUND_ANC_MIC_2) {
            if (value < 150) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.MIC_SOUND_ANC_MIC_3) {
            if (value < 250) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.MIC_SOUND_AMBIENT_MIC_1) {
            if (value < 150) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.MIC_SOUND_AMBIENT_MIC_2) {
            if (value < 150) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.MIC_SOUND_AMBIENT_MIC_3) {
            if (value < 250) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            // Inclusive ceiling: 7 passes and 7.01 fails, with no lower limit.
            if (value <= 7) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.BATTERY_LIFE) {
            // Three-way outcome. A negative reading gives NA, anything above 400 gives CHECK
            // rather than FAIL, and 0 through 400 passes, so 400 gives PASS and 401 gives CHECK.
            if (value < 0) {
                return ResultType.NA;
            } else if (value > 400) {
                return ResultType.CHECK;
            }
            return ResultType.PASS;
        } else if (itemName == HearableTestItem.PROXIMITY) {
            // Strict lower bound: 1000 itself fails and 1000.1 passes.
            if (value > 1000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TEMPERATURE) {
            // Inclusive window: 20 and 40 pass, while 19.9 and 40.1 fail.
            if (20 <= value && value <= 40) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else {
            return ResultType.NA;
        }
    }


    @Override
    public ResultType getResult(HearableTestItem itemName, GDBundle bundle) {

        ResultType result = ResultType.NA;

        if (bundle == null) {
            return result;
        }

        switch (itemName) {
            case BATTERY_CHARGING_CURRENT:
                // Missing keys fall back to -999. A missing VOLTAGE selects the below-3.8 branch,
                // and a missing CURRENT lies below -175, so it fails in either branch.
                double voltage = bundle.getDouble("VOLTAGE", -999);
                double current = bundle.getDouble("CURRENT", -999);

                // The accepted current range depends on the battery voltage
                if (voltage >= 3.8) {
                    // At 3.8 or above, any current from -175 to 0 passes, so -50 passes. Below 3.8
                    // the current must be between -175 and -125, so the same -50 fails and -150
                    // passes.
                    if (-175 <= current && current <= 0) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }
                } else {
                    if (-175 <= current && current <= -125) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }


    @Override
    public boolean isSupported(HearableTestItem itemName) {
        Log.i(TAG, "Supported : " + itemName.name());
        switch (itemName) {
            // The ten listed items share one false branch; any other item is reported supported,
            // even one the float getResult grades only as NA.
            case DC_CAL:
            case PROXIMITY_CAL:
            case BATTERY_CYCLE_RESET:
            case ACCELEROMETER:
            case DIGITAL_HALL_IC:
            case SELF_TEST:
            case PINCH_SENSOR:
            case SKIN_SENSOR:
            case LED_BRIGHTNESS:
            case CRADLE_MOISTURE_DETECTION:
                Log.i(TAG, "Not supported : " + itemName.name());
                return false;
            default:
                return true;
        }
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem itemName) {
        // The switch holds only a default, so every non-null item gets FIVE; a null item throws
        // NullPointerException at the switch.
        switch (itemName) {
            default:
                return FactoryHiddenMode.FIVE;
        }
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem itemName) {

        // A new list is built on each call, so callers may change it; items other than
        // MIC_LOOPBACK and TOUCH get it back empty.
        List<HearableTestItem> itemList = new ArrayList<>();

        if (itemName == HearableTestItem.MIC_LOOPBACK) {
            // The order is 1000 Hz, then 500 Hz, then 1500 Hz, with MIC1 to MIC3 within each
            // frequency.
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2);
            itemList.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3);
        } else if (itemName == HearableTestItem.TOUCH) {
            itemList.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }

        return itemList;
    }

}
