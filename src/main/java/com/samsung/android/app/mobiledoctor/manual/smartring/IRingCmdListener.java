/*
 * Callback contract through which RingManager delivers status replies and command replies.
 */
package com.samsung.android.app.mobiledoctor.manual.smartring;

public interface IRingCmdListener {
    void onRingStatus(String msg);
    void onRingCmdReceived(RingCmd cmd, String msg);
}
