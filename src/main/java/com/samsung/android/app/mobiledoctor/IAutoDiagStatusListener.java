package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.common.Defines;

/**
 * Receives one callback per finished auto diagnostic with its result, and one when all are done.
 */
public interface IAutoDiagStatusListener {
    void OnProgressAutoDiagFinished(String diagCode, Defines.ResultType resultType);
    void OnAllAutoDiagFinished();
}
