package com.samsung.android.app.mobiledoctor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.samsung.android.app.mobiledoctor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Aloha";
    public static final int VERSION_CODE = 20250331;
    public static final String VERSION_NAME = "3.0.370";
    public static final String GD_DESCRIPTION = "gd Aloha project";
    public static final boolean IS_ALOHA = true;
    public static final boolean IS_APK_INSTALL_FROM_PC_ALLOWED = true;
    public static final boolean IS_NOPC = false;
    public static final long GD_BUILD_TIME = 1743396454204L;
}
