/*
 * Grades hearable test measurements for the model reported by getModelNumber against fixed limits,
 * and decides which items this model runs. getTestScenario expands composite items into sub-items,
 * and getResult(item, float) judges each sub-item's reading while getResult(item, GDBundle) checks
 * the charging current from voltage and current values. isSupported excludes a long list of items,
 * among them MIC_LOOPBACK, TOUCH, TEMPERATURE, BATTERY_LIFE and BATTERY_CHARGING_CURRENT, yet both
 * getResult methods still hold limits for those items. No state is kept beyond the constant log
 * tag, so call order does not matter.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBudsCore extends HearableSpecification {
    /**
     * Log tag for the messages isSupported writes.
     */
    private static final String TAG = "GDBUDS_SpecificationBudsCore";
    @Override
    public String getModelNumber() {
        return "R410";
    }

    @Override
    public String getLogPrefix() {
        return "Buds_Core_";
    }

    /**
     * Range checks include both ends unless noted. Items without a branch return NA, including the
     * 500 Hz and 1500 Hz loopback sub-items that getTestScenario lists.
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
            // The lower bound 541 is an int literal promoted to float, so it compares exactly like
            // 541f.
            if (541 <= value && value <= 9621f) {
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
            // The bounds are double literals, so value is widened to double. For example, 11.74
            // passes and 11.8 fails.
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
            // Only an upper limit applies, so any reading up to 7 passes, zero and negative values
            // included.
            if (value <= 7f) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.BATTERY_LIFE) {
            // A negative reading gives NA, above 400 gives CHECK, and 0 through 400 inclusive
            // pass. BATTERY_LIFE is among the items isSupported excludes for this model.
            if (value < 0) {
                return Defines.ResultType.NA;
            } else if (value > 400) {
                return Defines.ResultType.CHECK;
            } else {
                return Defines.ResultType.PASS;
            }
        } else if (item == HearableTestItem.PROXIMITY) {
            // The comparison is strict, so exactly 1000 fails.
            if (value > 1000) {
                return Defines.ResultType.PASS;
            } else {
                return Defines.ResultType.FAIL;
            }
        } else if (item == HearableTestItem.TEMPERATURE) {
            // The range is 20 to 40 inclusive, and the int 40 is promoted to float. TEMPERATURE is
            // excluded by isSupported.
            if (20f <= value && value <= 40) {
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
     * Only BATTERY_CHARGING_CURRENT is graded, even though isSupported reports it unsupported
     * here. Null data or any other item returns NA. When data is non-null, a null item throws
     * NullPointerException at the switch.
     */
    @Override
    public Defines.ResultType getResult(HearableTestItem item, GDBundle data) {
        Defines.ResultType result = Defines.ResultType.NA;
        if (data == null) return result;
        switch (item) {
            case BATTERY_CHARGING_CURRENT:
                // A missing CURRENT defaults to -999, which fails in both branches because it is
                // below -175. A missing VOLTAGE defaults to -999, which picks the low-voltage
                // window.
                double voltage = data.getDouble("VOLTAGE", -999);
                double ma = data.getDouble("CURRENT", -999);
                // At 3.8 or above, currents from -175 to 0 pass; for example, voltage 4.0 with -10
                // passes. Below 3.8 only -175 to -125 passes, so voltage 3.5 with -10 fails and
                // with -130 passes.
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
     * Each item is first logged as supported, so an excluded item writes both lines. item must be
     * non-null because item.name() is called before the switch.
     */
    @Override
    public boolean isSupported(HearableTestItem item) {
        Log.i(TAG, "Supported : " + item.name());
        // These seventeen items are excluded. Everything else returns true, including sub-items
        // such as MIC_LOOPBACK_1000HZ_MIC1 and TOUCH_ABS_NO_TOUCH, whose parent items are excluded
        // here.
        switch (item) {
            case BATTERY_CHARGING_CURRENT:
            case SELF_TEST:
            case DIGITAL_HALL_IC:
            case DC_CAL:
            case CRADLE_MOISTURE_DETECTION:
            case BATTERY_CYCLE_RESET:
            case PROXIMITY:
            case PROXIMITY_CAL:
            case TOUCH:
            case BT_DISCONNECTION:
            case SOUND_MUTE:
            case BATTERY_LIFE:
            case BT_ID_CHECK:
            case TEMPERATURE:
            case ACCELEROMETER:
            case SIGNAL_STRENGTH:
            case MIC_LOOPBACK:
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
     * Builds a new list on each call. MIC_LOOPBACK gives nine items ordered by frequency (1000,
     * 500, 1500 Hz) and then by MIC1 to MIC3. TOUCH gives three items, and anything else gives an
     * empty list. Both expandable items are ones isSupported excludes for this model.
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
