package com.sec.android.app.sysscope.service;

/**
 * A result code of a system scan, as SysScopeResultInfo carries it: its number on the wire and a
 * description that the scanner may attach.
 */
public enum ResultCode {
    OK(0);

    private final int mValue;
    private String mDescription = "";

    ResultCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** The code whose number is value; an unknown number throws IllegalArgumentException. */
    public static ResultCode fromInt(int value) {
        for (ResultCode code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown result code " + value);
    }
}
