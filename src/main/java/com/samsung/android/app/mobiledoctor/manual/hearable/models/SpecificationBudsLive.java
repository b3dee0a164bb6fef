/*
 * Holds the R180 model's pass limits and test layout, using the same method roles as the R400
 * class with its own values. The float getResult grades single readings, and the bundle getResult
 * grades charging current from voltage and current. getTestScenario expands MIC_LOOPBACK and TOUCH
 * into sub-items. isSupported excludes thirteen items, getHiddenModeOption returns FOUR for
 * MIC_LOOPBACK and FIVE otherwise, and nothing is stored beyond the log tag.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;

import java.util.ArrayList;
import java.util.List;

public class SpecificationBudsLive extends HearableSpecification {


    private static final String TAG = "GDBUDS_SpecificationBudsLive";
    public SpecificationBudsLive() {
    }

    @Override
    public String getModelNumber() {
        return "R180";
    }

    @Override
    public String getLogPrefix() {
        return "Buds2_Pro_";
    }

    /**
     * Returns true for both water detect history and the SKU check, where the R400 class returns
     * false for both.
     */
    public boolean isSupportedWaterDetectHistory() {
        return true;
    }

    public boolean needToCheckSku(){
        return true;
    }

    public boolean isSeperatedResponse() {
        return false;
    }


    @Override
    public ResultType getResult(HearableTestItem itemName, float value) {

        if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1) {
            // Inclusive windows, so 1300 and 13100 pass while 1299 and 13101 fail; NaN fails
            // because every comparison is false.
            if (1300 <= value && value <= 13100) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2) {
            if (1900 <= value && value <= 19500) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3) {
            if (1600 <= value && value <= 17000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TOUCH_ABS_NO_TOUCH) {
            if (2000 <= value && value <= 8000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH) {
            // The second touch channel's absolute reading must lie between 10000 and 60000, far
            // above the 2000 to 8000 window used for TOUCH_ABS_NO_TOUCH.
            if (10000 <= value && value <= 60000) {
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
            // The touch delta must land in 230 to 600, so 229 fails and 600 passes.
            if (230 <= value && value <= 600) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.BATTERY_CUNSUMPTION_CURRENT) {
            if (value <= 7) {
                return ResultType.PASS;
            }
            return ResultType.FAIL;
        } else if (itemName == HearableTestItem.BATTERY_LIFE) {
            // A negative value gives NA, above 400 gives CHECK, and 0 through 400 passes.
            if (value < 0) {
                return ResultType.NA;
            } else if (value > 400) {
                return ResultType.CHECK;
            }
            return ResultType.PASS;
        } else if (itemName == HearableTestItem.PROXIMITY) {
            if (value > 1000) {
                return ResultType.PASS;
            } else {
                return ResultType.FAIL;
            }
        } else if (itemName == HearableTestItem.TEMPERATURE) {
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
                // With -999 as the fallback, a missing CURRENT always fails, and a missing VOLTAGE
                // forces the tighter below-3.8 window.
                double voltage = bundle.getDouble("VOLTAGE", -999);
                double current = bundle.getDouble("CURRENT", -999);

                // The accepted current range depends on the battery voltage
                if (voltage >= 3.8) {
                    // For example, voltage 3.7 with current -130 passes, -120 fails, and at
                    // voltage 3.9 the -120 passes.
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

        switch (itemName) {
            case PROXIMITY_CAL:
            case DC_CAL:
            case ACCELEROMETER:
            case BATTERY_CYCLE_RESET:
            case DIGITAL_HALL_IC:
            case SELF_TEST:
            case PINCH_SENSOR:
            case SKIN_SENSOR:
            case COUPLING:
            case STATUS_GRAPH:
            case LED_BRIGHTNESS:
            case CRADLE_MOISTURE_DETECTION:
            case LOG_TRACE:
                Log.i(TAG,"Not supported : " + itemName.name());
                return false;
            default:
                Log.i(TAG,"Supported : " + itemName.name());
                return true;
        }
    }

    @Override
    public FactoryHiddenMode getHiddenModeOption(HearableTestItem itemName) {
        // MIC_LOOPBACK gets FOUR and every other non-null item gets FIVE.
        switch (itemName) {
            case MIC_LOOPBACK:
                return FactoryHiddenMode.FOUR;
            default:
                return FactoryHiddenMode.FIVE;
        }
    }




    @Override
    public List<HearableTestItem> getTestScenario(HearableTestItem itemName) {

        // A new list is built on each call and is empty for items other than MIC_LOOPBACK and
        // TOUCH.
        List<HearableTestItem> itemList = new ArrayList<>();

        if (itemName == HearableTestItem.MIC_LOOPBACK) {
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
            // The second channel's absolute check sits between the first channel's absolute check
            // and the two delta checks, giving four touch sub-items here against three in the R400
            // class.
            itemList.add(HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH);
            itemList.add(HearableTestItem.TOUCH_1_DELTA_TOUCH);
        }

        return itemList;
    }

}
