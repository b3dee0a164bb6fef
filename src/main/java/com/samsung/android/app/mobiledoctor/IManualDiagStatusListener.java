/*
 * Callback for manual diagnostics, called once per finished test with its result type and once
 * when all tests are done.
 */
package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.common.Defines;

public interface IManualDiagStatusListener {
    void OnProgressManualDiagFinished(String diagName, Defines.ResultType resultType);
    void OnAllManualDiagFinished();
}
