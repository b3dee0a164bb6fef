/*
 * Checks the embedded SIM without user input, deciding the result and finishing inside onCreate.
 * On API 28 or later it logs two system properties read by shell, then gives NA for an excepted
 * code and NS when the eUICC feature is absent, the manager is disabled or the EID is empty. A
 * non-empty EID gives PASS when it starts with "89" and is 32 characters long, and FAIL otherwise.
 * Older releases and any exception give NS. Every result goes through setGdResult with category BG
 * and name eSimStatus_Result.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BG7", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Communication_Esim extends MobileDoctorBaseActivity {

    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it has handled creation, no layout is set and no check
        // runs.
        if(handleOnCreate()) return;
        setContentView(R.layout.esim_swich_layout);

        try {
            // PIE OS
            if (Build.VERSION.SDK_INT >= 28) {
                // Both property values are only logged and do not affect the result.
                String sim_cmd = "getprop ril.simslottype2";
                String sim_slot_type2 = Utils.shellCommand(sim_cmd);
                Log.i(TAG, "ril.simslottype2 = " + sim_slot_type2);

                String sim_cmd2 = "getprop gsm.sim.state";
                String sim_state = Utils.shellCommand(sim_cmd2);
                Log.i(TAG, "gsm.sim.state = " + sim_state);

                // This check runs after the shell reads, so those reads happen even when the
                // result is NA.
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "Excepted test - NA");
                    finish();
                } else if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC)) {
                    EuiccManager euiccManager = (EuiccManager) getSystemService(Context.EUICC_SERVICE);
                    // check eSIM card is ready.
                    if (!euiccManager.isEnabled()) {
                        Log.i(TAG, "euiccManager is not enabled. - NS");
                        setGdResult(Defines.ResultType.NS);
                        finish();
                    } else {
                        String eid = euiccManager.getEid();
                        Log.i(TAG, "getEid eid: " + eid);

                        if (!TextUtils.isEmpty(eid)) {
                            // Both conditions must hold: a 32-character EID starting "89" passes,
                            // while a 20-character one or a 32-character one starting "12" fails.
                            if (eid.startsWith("89") && eid.length() == 32) {
                                setGdResult(Defines.ResultType.PASS);
                                Log.i(TAG, "PASS");
                                finish();
                            } else {
                                setGdResult(Defines.ResultType.FAIL);
                                Log.i(TAG, "eid length is not 32 or start 89 - FAIL");
                                finish();
                            }
                        } else {
                            Log.i(TAG, "eid is empty - NS");
                            setGdResult(Defines.ResultType.NS);
                            finish();
                        }
                    }
                } else {
                    Log.i(TAG, "Does not have FEATURE_TELEPHONY_EUICC feature - NS");
                    setGdResult(Defines.ResultType.NS);
                    finish();
                }
            } else {
                Log.i(TAG, "Previous P OS - NS");
                setGdResult(Defines.ResultType.NS);
                finish();
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception : " + e.getMessage());
            setGdResult(Defines.ResultType.NS);
            finish();
        }
    }

    @Override
    public void handleGdException(GDBundle paramGDBundle){
        Log.i(TAG, "handleGdException - NA");
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int messageType) {
        setGdResult(result);
    }

    private void setGdResult(Defines.ResultType result) {
        // type
        GdResultTxt resultText = new GdResultTxt("BG", "eSimStatus_Result", Utils.getResultString(result));
        // Unlike a result with extras, this builder adds none; it carries only the result string,
        // diag code and result text.
        GdResultTxtBuilder builder
                = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultText);
        setResult(result, builder);
    }
}
