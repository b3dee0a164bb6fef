/*
 * Grades hearable test measurements for the model reported by getModelNumber against fixed limits,
 * and tells the test flow which items this model runs. getTestScenario expands the composite
 * MIC_LOOPBACK and TOUCH items into ordered sub-items, and getResult(item, float) judges each
 * sub-item's single reading. The charging-current check instead reads voltage and current from a
 * GDBundle through getResult(item, GDBundle). Apart from its constant log tag the class keeps no
 * state, so its methods can be called in any order.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBuds3Pro extends HearableSpecification {
    /**
     * Log tag for the messages isSupported writes.
     */
    private static final String TAG = "GDBUDS_SpecificationBuds3Pro";
    @Override
    public String getModelNumber() {
        return "R630";
    }

    @Override
    public String getLogPrefix() {
        return "Buds3_Pro_";
    }

    /**
     * Range checks include both ends unless noted. Any item without a branch here returns NA, and
     * that includes the 500 Hz and 1500 Hz loopback sub-items that getTestScenario lists.
     */
    @Override
    public Defines.ResultType getResult(HearableTestItem item, float value) {
        if (item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            if (421f <= value && value <= 13309f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (541f <= value && value <= 9621f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (916f <= value && value <= 25000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.MIC_LOOPBACK_WATER_DETECT) {
            // The bounds are double literals, so value is widened to double before the comparison.
            // For example, -8.26 passes and -8.3 fails.
            if (-8.26 <= value && value <= 11.74) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            if (2000f <= value && value <= 10000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH) {
            if (0f <= value && value <= 90f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.TOUCH_1_DELTA_TOUCH) {
            if (150f <= value && value <= 900f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            // Only an upper limit applies, so any reading up to 7 passes, including zero or a
            // negative value.
            if (value <= 7f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.BATTERY_LIFE) {
            // A negative reading gives NA rather than FAIL. Readings above 400 give CHECK, and 0
            // through 400 inclusive pass.
            if (value < 0) {
                return Defines.ResultType.NA;
            } else if (value > 400f) {
                return Defines.ResultType.CHECK;
            } else {
                return Defines.ResultType.PASS;
            }
        } else if (item == HearableTestItem.PROXIMITY) {
            // The comparison is strict, so exactly 1000 fails. isSupported reports PROXIMITY as
            // not supported for this model.
            if (value > 1000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.TEMPERATURE) {
            if (20f <= value && value <= 40f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_TSP_ABS_NO_TOUCH) {
            // The four absolute no-touch pinch items below all use the same 17000 to 33000 window.
            if (17000f <= value && value <= 33000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_TSP_2_CM_ABS_NO_TOUCH) {
            if (17000f <= value && value <= 33000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_TSP_3_CM_ABS_NO_TOUCH) {
            if (17000f <= value && value <= 33000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_FORCE_ABS_NO_TOUCH) {
            if (17000f <= value && value <= 33000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_FORCE_DELTA_NO_TOUCH) {
            // A force delta with no touch must stay between 0 and 100. With a touch it must fall
            // between 400 and 9000.
            if (0f <= value && value <= 100f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.PINCH_FORCE_DELTA_TOUCH) {
            if (400f <= value && value <= 9000f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        }
        return Defines.ResultType.NA;
    }

    @Override
    public boolean isSeperatedResponse() {
        return false;
    }

    /**
     * Only BATTERY_CHARGING_CURRENT is graded, and null data or any other item returns NA. Once
     * data is non-null, item must be non-null too, because switching on a null enum throws
     * NullPointerException.
     */
    @Override
    public Defines.ResultType getResult(HearableTestItem item, GDBundle data) {
        Defines.ResultType result = Defines.ResultType.NA;
        if (data == null) return result;
        switch (item) {
            case BATTERY_CHARGING_CURRENT:
                // A missing CURRENT defaults to -999, which is below the -175 floor in both
                // branches, so it fails. A missing VOLTAGE also defaults to -999 and so selects
                // the stricter low-voltage window.
                double voltage = data.getDouble("VOLTAGE", -999);
                double ma = data.getDouble("CURRENT", -999);
                // At 3.8 or above, any current from -175 to 0 passes; for example, voltage 4.1
                // with -40 passes. Below 3.8 the current must lie between -175 and -125, so
                // voltage 3.7 with -40 fails and with -150 passes.
                if (voltage >= 3.8) {
                    if ((ma >= -175) && (ma <= 0)) {
                        result = Defines.ResultType.PASS;
                    } else {
                        result = Defines.ResultType.FAIL;
                    }
                } else {
                    if ((ma >= -175) && (ma <= -125)) {
                        result = Defines.ResultType.PASS;
                    } else {
                        result = Defines.ResultType.FAIL;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Every item is logged as supported before the decision is made, so an excluded item writes
     * both a supported and a not-supported line. item must be non-null because item.name() is
     * called first.
     */
    @Override
    public boolean isSupported(HearableTestItem item) {
        Log.i(TAG, "Supported : " + item.name());
        // Only the listed cases are excluded. Every other enum value is reported as supported,
        // including sub-items such as the loopback and touch readings.
        switch (item) {
            case SELF_TEST:
            case DIGITAL_HALL_IC:
            case DC_CAL:
            case CRADLE_MOISTURE_DETECTION:
            case BATTERY_CYCLE_RESET:
            case PROXIMITY:
            case PROXIMITY_CAL:
            case TOUCH:
                Log.i(TAG, "Not supported : " + item.name());
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean needToCheckSku(){
        return false;
    }

    /**
     * Returns FIVE for every item without looking at the argument.
     */
    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem item) {
        return FactoryHiddenMode.FIVE;
    }

    /**
     * Builds a new list on each call. MIC_LOOPBACK expands to nine items: 1000 Hz, then 500 Hz,
     * then 1500 Hz, each for MIC1 to MIC3. TOUCH expands to three items, and any other item gets
     * an empty list. TOUCH has a scenario here even though isSupported excludes it.
     */
    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem item) {
        List<HearableTestItem> testItems = new ArrayList<>();
        if (item == HearableTestItem.MIC_LOOPBACK) {
            testItems.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1);
            testItems.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2);
            testItems.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3);
            testItems.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1);
            testItems.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2);
            testItems.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3);
            testItems.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1);
            testItems.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2);
            testItems.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3);
        }else if(item == HearableTestItem.TOUCH) {
            testItems.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            testItems.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            testItems.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }
        return testItems;
    }

    @Override
    public boolean isSupportedWaterDetectHistory() {
        return false;
    }
}
