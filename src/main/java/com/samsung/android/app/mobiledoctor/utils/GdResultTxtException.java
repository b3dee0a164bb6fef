/*
 * Unchecked exception carrying only a message string; callers need not declare it.
 */
package com.samsung.android.app.mobiledoctor.utils;

public class GdResultTxtException  extends RuntimeException {

    public GdResultTxtException(String err) {
        super(err);
    }

}
