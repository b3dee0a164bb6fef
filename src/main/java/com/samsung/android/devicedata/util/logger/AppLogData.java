/*
 * Sends log lines through android.util.Log at five levels, all under one fixed tag with a constant
 * postfix. Each level method first calls makeAdditionalData, which refreshes the shared fields
 * mTagPostfix and mMessagePrefix that the following Log call then reads, so that order must be
 * kept. On builds whose type is not "user", the prefix carries the given tag and the caller's line
 * number.
 */
package com.samsung.android.devicedata.util.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AppLogData implements IAppLogData {
    private static final int STACKTRACE_LEVEL = 5;
    private static final String APP_TAG = "DeviceData";
    private static final String MESSAGE_EXCEPTION = "(EXCEPTION)";
    private static final String USER = "user";

    /**
     * Set once per instance from Build.TYPE; only when true is the message prefix rebuilt, so on
     * user builds it stays empty.
     */
    private boolean mIsDebugBinary = !USER.equals(Build.TYPE);
    private String mMessagePrefix = "";
    private String mTagPostfix;

    public AppLogData(Context context) {}

    @Override
    public int v(String tag, String msg) {
        try {
            makeAdditionalData(tag);
            // The tag argument never becomes the Log tag; it appears only inside the prefix on
            // non-user builds. Returns -1 when anything throws.
            return Log.v(APP_TAG + mTagPostfix, mMessagePrefix + msg);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getMessage());
        }

        return -1;
    }

    @Override
    public int d(String tag, String msg) {
        try {
            makeAdditionalData(tag);
            return Log.d(APP_TAG + mTagPostfix, mMessagePrefix + msg);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getMessage());
        }

        return -1;
    }

    @Override
    public int i(String tag, String msg) {
        try {
            makeAdditionalData(tag);
            return Log.i(APP_TAG + mTagPostfix, mMessagePrefix + msg);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getMessage());
        }

        return -1;
    }

    @Override
    public int w(String tag, String msg) {
        try {
            makeAdditionalData(tag);
            return Log.w(APP_TAG + mTagPostfix, mMessagePrefix + msg);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getMessage());
        }

        return -1;
    }

    @Override
    public int e(String tag, String msg) {
        try {
            makeAdditionalData(tag);
            return Log.e(APP_TAG + mTagPostfix, mMessagePrefix + msg);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getMessage());
        }

        return -1;
    }

    private void makeAdditionalData(String tag) {
        mTagPostfix = "[100005]";

        if (mIsDebugBinary) {
            StringBuilder sb = new StringBuilder();

            // STACKTRACE_LEVEL is a fixed depth into the current stack, so calling a level method
            // through another wrapper changes which frame's line number is read; a stack that is
            // too short ends in the catch.
            try {
            //get correct caller (call stack level)
            StackTraceElement caller = Thread.currentThread().getStackTrace()[STACKTRACE_LEVEL];
            sb.append("[").append(tag);

            int lineNumber = caller.getLineNumber();
            // A negative line number means the frame has no known line, so only the tag is shown,
            // e.g. "[Main] " instead of "[Main:42] ".
            if (lineNumber >= 0) {
                sb.append(':').append(lineNumber);
            }
            sb.append("] ");
            } catch (ArrayIndexOutOfBoundsException | SecurityException e) {
                // The index fails before anything is appended, so the prefix becomes just
                // "(EXCEPTION)", with no tag.
                sb.append(MESSAGE_EXCEPTION);
                e.printStackTrace();
            }

            mMessagePrefix = sb.toString();
        }
    }
}
