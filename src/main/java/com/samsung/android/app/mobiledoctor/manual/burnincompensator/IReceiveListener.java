/*
 * Callback that receives a text code to act on.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

public interface IReceiveListener {
    void startAction(String code);
}
