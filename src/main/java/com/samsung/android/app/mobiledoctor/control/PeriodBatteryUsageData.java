/*
 * Holds battery-usage figures for one period in public fields and turns them into JSON. The four
 * long values become JSON numbers and the four doubles become two-decimal strings, and toString
 * returns that JSON text.
 */
package com.samsung.android.app.mobiledoctor.control;

import org.json.JSONObject;

import java.util.Locale;

public class PeriodBatteryUsageData {

    /**
     * Public and mutable; toJSONObject reads the current values on each call, so a change after
     * construction shows in the next output.
     */
    public long startTime;
    public long endTime;
    public long timeOnBattery;
    public long timeOnBatteryScreenOff;
    public double totalBatteryUsagePercent;
    public double totalBatteryUsagePercentScreenOff;
    public double totalPower;
    public double screenPower;

    private static String TAG = "PeriodBatteryUsageData";

    public PeriodBatteryUsageData(long startTime, long endTime, long timeOnBattery, long timeOnBatteryScreenOff,
                               double totalBatteryUsagePercent, double totalBatteryUsagePercentScreenOff,
                               double totalPower, double screenPower)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeOnBattery = timeOnBattery;
        this.timeOnBatteryScreenOff = timeOnBatteryScreenOff;
        this.totalBatteryUsagePercent = totalBatteryUsagePercent;
        this.totalBatteryUsagePercentScreenOff = totalBatteryUsagePercentScreenOff;
        this.totalPower = totalPower;
        this.screenPower = screenPower;
    }

    public JSONObject toJSONObject() {
        JSONObject jobj = new JSONObject();
        // If a put throws, the stack trace is printed and the object comes back holding only the
        // keys added before the failure.
        try {
            jobj.put("startTime", startTime);
            jobj.put("endTime", endTime);
            jobj.put("timeOnBattery", timeOnBattery);
            jobj.put("timeOnBatteryScreenOff", timeOnBatteryScreenOff);
            // The double fields become two-decimal strings, so 3.14159 becomes "3.14". Locale.US
            // keeps the separator a dot whatever the device locale.
            jobj.put("totalBatteryUsagePercent", String.format(Locale.US, "%.2f",totalBatteryUsagePercent));
            jobj.put("totalBatteryUsagePercentScreenOff", String.format(Locale.US, "%.2f",totalBatteryUsagePercentScreenOff));
            jobj.put("totalPower", String.format(Locale.US, "%.2f",totalPower));
            jobj.put("screenPower", String.format(Locale.US, "%.2f",screenPower));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobj;
    }

    @Override
    public String toString() {
        // Builds a new JSONObject on every call and returns its compact text, with nothing cached.
        return this.toJSONObject().toString();
    }
}
