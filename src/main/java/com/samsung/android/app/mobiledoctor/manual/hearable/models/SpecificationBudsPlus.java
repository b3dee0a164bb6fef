/*
 * Holds the pass/fail limits and feature switches for one hearable model, and answers each query
 * from fixed values without keeping any state. The bundle-based getResult judges only charging
 * current, which needs voltage and current together. The float-based getResult checks a single
 * reading against a range for each item. isSupported screens out items the model lacks.
 * getTestScenario expands the grouped MIC_LOOPBACK and TOUCH items into the sub-items whose ranges
 * the float getResult holds.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBudsPlus extends HearableSpecification {
    private final static String TAG = "GDBUDS_SpecificationBudsPlus";

    @Override
    public String getModelNumber() {
        return "R175";
    }

    @Override
    public String getLogPrefix() {
        // Returns the literal text "None" rather than null.
        return "None";
    }

    @Override
    public ResultType getResult(HearableTestItem testItem, GDBundle data) {
        // NA stays the answer for a null bundle and for every item other than the charging-current
        // check.
        ResultType result = ResultType.NA;

        if (data == null)
            return result;

        // A null testItem throws NullPointerException here, since switching on a null enum fails;
        // only data is checked before it.
        switch (testItem) {
            case BATTERY_CHARGING_CURRENT:
                // VOLTAGE, CURRENT
                double voltage = data.getDouble("VOLTAGE", -999.0);
                double current = data.getDouble("CURRENT", -999.0);

                // With voltage at least 3.8, the current may be anywhere from -175.0 to 0.0
                // inclusive; for example, voltage 4.1 with current -40 gives PASS.
                if (voltage >= 3.8) {
                    if (current >= -175.0 && current <= 0.0) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }

                } else {
                    // Below 3.8 the current must stay in the narrower band -175.0 to -125.0, so
                    // voltage 3.6 with current -40 gives FAIL while current -150 gives PASS.
                    if (current >= -175.0 && current <= -125.0) {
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
        // Items are matched with ==, so a null testItem falls through to NA instead of throwing.
        // Every range is inclusive at both ends, and a NaN reading fails both comparisons, so the
        // range checks return FAIL for it.
        if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            if (value >= -28 && value <= -2) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (value >= -26 && value <= 0) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (value >= -12 && value <= 8) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC1) {
            if (value >= -42 && value <= -16) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC2) {
            if (value >= -41 && value <= -15) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_500HZ_MIC3) {
            if (value >= -32 && value <= -6) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1) {
            if (value >= -29 && value <= -3) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2) {
            if (value >= -27 && value <= -1) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3) {
            if (value >= -17 && value <= 3) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            // The absolute no-touch readings use large counts: 1000 to 4000 here, and 10000 to
            // 60000 for the 2 and 3 cm items below.
            if (value >= 1000 && value <= 4000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH) {
            if (value >= 10000 && value <= 60000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_3_CM_ABS_NO_TOUCH) {
            if (value >= 10000 && value <= 60000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH) {
            // Delta without touch must stay near zero while delta with touch must rise into 220 to
            // 600, so a reading of 150 fails either item.
            if (value >= 0 && value <= 90) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_TOUCH) {
            if (value >= 220 && value <= 600) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            // There is only an upper bound, so any reading of 7 or less, negative values included,
            // gives PASS.
            if (value <= 7) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_LIFE) {
            // There are three outcomes: negative gives NA, above 400 gives CHECK rather than FAIL,
            // and 0 through 400 gives PASS, so 400 is PASS and 401 is CHECK.
            if (value < 0) {
                return ResultType.NA;
            } else if (value > 400) {
                return ResultType.CHECK;
            } else {
                return ResultType.PASS;
            }
        } else if (testItem == HearableTestItem.PROXIMITY) {
            // The comparison is strictly greater, so exactly 1000 gives FAIL.
            if (value > 1000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TEMPERATURE) {
            if (value >= 20 && value <= 40) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else {
            // Unlisted items, including the grouped MIC_LOOPBACK and TOUCH items themselves, get
            // NA.
            return ResultType.NA;
        }
    }

    @Override
    public boolean isSupported(HearableTestItem testItem) {
        // Items named in this list return false. Everything else returns true, including enum
        // values not listed here. Each call logs the outcome, and a null testItem throws in the
        // switch.
        switch (testItem) {
            case SELF_TEST:
            case DIGITAL_HALL_IC:
            case STATUS_GRAPH:
            case LOG_TRACE:
            case CRADLE_MOISTURE_DETECTION:
            case COUPLING:
            case DC_CAL:
            case ACCELEROMETER:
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
        // The argument is never read, so every item, null included, gets the same mode.
        return FactoryHiddenMode.TWO;
    }

    @Override
    public boolean isSeperatedResponse() {
        return true;
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem testItem) {
        // A new list is built on each call, so a caller can modify it without affecting later
        // calls.
        List<HearableTestItem> serialData = new ArrayList<>();

        // There are nine sub-items, ordered by frequency (1000, 500, then 1500 Hz) and by mic 1 to
        // 3 within each frequency.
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
            serialData.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_3_CM_ABS_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            serialData.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }

        // Any other item, including null, yields an empty list rather than null.
        return serialData;
    }

    @Override
    public boolean needToCheckSku() {
        return false;
    }

    @Override
    public boolean isSupportedWaterDetectHistory() {
        return true;
    }
}
