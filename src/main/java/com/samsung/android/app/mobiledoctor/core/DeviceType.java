/*
 * Device kinds a diagnostics unit can target; getStringValue returns text equal to each constant's
 * name.
 */
package com.samsung.android.app.mobiledoctor.core;

public enum DeviceType {
    SMARTPHONE("SMARTPHONE"),
    BUDS("BUDS"),
    SMARTRING("SMARTRING");

    private DeviceType(String value) {
        this.mStringValue = value;
    }
    private String mStringValue;
    public String getStringValue(){
        return mStringValue;
    }
}
