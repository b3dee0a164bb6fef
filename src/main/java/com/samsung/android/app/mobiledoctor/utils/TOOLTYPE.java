package com.samsung.android.app.mobiledoctor.utils;

/**
 * The touch tool the hovering test expects: a bare finger or a gloved one.
 */
public class TOOLTYPE {
    public static final int TOOLTYPE_FINGER_TOUCH = 0;
    public static final int TOOLTYPE_GLOVE_TOUCH = 1;
    private static int mToolType = TOOLTYPE_FINGER_TOUCH;

    public static void setToolType(int toolType) {
        mToolType = toolType;
    }
}
