/*
 * Runs the touch-panel calibration through GdTspCalManager, with this activity as its listener.
 * startPart creates the manager and starts calibration only when isTspCalNeeded(true) says it is
 * needed. Each retry callback starts calibration again, and the completion callback turns the
 * verdict into the result text that is sent.
 */
package com.samsung.android.app.mobiledoctor.manual;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;
import com.samsung.android.app.mobiledoctor.control.GdTspCalManager;

/** Older manual run: touch-panel calibration through GdTspCalManager, whose verdict is reported as it comes. */
public class MobileDoctor_Manual_Tsp_Cal_Test extends ManualCheckActivity implements GdTspCalManager.OnTspCalListener {
    private GdTspCalManager mTspCalManager;

    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.TSP_CAL_TEST;
    }

    @Override
    protected String getResultName() {
        return "TSP_CAL_TEST";
    }

    @Override
    protected boolean startPart() {
        mTspCalManager = new GdTspCalManager(this, this);
        if (mTspCalManager.isTspCalNeeded(true)) {
            mTspCalManager.startTspCal();
        }
        return true;
    }

    @Override
    public void onTspCalResultCompleted(Defines.ResultType result) {
        // PASS and FAIL each map to their own text; any other ResultType, null included, is
        // reported as na.
        if (result == Defines.ResultType.PASS) {
            sendResult("pass");
        } else if (result == Defines.ResultType.FAIL) {
            sendResult("fail");
        } else {
            sendResult("na");
        }
    }

    @Override
    public void onTspCalRetryProgressed(int currRetryCount, int maxRetryCount) {
        mTspCalManager.startTspCal();
    }
}
