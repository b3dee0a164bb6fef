package com.samsung.android.app.mobiledoctor.manual.hearable;

/**
 * Identity and state of the connected buds, filled by HearableManager and the received messages,
 * read by the popup and the hearable units.
 */
public class BudsDeviceInfo {
    public static String deviceName = "";
    public static String deviceAliasName = "";
    public static String modelNumber = "";
    public static String serialNumberLeft = "";
    public static String serialNumberRight = "";
    public static String skuLeft = "";
    public static String skuRight = "";
    public static String swVersionLeft = "";
    public static String swVersionRight = "";
    public static int batteryLeft;
    public static int batteryRight;
    public static int batteryCase;
    public static boolean coupled;
    public static int equalizerType;
    public static boolean touchpadConfig;
    public static int touchpadOptionLeft;
    public static int touchpadOptionRight;
}
