/*
 * Does the file-based check for a MobileDoctor_Auto_LegacyModem unit. An excluded diag code, a
 * Wi-Fi-only device, a missing log file or any exception gives NA; otherwise isLegacyProblem
 * decides FAIL or PASS. The matching log string stays the na one unless FAIL or PASS is reached,
 * and it is handed to SendResult at the end.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.common.Defines;

import java.io.FileNotFoundException;

class LegacyModemCheckTask implements Runnable {
	final MobileDoctor_Auto_LegacyModem modem;

	LegacyModemCheckTask(MobileDoctor_Auto_LegacyModem mobiledoctor_auto_legacymodem) {
		modem = mobiledoctor_auto_legacymodem;
	}

	@Override
	public void run() {
		String LOG_SUCCESS = "Legacy||pass";
		 String RESULT_FAIL = "Legacy||fail";
		 String RESULT_NA = "Legacy||na";
		String result = RESULT_NA;
		try {
			// This throw sends an excluded diag code through the outer catch, which records NA and
			// leaves result as the na string.
			if (modem.isExceptedTest(modem.getDiagCode())) {
				throw new FileNotFoundException();
			}

			// startDiagnosis calls run() directly, so this sleep blocks the diagnosis caller for
			// two seconds before any file is checked.
			Thread.sleep(2000);
			modem.existFile = false;
			modem.existFile = modem.checkRFModemFile();

			if (!DeviceInfoManager.mWifiOnly && modem.existFile) {
				try {
					if (modem.isLegacyProblem()) {
						modem.setGdResult(Defines.ResultType.FAIL);
						result = RESULT_FAIL;
					} else {
						modem.setGdResult(Defines.ResultType.PASS);
						result = LOG_SUCCESS;

					}

				} catch (Exception e) {
					Log.i(MobileDoctor_Auto_LegacyModem.TAG, "Exception " + e);
					modem.setGdResult(Defines.ResultType.NA);
				}

			} else {
				modem.setGdResult(Defines.ResultType.NA);

			}

		} catch (Exception e) {
			e.printStackTrace();
			modem.setGdResult(Defines.ResultType.NA);
		}

		modem.SendResult(result);
	}
}
