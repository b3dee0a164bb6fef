/*
 * Judges another earbud model's test readings against fixed limits, in the same way as the sibling
 * specification but with different numbers. This model has its own 1000Hz loopback windows and
 * adds pinch sensor items. It has no ranges for the 500Hz and 1500Hz loopback items, so the float
 * getResult returns NA for six of the nine items that getTestScenario lists for MIC_LOOPBACK.
 * isSupported excludes nine items, including PROXIMITY and TOUCH, even though getResult and
 * getTestScenario still define values for them. No fields change, so every answer comes from the
 * arguments alone.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBuds3 extends HearableSpecification {
    /**
     * Tag for the isSupported log lines.
     */
    private static final String TAG = "GDBUDS_SpecificationBuds3";

    @Override
    public String getModelNumber() {
        return "R530";
    }

    @Override
    public String getLogPrefix() {
        return "Buds3_";
    }

    @Override
    public ResultType getResult(HearableTestItem testItem, float value) {
        // NA stays the answer for items without a branch, including the 500Hz and 1500Hz loopback
        // items returned by getTestScenario.
        ResultType result = ResultType.NA;

        if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            // The bounds are inclusive, so 758 passes and 757.9 fails. NaN fails here and in every
            // other range check.
            if (value >= 758 && value <= 23976) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (value >= 801 && value <= 14245) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (value >= 3314 && value <= 25000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.MIC_LOOPBACK_WATER_DETECT) {
            // The float reading is widened to double before it is compared with these double
            // bounds.
            if (value >= -8.26 && value <= 11.74) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            // Touch/Self/NoTouch/ABS/
            if (value >= 2000 && value <= 10000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_NO_TOUCH) {
            // Touch/Self/NoTouch/1:1/
            if (value >= 0 && value <= 90) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TOUCH_1_DELTA_TOUCH) {
            // Touch/Self/Touch/1:1/
            if (value >= 150 && value <= 900) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            // Inclusive upper limit only, so 7.0 passes, 7.01 fails, and negative values pass.
            if (value <= 7.0f) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.BATTERY_LIFE) {
            // A negative value gives NA, a value above 400 gives CHECK, and 0 to 400 inclusive
            // gives PASS. NaN fails both tests and so gives PASS.
            if (value < 0) {
                result = ResultType.NA;
            } else if (value > 400) {
                result = ResultType.CHECK;
            } else {
                result = ResultType.PASS;
            }
        } else if (testItem == HearableTestItem.PROXIMITY) {
            // This range is kept even though isSupported returns false for PROXIMITY in this
            // model. The comparison is strict, so 1000 fails.
            if (value > 1000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.TEMPERATURE) {
            if (value >= 20f && value <= 40f) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_TSP_ABS_NO_TOUCH) {
            // The four ABS no-touch pinch items share the inclusive window 17000 to 33000.
            if (value >= 17000 && value <= 33000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_TSP_2_CM_ABS_NO_TOUCH) {
            if (value >= 17000 && value <= 33000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_TSP_3_CM_ABS_NO_TOUCH) {
            if (value >= 17000 && value <= 33000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_FORCE_ABS_NO_TOUCH) {
            if (value >= 17000 && value <= 33000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_FORCE_DELTA_NO_TOUCH) {
            // The delta checks differ by state: 0 to 100 with no touch and 400 to 9000 with a
            // touch. A reading of 250 therefore fails both.
            if (value >= 0 && value <= 100) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        } else if (testItem == HearableTestItem.PINCH_FORCE_DELTA_TOUCH) {
            if (value >= 400 && value <= 9000) {
                result = ResultType.PASS;
            } else {
                result = ResultType.FAIL;
            }
        }
        return result;
    }

    @Override
    public ResultType getResult(HearableTestItem testItem, GDBundle response) {
        ResultType result = ResultType.NA;

        // A null bundle yields NA before any key is read.
        if (response == null) {
            return result;
        }

        switch (testItem) {
            case BATTERY_CHARGING_CURRENT:
                // A missing key falls back to -999. That voltage selects the under-3.8 branch and
                // that current is outside the window, so a bundle missing both keys gives FAIL.
                double voltage = response.getDouble("VOLTAGE", -999d);
                double current = response.getDouble("CURRENT", -999d);

                // The allowed current depends on the voltage. At 4.0 V, -50 passes the -175..0
                // window, but at 3.7 V it fails because -175..-125 is required. A current of -150
                // passes at either voltage.
                if (voltage >= 3.8d) {
                    // voltage is 3.8V or above
                    if (current >= -175d && current <= 0d) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }
                } else {
                    // voltage is under 3.8V
                    if (current >= -175d && current <= -125d) {
                        result = ResultType.PASS;
                    } else {
                        result = ResultType.FAIL;
                    }
                }
                break;
        }
        return result;
    }

    @Override
    public boolean isSeperatedResponse() {
        return false;
    }

    @Override
    public boolean isSupported(HearableTestItem testItem) {
        boolean supported = true;

        // Every query is logged. A null testItem throws NullPointerException here, before the
        // switch is reached.
        Log.i(TAG, "Supported : " + testItem.name());
        // The nine listed items return false; every other item returns true.
        switch (testItem) {
            case SELF_TEST:
            case DIGITAL_HALL_IC:
            case DC_CAL:
            case CRADLE_MOISTURE_DETECTION:
            case BATTERY_CYCLE_RESET:
            case PROXIMITY:
            case PROXIMITY_CAL:
            case TOUCH:
            case LED_BRIGHTNESS:
                supported = false;
                Log.i(TAG, "Not supported : " + testItem.name());
                break;
        }
        return supported;
    }

    @Override
    public boolean isSupportedWaterDetectHistory() {
        return false;
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem testItem) {
        // The same mode is returned for every item.
        return FactoryHiddenMode.FIVE;
    }

    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem testItem) {
        // A new list is built each call, and items other than MIC_LOOPBACK and TOUCH get it back
        // empty.
        List<HearableTestItem> scenario = new ArrayList<>();

        if (testItem == HearableTestItem.MIC_LOOPBACK) {

            // Of these nine sub-items, only the three 1000Hz ones have ranges in the float
            // getResult; the rest evaluate to NA.
            scenario.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1);
            scenario.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2);
            scenario.add(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3);

            scenario.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1);
            scenario.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2);
            scenario.add(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3);

            scenario.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1);
            scenario.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2);
            scenario.add(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3);

        } else if (testItem == HearableTestItem.TOUCH) {
            // This list is still built for TOUCH even though isSupported returns false for it, and
            // each sub-item has a range in the float getResult.
            scenario.add(HearableTestItem.TOUCH_ABS_NO_TOUCH);
            scenario.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            scenario.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }
        return scenario;
    }

    @Override
    public boolean needToCheckSku() {
        return false;
    }
}
