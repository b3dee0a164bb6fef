package com.samsung.android.app.mobiledoctor.utils;

import android.util.Log;

/**
 * Decrypts the app defines that the host passes encrypted (GD_APP_DEFINES): the 2FIX global
 * settings and the login due date. The key that encrypts them is not part of this tree, so no
 * defines can be decrypted: every call returns null, which callers treat as "no defines" (2FIX
 * global stays off and the due date never allows a login).
 */
public class AppDefinesManager {
    private static final String TAG = "AppDefinesManager";

    public String decryptAppDefines(String encAppDefines) {
        Log.i(TAG, "decryptAppDefines : no app defines key, ignored.");
        return null;
    }
}
