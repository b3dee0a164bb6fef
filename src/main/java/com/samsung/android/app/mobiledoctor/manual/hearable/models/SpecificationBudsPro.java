/*
 * Supplies the pass/fail limits and feature switches for one hearable model, answering each query
 * from fixed values with no stored state. The bundle-based getResult judges only charging current,
 * from voltage and current together. The float-based getResult checks each sub-item against an
 * inclusive range. getTestScenario splits MIC_LOOPBACK into nine microphone sub-items and TOUCH
 * into three touch sub-items. isSupported excludes a fixed list of items, and the hidden-mode
 * option depends on whether the item is MIC_LOOPBACK.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBudsPro extends HearableSpecification {
    private final static String TAG = "GDBUDS_SpecificationBudsPro";

    @Override
    public String getModelNumber() {
        return "R190";
    }

    @Override
    public String getLogPrefix() {
        return "Buds_Pro_";
    }

    @Override
    public ResultType getResult(HearableTestItem testItem, GDBundle data) {
        // Starts as NA, which is returned for a null bundle and for any item other than charging
        // current.
        ResultType result = ResultType.NA;

        if (data == null)
            return result;

        // Switching on a null testItem throws NullPointerException; only the null bundle is
        // guarded.
        switch (testItem) {
            case BATTERY_CHARGING_CURRENT:
                // VOLTAGE, CURRENT
                double voltage = data.getDouble("VOLTAGE", -999.0);
                double current = data.getDouble("CURRENT", -999.0);

                // At voltage 3.8 or above, current from -135.0 to 0.0 passes; for example, 4.0
                // with -100 gives PASS.
                if (voltage >= 3.8) {
                    if (current >= -135.0 && current <= 0.0) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }

                } else {
                    // Below 3.8 the band narrows to -135.0 through -90.0, so 3.5 with -100 passes
                    // but 3.5 with -50 fails.
                    if (current >= -135.0 && current <= -90.0) {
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
    public ResultType getResult(HearableTestItem testItem, float value) {
        // Items are matched with ==, so a null testItem reaches the final NA rather than throwing.
        // Where bounds are double literals, the float value is widened to double before comparing.
        // A reading equal to a bound such as -38.30 is therefore compared through its nearest
        // float value.
        if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            if (value >= -30 && value <= 10) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (value >= -30 && value <= 10) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (value >= -20 && value <= 20) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC1) {
            if (value >= -38.30 && value <= -12.30) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC2) {
            if (value >= -36.07 && value <= -10.07) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC3) {
            if (value >= -28.95 && value <= -5.95) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1) {
            if (value >= -22.09 && value <= 3.92) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2) {
            if (value >= -26.44 && value <= 0.56) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3) {
            if (value >= -12.53 && value <= 9.47) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_WATER_DETECT) {
            // The water-detect microphone item has its own range, -8.26 to 16, but it is not among
            // the sub-items listed by getTestScenario.
            if (value >= -8.26 && value <= 16) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            // Absolute no-touch counts must fall in 2000 to 8000. The distance-based absolute
            // items have no branch here, so they return NA.
            if (value >= 2000 && value <= 8000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH) {
            if (value >= 0 && value <= 90) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_TOUCH) {
            // Touch delta must reach 150 to 900 while no-touch delta stays within 0 to 90, so 120
            // fails both.
            if (value >= 150 && value <= 900) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            // There is an upper bound only, so any value up to 7, including negatives, passes.
            if (value <= 7) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_LIFE) {
            // Negative means NA, above 400 means CHECK, and 0 through 400 passes, so 250 gives
            // PASS and 450 gives CHECK.
            if (value < 0) {
                return ResultType.NA;
            } else if (value > 400) {
                return ResultType.CHECK;
            } else {
                return ResultType.PASS;
            }
        } else if (testItem == HearableTestItem.PROXIMITY) {
            // The comparison is strict, so exactly 1000 fails.
            if (value > 1000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TEMPERATURE) {
            // The range is inclusive 20 to 40, so 19.9 fails and 40.0 passes.
            if (value >= 20 && value <= 40) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else {
            return ResultType.NA;
        }
    }

    @Override
    public boolean isSupported(HearableTestItem testItem) {
        // Listed items, BATTERY_CYCLE_RESET and PROXIMITY_CAL among them, return false, and any
        // other item returns true. Each answer is logged, and a null testItem throws in the
        // switch.
        switch (testItem) {
            case SELF_TEST:
            case DIGITAL_HALL_IC:
            case LOG_TRACE:
            case CRADLE_MOISTURE_DETECTION:
            case COUPLING:
            case DC_CAL:
            case ACCELEROMETER:
            case BATTERY_CYCLE_RESET:
            case PROXIMITY_CAL:
            case SKIN_SENSOR:
            case PINCH_SENSOR:
            case LED_BRIGHTNESS:
                Log.i(TAG, "Not supported : " + testItem.name());
                return false;
            default:
                Log.i(TAG, "Supported : " + testItem.name());
                return true;
        }
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem testItem) {
        // MIC_LOOPBACK asks for mode FOUR and every other item for FIVE; a null testItem throws in
        // the switch.
        switch (testItem) {
            case MIC_LOOPBACK:
                return FactoryHiddenMode.FOUR;
            default:
                return FactoryHiddenMode.FIVE;
        }
    }

    @Override
    public boolean isSeperatedResponse() {
        return false;
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem testItem) {
        // A fresh list is built on each call, so a caller can change it without affecting later
        // calls.
        List<HearableTestItem> serialData = new ArrayList<>();

        // There are nine sub-items: 1000, 500 and 1500 Hz in that order, each for mics 1, 2 and 3.
        if (testItem == HearableTestItem.MIC_LOOPBACK) {
            serialData.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1);
            serialData.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2);
            serialData.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3);
            serialData.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1);
            serialData.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2);
            serialData.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3);
            serialData.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1);
            serialData.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2);
            serialData.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3);
        } else if (testItem == HearableTestItem.TOUCH) {
            // There are three touch sub-items: absolute no-touch, then delta without touch and
            // delta with touch.
            serialData.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }

        // Other items, null included, return an empty list, never null.
        return serialData;
    }

    @Override
    public boolean needToCheckSku() {
        return true;
    }

    @Override
    public boolean isSupportedWaterDetectHistory() {
        return true;
    }
}
