/*
 * Holds the database file path checked before each battery query.
 */
package com.samsung.android.sdhms;

/**
 * Shared constants.
 */
public class Util {
    public static final String DATABASE_PATH = "/data/log/sec_batterystats_history";
}
