/*
 * Reads and writes a pair of system properties holding an ambient brightness and a display
 * brightness setting, so a test can step a device through two fixed conditions. getSupport and
 * changeCondition gate on three checks in order: the model maps to a main or sub property set, a
 * floating-feature HFR mode equals 2, and getCurrProperty loads the current strings into the
 * static ambientValue and displayValue. changeCondition then picks the next pair from those
 * strings and writes it back. getCurrStep turns the same static strings into a step label without
 * rereading them, so it reflects the most recent getSupport or changeCondition call.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.os.Build;
import android.os.SemSystemProperties;
import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;

class OutdoorFlicker {

    private static final String TAG = "MobileDoctor_Manual_P_Seamless_Cal";

    private Context context = null;

    /**
     * Main-display names are used when checkApsrSupport returns 1; the SUB_ pair is used when it
     * returns 2.
     */
    public static final String AMBIENT_BRIGHTNESS_PROPERTY = "persist.dm.passive.ambient_brightness";
    public static final String DISPLAY_BRIGHTNESS_PROPERTY = "persist.dm.passive.display_brightness";
    public static final String SUB_AMBIENT_BRIGHTNESS_PROPERTY = "persist.dm.passive.sub_ambient_brightness";
    public static final String SUB_DISPLAY_BRIGHTNESS_PROPERTY = "persist.dm.passive.sub_display_brightness";
    /**
     * Set by changeCondition to the pair of names it last wrote to.
     */
    public static String ambientBrightnessProperty;
    public static String displayBrightnessProperty;

    /**
     * Static state shared by all callers: ambientValue and displayValue hold comma-separated pairs
     * such as "500,1000", and currentStep keeps its last label whenever getCurrStep matches no
     * pair.
     */
    public static String currentStep = "0";
    public static String ambientValue = null;
    public static String displayValue = null;
    private static OutdoorFlicker instance = null;

    public static OutdoorFlicker getInstance(){
        if(instance == null){
            instance = new OutdoorFlicker();
        }
        return instance;
    }

    public void setContext(Context ctx){
        context = ctx;
    }

    public boolean changeCondition(){

        Log.i(TAG,"changeCondition: Begin");
        // Starts at 172 because GTS9-family models keep that value, while every other model
        // replaces it with 255 below.
        String display_low = "172";
        String display_high;
        String ambient_low;
        String ambient_high;
        boolean changeApplied;

        String ambient_limit;
        String display_limit;
        String ambient_value_resetted;
        String display_value_resetted;

        if(isO1Dev(Build.MODEL) || isT2Dev(Build.MODEL)) {
            display_high = "194";
        }else{
            display_high = "172";
        }

        if(isGTS9Dev(Build.MODEL) || isGTS9PDev(Build.MODEL) || isGTS9UDev(Build.MODEL)) {
            display_high = "103";
            ambient_low = "251";
            ambient_high = "500";
        }else{
            display_low = "255";
            ambient_low = "500";
            ambient_high = "1000";
        }
        // Only isGTS9Dev models, not the P or U variants, take the larger second values; all other
        // models write 84 for display and 1000 or 500 for ambient.
        if(isGTS9Dev(Build.MODEL) ) {
            display_limit     = "456";
            ambient_limit = "300000";
            display_value_resetted = "456";
            ambient_value_resetted = "300000";
        }else{
            display_limit     = "84";
            ambient_limit = "1000";
            display_value_resetted = "84";
            ambient_value_resetted = "500";
        }

        // getCurrProperty runs last in this short-circuit chain, so the static values are
        // refreshed only after the model and HFR checks pass; otherwise nothing is written and
        // false is returned.
        if(checkApsrSupport() != 0 && checkHfrMode() && getCurrProperty()) {
            // Device supports APSR
            Log.i(TAG,"Device supports APSR");
            if(checkApsrSupport() == 1){
                ambientBrightnessProperty = AMBIENT_BRIGHTNESS_PROPERTY;
                displayBrightnessProperty = DISPLAY_BRIGHTNESS_PROPERTY;
            }else if(checkApsrSupport() == 2){
                ambientBrightnessProperty = SUB_AMBIENT_BRIGHTNESS_PROPERTY;
                displayBrightnessProperty = SUB_DISPLAY_BRIGHTNESS_PROPERTY;
            }
            Log.i(TAG,ambientBrightnessProperty+", "+displayBrightnessProperty);

            Log.i(TAG,"Current APSR configuration: Ambient="+ambientValue+" , Display="+displayValue);

            // Transitions are chosen by the prefixes of the current values. On a model matched by
            // neither the GTS9 checks nor isO1Dev/isT2Dev, empty properties give "500,1000" and
            // "172,84" (step 1). The next call sees the prefixes 500 and 172 and writes "1000,500"
            // and "255,84" (step 2).
            if((ambientValue==null && displayValue==null) || ("".equals(ambientValue) && "".equals(displayValue))){
                Log.i(TAG,"Changing APSR Condition <1>");
                ambientValue = ambient_low + "," + ambient_limit;
                displayValue = display_high + "," + display_limit;
            }else if ((ambientValue.startsWith(ambient_low)) &&
                  (displayValue.startsWith(display_high))
            ){
                Log.i(TAG,"Changing APSR Condition <2>");
                ambientValue = ambient_high + "," + ambient_value_resetted;
                displayValue = display_low + "," + display_value_resetted;
            }else if ((ambientValue.startsWith(ambient_high)) &&
                (displayValue.startsWith(display_low))
            ){
                // Already at step 2, so the same pair is written again and repeated calls stay at
                // step 2 rather than cycling back to step 1.
                Log.i(TAG,"Changing APSR Condition <3>");
                ambientValue = ambient_high + "," + ambient_value_resetted;
                displayValue = display_low + "," + display_value_resetted;
            }else {
                // Any unmatched value, including one left by another model's table, is also
                // replaced with the step 2 pair.
                Log.i(TAG,"Changing APSR Condition <4> -- Force overwriting value for broken - single-valued - property");
                // Property has only a single value; both entries are overwritten.
                ambientValue = ambient_high + "," + ambient_value_resetted;
                displayValue = display_low + "," + display_value_resetted;
            }

            // The static fields already hold the new pair, so a getCurrStep call that follows
            // reports the step just written.
            SemSystemProperties.set(ambientBrightnessProperty, ambientValue);
            SemSystemProperties.set(displayBrightnessProperty, displayValue);

            Log.i(TAG,"Changing APSR Condition <SetProperty Done>");
            changeApplied = true;
        } else {
            // Device does not support APSR
            Log.i(TAG,"Device doesn't support APSR");
            changeApplied = false;
        }
        return changeApplied;
    }

    /**
     * Copies the strings for the property set chosen by checkApsrSupport into the static fields
     * and returns true; with support 0 nothing is read and the fields keep their earlier values. A
     * NullPointerException or IllegalArgumentException from the reads becomes false, which makes
     * getSupport and changeCondition report no support.
     */
    public boolean getCurrProperty(){
        Log.i(TAG, "getProperty() : begin");
        try {
            if(checkApsrSupport() == 1){
                ambientValue = SemSystemProperties.get(AMBIENT_BRIGHTNESS_PROPERTY);
                displayValue    = SemSystemProperties.get(DISPLAY_BRIGHTNESS_PROPERTY);
            }else if(checkApsrSupport() == 2){
                ambientValue = SemSystemProperties.get(SUB_AMBIENT_BRIGHTNESS_PROPERTY);
                displayValue = SemSystemProperties.get(SUB_DISPLAY_BRIGHTNESS_PROPERTY);
            }
            Log.i(TAG, "getProperty() : curr_ambient_property :" + ambientValue);
            Log.i(TAG, "getProperty() : curr_display_property :" + displayValue);
            return true;
        } catch (NullPointerException e) {
            Log.i(TAG, "getProperty() : NullPointerException e");
            return false;
        }  catch (IllegalArgumentException e) {
            Log.i(TAG, "getProperty() : IllegalArgumentException e");
            return false;
        }
    }

    /**
     * The result is true when either the main or the sub display feature equals 2; a missing
     * feature reads as the default 0 and counts as false.
     */
    public boolean checkHfrMode() {
        boolean result=false;

        SemFloatingFeature feature = SemFloatingFeature.getInstance();
        int hfrMode = feature.getInt("SEC_FLOATING_FEATURE_LCD_CONFIG_HFR_MODE", 0);
        int hfrModeSub = feature.getInt("SEC_FLOATING_FEATURE_LCD_CONFIG_SUB_HFR_MODE", 0);

        Log.i(TAG, "SEC_FLOATING_FEATURE_LCD_CONFIG_HFR_MODE     : " + hfrMode);
        Log.i(TAG, "SEC_FLOATING_FEATURE_LCD_CONFIG_SUB_HFR_MODE : " + hfrModeSub);

        if(hfrMode == 2 || hfrModeSub == 2){
            result = true;
        }

        return result;
    }

    /* returns:
          0: no seamless apsr,
          1: apsr on main display properties,
          2: apsr on sub display properties
    */
    public int checkApsrSupport() {
        // The checks run in order, so a model matching the first list returns 1 before the
        // sub-display list is tried. The SM-A and SM-X prefix checks cover whole series, including
        // the GTS9 variants listed before them.
        if (isO1Dev(Build.MODEL) || isT2Dev(Build.MODEL) || isR0Dev(Build.MODEL) ||
            isG0Dev(Build.MODEL) || isDM1Dev(Build.MODEL) || isDM2Dev(Build.MODEL) || isR11Dev(Build.MODEL) ||
            isGTS9Dev(Build.MODEL) || isGTS9PDev(Build.MODEL) || isGTS9UDev(Build.MODEL) || isEntireAModelDev(Build.MODEL) || isEntireXModelDev(Build.MODEL)){
            return 1;
        }else if (isQ2SubDev(Build.MODEL) || isQ4SubDev(Build.MODEL) || isQ5SubDev(Build.MODEL)){
            return 2;
        }else{
            return 0;
        }
    }

    /**
     * Step 0 means no value, 1 means the low ambient with the high display step and 2 the high
     * ambient with the low display step, as changeCondition sets them (GTS9 family: 251/103, then
     * 500/172; others: 500 with the high display step, then 1000/255). Any other pair leaves
     * currentStep at its value from the previous call.
     */
    public String getCurrStep(){
        // Uses the same per-model values as changeCondition so the labels match what it writes.
        // Matching is by prefix only: "1000,500" with "255,84" yields step 2 whatever follows the
        // commas.
        String display_high;
        String display_low = "255";
        String ambient_low = "500";
        String ambient_high = "1000";
        if(isO1Dev(Build.MODEL) || isT2Dev(Build.MODEL)) {
            display_high = "194";
        }else{
            display_high = "172";
        }
        if(isGTS9Dev(Build.MODEL) || isGTS9PDev(Build.MODEL) || isGTS9UDev(Build.MODEL)) {
            display_high = "103";
            display_low = "172";
            ambient_low = "251";
            ambient_high = "500";
        }

        if((ambientValue==null && displayValue==null) || ("".equals(ambientValue) && "".equals(displayValue))){
            currentStep = "0";
        } else if ((ambientValue.startsWith(ambient_low))
                && (displayValue.startsWith(display_high))
        ) {
            currentStep = "1";
        } else if ((ambientValue.startsWith(ambient_high))
                && (displayValue.startsWith(display_low))
        ) {
            currentStep = "2";
        }

        Log.i(TAG, "getCurrStep() : " + currentStep);
        return currentStep;
    }

    /**
     * Runs the same three gated checks as changeCondition but writes nothing. Through
     * getCurrProperty it still refreshes the static values, so calling it before getCurrStep makes
     * the step reflect the current properties.
     */
    public boolean getSupport(){
        Log.i(TAG, "getSupport()");
        boolean rtValue = false;

        if(checkApsrSupport() != 0 && checkHfrMode() && getCurrProperty()) {
            // Device supports APSR
            Log.i(TAG,"Device supports APSR");
            rtValue = true;

        } else {
            // Device does not support APSR
            Log.i(TAG,"Device doesn't support APSR");
            rtValue = false;
        }
        return rtValue;
    }

    /**
     * Each model helper tests the model string by prefix, so any model that begins with the listed
     * text matches.
     */
    public static boolean isO1Dev(String model) {
        if (model.startsWith("SM-G991")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isT2Dev(String model) {
        if (model.startsWith("SM-G996")){
            return true;
        } else {
            return false;
        }
    }

    //for QSub
    public static boolean isQ2SubDev(String model) {
        if (model.startsWith("SM-F926") || model.startsWith("SM-W2022") || model.startsWith("W2022")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isR0Dev(String model) {
        if (model.startsWith("SM-S901")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isG0Dev(String model) {
        if (model.startsWith("SM-S906")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isQ4SubDev(String model) {
        if (model.startsWith("SM-F936") || model.startsWith("SM-W9023") || model.startsWith("W9023")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isQ5SubDev(String model) {
        if (model.startsWith("SM-F946") || model.startsWith("SM-W9024") || model.startsWith("W9024")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGTS9Dev(String model) {
        if (model.startsWith("SM-X710") || model.startsWith("SM-X716")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGTS9PDev(String model) {
        if (model.startsWith("SM-X810") || model.startsWith("SM-X816") || model.startsWith("SM-X818")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGTS9UDev(String model) {
        if (model.startsWith("SM-X910") || model.startsWith("SM-X916")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDM1Dev(String model) {
        if (model.startsWith("SM-S911")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDM2Dev(String model) {
        if (model.startsWith("SM-S916")){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isR11Dev(String model) {
        if (model.startsWith("SM-S711")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches every model starting with SM-A, so checkApsrSupport returns 1 for that whole series.
     */
    public static boolean isEntireAModelDev(String model) {
        if (model.startsWith("SM-A")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also matches every prefix tested by isGTS9Dev, isGTS9PDev and isGTS9UDev.
     */
    public static boolean isEntireXModelDev(String model) {
        if (model.startsWith("SM-X")){
            return true;
        } else {
            return false;
        }
    }

}
