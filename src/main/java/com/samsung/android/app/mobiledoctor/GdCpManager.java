/*
 * Collects radio signal readings from the modem's service-mode debug screen through a bound phone
 * service and reduces them to one averaged reading. connectToRilService binds the service; on
 * connection a once-per-second check starts and StartServiceMode sends an enter request. Each
 * reply reaches _phoneServiceHandler as message 1008, whose bytes are split into text lines in
 * mStrings, parsed into a key/value map by one of two parsers, and turned into an RFInfoModel by
 * getModel. After four models or four tries, the models on the EARFCN_DL with the worst antenna
 * RSRP difference are averaged into mSignalstrength and mStringBuild, and EndServiceMode sends the
 * end request and sets EndService. The checking handler waits for that flag, or for 30 checks,
 * before sending a log-dump request and binding GdCpDebugScreen; both handlers run on the main
 * looper.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.GdCpDebugScreen;
import com.samsung.android.app.mobiledoctor.utils.OemCommands;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import com.samsung.android.compat.SemCompat;

public class GdCpManager {
	private final String TAG = "GdCpManager";

	/**
	 * Context kept from construction; isTestSimCard and the checking handler use it, while
	 * connectToRilService and unbindSecPhoneService take their own Context parameter that hides
	 * this field.
	 */
	private final Context mContext;
	/**
	 * mStrings holds the decoded lines of the latest response. It is cleared before each response
	 * is decoded, and the parsers read all 50 rows.
	 */
	private final int MAX_LINE = 50;
	private final String [] mStrings = new String[MAX_LINE];

	/**
	 * Layout codes chosen per reply and passed to analysisString: 1 parses lines with the
	 * two-space column rule, 2 parses header rows paired with value rows, and 3 parses lines with
	 * any whitespace as separator.
	 */
	private final int DEBUG_SCREEN_TYPE_1 = 1;
	private final int DEBUG_SCREEN_TYPE_2 = 2;
	private final int DEBUG_SCREEN_TYPE_3 = 3;

	/**
	 * Mode type of the last enter request with a non-zero type, so EndServiceMode sends the
	 * matching end type.
	 */
	private char currentModeTypeForEnd;
	/**
	 * Service-mode command of the last SendData call. Message 1001 repeats it with mode type 0 and
	 * card ID 1, and mode type 0 leaves currentModeTypeForEnd unchanged.
	 */
	private char currentSVMode;
	/**
	 * The only message code mCheckingCPLogHandler handles.
	 */
	private final int ANT_INFO_FINISH = 1;
	/**
	 * Static, so it is shared by all instances and rewritten by each constructor call.
	 */
	public static boolean mIsTestSimCard;
	/**
	 * Read once per instance, trimmed and upper-cased, with "NONE" when the property is missing;
	 * it is the text of the line the fixed-width path appends while check_Config is set.
	 */
	private final String chipSet = SystemProperties.get("ro.chipname", "NONE").trim().toUpperCase();
	public GdCpDebugScreen mGdCpDebugScreen;

	/**
	 * Models of the current run whose EARFCN_DL is non-zero. It is created lazily, cleared by
	 * StartServiceMode, and also cleared when a reply arrives with no data.
	 */
	private ArrayList<RFInfoModel> _rfInfoList = null;
	private int mRFRequestModule = 1;
	/**
	 * Count of 1008 replies in the current run; reaching 4 makes analysisString summarise, and
	 * StartServiceMode resets it.
	 */
	private int _rfTryCount = 0;
	/**
	 * Count of replies that carried an error, no data or too few bytes; more than 3 triggers an
	 * extra analysis pass in the 1008 handler.
	 */
	private int _rfInvalidValueCount = 0;
	/**
	 * When check_Config is set, the fixed-width path writes a "Chipset : " line after the last
	 * non-blank line; a line that already contains "Chipset" clears it. check_evdo_rf and
	 * check_lte_eng are only cleared once a non-blank line is found.
	 */
	private boolean check_evdo_rf = false;
	private boolean check_Config = false;
	private boolean check_lte_eng = false;
	/**
	 * One-second re-checks done by mCheckingCPLogHandler; reset when it gives up waiting at 30 or
	 * when the service disconnects.
	 */
	private int mTrialCount = 0;
	/**
	 * Created lazily by StartServiceMode or CPLogMessage. SendData uses it without a null check,
	 * so it relies on one of these having run.
	 */
	private OemCommands mOem;
	/**
	 * These track the EARFCN_DL with the largest absolute antenna RSRP difference seen.
	 * StartServiceMode resets them for each run.
	 */
	private String mWorstEARFCN_DL = "";
	private int mWorstDiffValue = 0;
	/**
	 * Public result of the last completed run; EndService is the flag mCheckingCPLogHandler polls.
	 */
	public InfoSignalStrength mSignalstrength = new InfoSignalStrength();

	/**
	 * Receives the phone service's replies, since every request sets its replyTo to this handler,
	 * and the 1001 retry timer. Message 1008 carries a service-mode screen under "response" and a
	 * status under "error"; 1009 answers the end request, 1100 answers the log-dump request, and
	 * 1001 resends the last command.
	 */
	public Handler _phoneServiceHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1008:
						Log.i(TAG, "OemCommands.RF_QUERT_SERVM_DONE & trycount = " + _rfTryCount);
						boolean notEnoughSize = false;
						RawData rawData = new RawData();
						_rfTryCount++;
						// Once more than 30 replies or more than 3 invalid ones have arrived, the
						// lines left from the previous screen are analysed again with an empty
						// RawData before this reply is handled. The reply itself still goes on to
						// be parsed below.
						if (_rfTryCount > 30 || _rfInvalidValueCount > 3) {
							analysisString(DEBUG_SCREEN_TYPE_1, rawData);
						}

						int err = msg.getData().getInt("error");
						// A non-zero status counts as invalid and schedules a resend in 1.5
						// seconds instead of parsing.
						if(err != 0) {
							Log.i(TAG, String.format("Exception Occur : %d", err));
							_rfInvalidValueCount++;
							_phoneServiceHandler.sendEmptyMessageDelayed(1001, 1500);
							break;
						}

						rawData.buf = msg.getData().getByteArray("response");
						// An empty reply also drops the models collected so far, so the run
						// restarts its averaging from scratch.
						if (rawData.buf == null || rawData.buf.length == 0) {
							Log.i(TAG, "response data is null or empty");
							if (_rfInfoList != null) {
								_rfInfoList.clear();
							}
							_rfInvalidValueCount++;
							_phoneServiceHandler.sendEmptyMessageDelayed(1001, 1500);
							break;
						}

						int mCurrDebugScreenType = DEBUG_SCREEN_TYPE_1;
						// Cleared so rows from an earlier, longer screen cannot be read as part of
						// this one.
						Arrays.fill(mStrings, null);

						int i;

						// Scans byte pairs up to the second-to-last byte so buf[i+1] stays in
						// range, building a hex dump for getModel's error log. The first 0x01 0x00
						// pair sets startIndex just past it, and after that the first 0x02 0x00
						// pair sets endIndex and stops the scan. Example: for bytes 01 00 'a' 'b'
						// 'c' 'd' 02 00, startIndex is 2 and endIndex is 6. A startIndex of 0
						// means no start pair was found, and a found one is always at least 2.
						for (i = 0; i < rawData.buf.length-2; i++) {
							int loop14Value = rawData.buf[i];
							int loop14ValueNext = rawData.buf[i+1];
							rawData.sb.append(String.format("%02x", rawData.buf[i]));
							rawData.sb.append(" ");
							if (rawData.startIndex == 0) {
								if (loop14Value == (byte) 0x01 && loop14ValueNext == 0) {
									rawData.startIndex = i + 2;
								}
							}

							if (rawData.startIndex != 0) {
								if (loop14Value == (byte) 0x02 && loop14ValueNext == 0) {
									rawData.endIndex = i;
								}
							}

							if (rawData.endIndex != 0) {
								break;
							}
						}

						int index14;
						// The distance between the two markers is taken as the width of one line,
						// excluding its 2-byte prefix. When startIndex lies more than one line
						// into the buffer, the first pair was found on a later record, so the
						// start steps back one record of length + 2 bytes. Example: width 4 and
						// startIndex 8 give 8 - 4 = 4 > 1, so startIndex becomes 2.
						rawData.length = rawData.endIndex - rawData.startIndex;
						if (rawData.startIndex - rawData.length > 1) {
							rawData.startIndex -= (rawData.length + 2);
						}

						int cntLines = 0;
						if (rawData.length > 0) {
							// Lines are records of prefix plus width, counted from the first
							// record's prefix to the end of the buffer. Example: a 60-byte buffer
							// with startIndex 2 and width 28 gives (60 - 0) / 30 = 2 lines, and at
							// most 50 lines are kept.
							int numberOfLines = (rawData.buf.length - (rawData.startIndex - 2)) / (rawData.length + 2);

							if (numberOfLines > MAX_LINE) {
								numberOfLines = MAX_LINE;
							}

							index14 = rawData.startIndex - 2;
							for (int m = 0; m < numberOfLines; m++) {

								// Each record skips its 2-byte prefix, copies width - 1 bytes, and
								// then moves past the rest of the record. Arrays.copyOfRange pads
								// with zero bytes for any part past the buffer end.
								index14 += 2;
								byte[] bb = Arrays.copyOfRange(rawData.buf, index14, index14 + rawData.length-1);

								String temp = new String(bb, StandardCharsets.UTF_8);
								temp = temp.trim();
								temp = temp.replace("\r\n", "");


								// Lines of three characters or fewer are dropped, and kept lines
								// are packed from row 0 so mStrings has no gaps. "Not " becomes
								// "Not_" so a value such as "Not Found" stays one
								// whitespace-separated token. A dashed rule marks the header/value
								// row layout.
								if (!temp.isEmpty() && temp.length() > 3) {
									if (temp.contains("Not ")) {
										temp = temp.replace("Not ", "Not_");
									}
									mStrings[cntLines] = temp;
									if (temp.contains("--------------")) {
										mCurrDebugScreenType = DEBUG_SCREEN_TYPE_2;
									}
									cntLines += 1;
								}

								index14 += rawData.length;
							}
						} else {
							// Fixed-width lines of 34 bytes, text starting at byte 2
							int numberOfLines = rawData.buf.length / 34 + 1;

							// Caps the count at 49 so mStrings[numberOfLines + 1] in the chipset
							// step below stays inside the 50-slot array.
							if (numberOfLines > mStrings.length) {
								Log.i(TAG, "Too many lines." + numberOfLines);
								numberOfLines = mStrings.length - 1;
							}

							for (int m = 0; m < numberOfLines; m++) {

								String temp = "";
								// Each line ends at a zero byte or after 32 bytes. Example: a
								// 100-byte buffer gives 100 / 34 + 1 = 3 lines, and the third
								// reads from offset 70; if no zero byte appears before offset 100,
								// the reply is marked short.
								for (int k = 2; k < 34; k++) {
									int offset = m * 34 + k;
									if (offset >= rawData.buf.length ) {
										notEnoughSize = true;
										break;
									}
									if (rawData.buf[offset] == 0) {
										break;
									} else {
										temp += (char) rawData.buf[offset];
									}
								}

								mStrings[m] = temp;

								// A screen that already names the chipset needs no appended line.
								if(mStrings[m] != null && mStrings[m].contains("Chipset")) {
									check_Config = false;
								}
							}

							// A short reply is dropped as invalid and retried, so nothing from it
							// reaches analysisString.
							if (notEnoughSize) {
								_rfInvalidValueCount++;
								_phoneServiceHandler.sendEmptyMessageDelayed(1001, 1500);
								break;
							}

							if(check_Config){
								// Walks back from the last line read, past blank rows, and writes
								// the chipset line just after the last non-blank one.
								while (numberOfLines != 0) {
									if(mStrings[numberOfLines] != null) {
										if("".equalsIgnoreCase(mStrings[numberOfLines].trim())) {
											numberOfLines--;
											continue;
										} else {
											mStrings[numberOfLines+1] = "Chipset : " + chipSet;
											check_Config = false;
											break;
										}
									}
								}
							}

							if(check_evdo_rf || check_lte_eng){
								while (numberOfLines != 0) {
									if(mStrings[numberOfLines] != null) {
										if("".equalsIgnoreCase(mStrings[numberOfLines].trim())) {
											numberOfLines--;
											continue;
										} else {
											check_evdo_rf = false;
											check_lte_eng = false;
											break;
										}
									}
								}
							}
						}

						// Type 2 is only chosen after a line was stored, so mStrings[0] is
						// non-null here. A header/value screen whose first line has a colon is
						// parsed as colon-separated lines instead.
						if (mCurrDebugScreenType == DEBUG_SCREEN_TYPE_2 && mStrings[0].contains(":")) {
							mCurrDebugScreenType = DEBUG_SCREEN_TYPE_3;
						}
						analysisString(mCurrDebugScreenType, rawData);

						break;

					case 1009:
						Log.i(TAG, "Service mode End");
						break;

					// Reply to the log-dump request sent by CPLogMessage; only the status is
					// logged.
					case 1100:
						int resultValue = msg.getData().getInt("error");
						Log.i(TAG,  msg.getData().toString());
						if(resultValue == 0 ) {
							Log.i(TAG,  "QUERY_MODEMLOG_START");
						} else {
							Log.i(TAG,  "QUERY_MODEMLOG_ERROR - FAIL / code ="+resultValue );
						}
						break;
						
					// Fired 1.5 seconds after an invalid reply or an unfinished run, and cancelled
					// by EndServiceMode and by disconnection.
					case 1001:
						SendData(currentSVMode, (char) 0, (char) 0, (char) 1);
						break;

					default:
						Log.i(TAG, "default : " + msg.what);
						break;

				}
			}
		};

	/**
	 * Decode state of one 1008 reply. getModel uses it to log the reply's hex dump once, on the
	 * first parse failure.
	 */
	private static class RawData {
		private byte[] buf = null;
		private int length = 0;
		private int endIndex = 0;
		private int startIndex = 0;
		private final StringBuilder sb = new StringBuilder();
		private boolean isDisplayLog = true;
	}

	/**
	 * Averaged reading exposed to callers, filled at the end of each run; EndService turns true
	 * once the end request has been sent.
	 */
	public static class InfoSignalStrength {
		public int AvgRSRP;
		public int AvgRSRQ;
		public String PLMN;
		public int EARFCN_DL;
		public int Band;
		public int AvgEcIo;
		public int AvgRSCP;
		public int AntRSRPDiff;
		public boolean EndService;
		public String RestrictDCNR;

		public InfoSignalStrength() {
			PLMN = "";
			RestrictDCNR = "NA";
		}
	}

	/**
	 * One parsed screen. The same type also serves as the running sum of several screens and as
	 * their average.
	 */
	public class RFInfoModel {
		public int EARFCN_DL;
		public int EARFCN_UL;
		public int Band;
		public int BW;
		public int PCI;
		public String PLMN;
		public String CellID;
		public String RestrictDCNR;
		public int RSRP;
		public int RSRQ;
		public int	RSCP;
		public int RSSI;
		public int AvgRSRP;
		public int AvgRSRQ;
		public int AvgRSCP;
		public int AvgEcIo;
		public int ANT;
		public int AntRSRPDiff;
		public int AvgAntRSRPDiff;
		public int AntRSCPDiff;
		public int AvgAntRSCPDiff;
		private int nValidCountAntDiff = 0;

		public RFInfoModel() {
			PLMN = "";
			CellID = "";
			RestrictDCNR = "NA";
		}

		/**
		 * Used when no model had a non-zero antenna difference. It is added into a fresh sum and
		 * averaged with size 1, so the result equals the given model. PLMN and CellID always end
		 * up equal to the model's. AntRSRPDiff is added without being counted, so getAverage keeps
		 * it as it is.
		 */
		public void setLastModel(RFInfoModel model) {
			EARFCN_DL = model.EARFCN_DL;
			EARFCN_UL = model.EARFCN_UL;
			Band = model.Band;
			BW = model.BW;
			PCI = model.PCI;
			if(TextUtils.isEmpty(PLMN) || !PLMN.equals(model.PLMN))
				PLMN = model.PLMN;
			if(TextUtils.isEmpty(CellID) || !CellID.equals(model.CellID))
				CellID = model.CellID;
			RestrictDCNR = model.RestrictDCNR;
			RSRP += model.RSRP;
			RSRQ += model.RSRQ;
			RSCP += model.RSCP;
			RSSI += model.RSSI;
			AvgRSRP += model.AvgRSRP;
			AvgRSRQ += model.AvgRSRQ;
			AvgRSCP += model.AvgRSCP;
			AvgEcIo += model.AvgEcIo;
			ANT += model.ANT;
			AntRSRPDiff += model.AntRSRPDiff;
			AvgAntRSRPDiff += model.AvgAntRSRPDiff;
			AntRSCPDiff += model.AntRSCPDiff;
			AvgAntRSCPDiff += model.AvgAntRSCPDiff;
		}

		/**
		 * Identifiers take the last added model's values, and measurements are summed. AntRSRPDiff
		 * is summed and counted only when non-zero, so zero readings do not pull its average
		 * toward zero.
		 */
		public void addTo(RFInfoModel model) {
			EARFCN_DL = model.EARFCN_DL;
			EARFCN_UL = model.EARFCN_UL;
			Band = model.Band;
			BW = model.BW;
			PCI = model.PCI;
			if(TextUtils.isEmpty(PLMN) || !PLMN.equals(model.PLMN))
				PLMN = model.PLMN;
			if(TextUtils.isEmpty(CellID) || !CellID.equals(model.CellID))
				CellID = model.CellID;
			RestrictDCNR = model.RestrictDCNR;
			RSRP += model.RSRP;
			RSRQ += model.RSRQ;
			RSCP += model.RSCP;
			RSSI += model.RSSI;
			AvgRSRP += model.AvgRSRP;
			AvgRSRQ += model.AvgRSRQ;
			AvgRSCP += model.AvgRSCP;
			AvgEcIo += model.AvgEcIo;
			ANT += model.ANT;

			if (model.AntRSRPDiff != 0) {
				AntRSRPDiff += model.AntRSRPDiff;
				nValidCountAntDiff++;
			}
			AvgAntRSRPDiff += model.AvgAntRSRPDiff;
			AntRSCPDiff += model.AntRSCPDiff;
			AvgAntRSCPDiff += model.AvgAntRSCPDiff;
		}

		/**
		 * Divides each sum as a double and truncates toward zero. Example: an RSRP sum of -301
		 * over 3 gives -100. Size 0 throws nothing: sums of 0 become 0 and other sums saturate to
		 * the int limits. AntRSRPDiff uses its own count instead, so diffs 0, -6 and -8 give -14 /
		 * 2 = -7.
		 */
		public RFInfoModel getAverage(int size) {
			RFInfoModel result = new RFInfoModel();
			try {
				result.EARFCN_DL = EARFCN_DL;
				result.EARFCN_UL = EARFCN_UL;
				result.Band = Band;
				result.BW = BW;
				result.PCI = PCI;
				result.PLMN = PLMN;
				result.CellID = CellID;
				result.RestrictDCNR = RestrictDCNR;

				result.RSRP = (int)(RSRP / (double)size);
				result.RSRQ = (int)(RSRQ / (double)size);
				result.RSCP = (int)(RSCP / (double)size);
				result.RSSI = (int)(RSSI / (double)size);
				result.AvgRSRP = (int)(AvgRSRP / (double)size);
				result.AvgRSRQ = (int)(AvgRSRQ / (double)size);
				result.AvgRSCP = (int)(AvgRSCP / (double)size);
				result.AvgEcIo = (int)(AvgEcIo / (double)size);
				result.ANT = (int)(ANT / (double)size);
				result.AvgAntRSRPDiff = (int)(AvgAntRSRPDiff / (double)size);
				result.AntRSCPDiff = (int)(AntRSCPDiff / (double)size);
				result.AvgAntRSCPDiff = (int)(AvgAntRSCPDiff / (double)size);

				Log.i(TAG, "getAverage() - ValidCountAntDiff : " + nValidCountAntDiff);

				if (nValidCountAntDiff > 0) {
					result.AntRSRPDiff = (int) (AntRSRPDiff / (double) (nValidCountAntDiff));
				} else {
					result.AntRSRPDiff = AntRSRPDiff;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Serialises every field except Band and the private counter; a JSONException is only
		 * logged, and the JSON built so far is returned.
		 */
		public String toJsonString() {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("EARFCN_DL", EARFCN_DL);
				jsonObject.put("EARFCN_UL", EARFCN_UL);
				jsonObject.put("BW", BW);
				jsonObject.put("PCI", PCI);
				jsonObject.put("RSRP", RSRP);
				jsonObject.put("RSRQ", RSRQ);
				jsonObject.put("RSCP", RSCP);
				jsonObject.put("RSSI", RSSI);
				jsonObject.put("AvgRSRP", AvgRSRP);
				jsonObject.put("AvgRSRQ", AvgRSRQ);
				jsonObject.put("AvgRSCP", AvgRSCP);
				jsonObject.put("AvgEcIo", AvgEcIo);
				jsonObject.put("ANT", ANT);
				jsonObject.put("AntRSRPDiff", AntRSRPDiff);
				jsonObject.put("AvgAntRSRPDiff", AvgAntRSRPDiff);
				jsonObject.put("AntRSCPDiff", AntRSCPDiff);
				jsonObject.put("AvgAntRSCPDiff", AvgAntRSCPDiff);
				jsonObject.put("PLMN", PLMN);
				jsonObject.put("CellID", CellID);
				jsonObject.put("RestrictDCNR", RestrictDCNR);
			} catch (JSONException e) {
				Log.i("GdCpManager", e.toString());
			}

			return jsonObject.toString();
		}
	}

	/**
	 * Reads the SIM state at once, so mIsTestSimCard is current for this instance before any
	 * binding happens.
	 */
	public GdCpManager(Context context) {
		mContext = context;
		isTestSimCard();
		mGdCpDebugScreen = new GdCpDebugScreen();
	}

	/**
	 * Only on Korea-targeted builds, a SIM operator code of "00101" or a network operator name of
	 * "TEST SIM" marks a test SIM; every other build sets the flag to false.
	 */
	public void isTestSimCard() {
		if (GdGlobal.IS_TARGET_KOREA) {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String mcc_mnc = tm.getSimOperator();
			Log.i(TAG, "MCCMNC = " + mcc_mnc);

			String operatorName = tm.getNetworkOperatorName();
			Log.i(TAG, "operatorName : " + operatorName);
			mIsTestSimCard = mcc_mnc.contentEquals("00101") || (operatorName.contentEquals("TEST SIM"));
		} else {
			mIsTestSimCard = false;
		}
	}

	/**
	 * Broadcasts the action to the owner user, including background receivers. If that throws any
	 * Exception or Error, it sends the same action instead as an explicit broadcast to one fixed
	 * receiver component, as the current user.
	 */
	public void get5GLog(Context context){
		try{
			final Intent intent_diagTool = new Intent("com.samsung.android.mobiledoctor.DIAGTOOLEX");
			intent_diagTool.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
			context.sendBroadcastAsUser(intent_diagTool, UserHandle.getUserHandleForUid(UserHandle.USER_OWNER));
		} catch (Exception | Error e) {
			e.printStackTrace();
			final Intent intent_diagTool = new Intent("com.samsung.android.mobiledoctor.DIAGTOOLEX");
			intent_diagTool.setComponent(new ComponentName("com.sec.app.RilErrorNotifier","com.sec.app.RilErrorNotifier.PhoneErrorReceiver"));
			context.sendBroadcast(intent_diagTool);
		}
	}

	/**
	 * On Android R and later, a UserHandle for user 0 is obtained by reflection and the service is
	 * bound as that user through the compat helper; if reflection fails, a null handle is passed.
	 * Older releases bind directly, and any Exception or Error falls back to a plain bindService.
	 * Success shows up later in onServiceConnected.
	 */
	public void connectToRilService(Context mContext){
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				UserHandle cpUserHandle = null;
				try {
					Class c_UserHandle = Class.forName("android.os.UserHandle");
					Method m_semOf = c_UserHandle.getMethod("semOf", Integer.TYPE);
					cpUserHandle  = (UserHandle) m_semOf.invoke(null, 0);
				} catch(Exception e){
					e.printStackTrace();
				}

				Intent phone = new Intent();
				phone.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
				SemCompat.semBindServiceAsUser(mContext, phone, mSecPhoneServiceConnection, mContext.BIND_AUTO_CREATE, cpUserHandle);
				Log.i(TAG, "connect To Ril service binding");
			} else {
				Log.i(TAG, "connect To Ril service");
				Intent phone = new Intent();
				phone.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
				mContext.bindService(phone, mSecPhoneServiceConnection, mContext.BIND_AUTO_CREATE);
			}
		} catch(Exception | Error e){
			Log.i(TAG,"Exception or Error connect To Ril service : "+e.getMessage());
			Intent phone = new Intent();
			phone.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
			mContext.bindService(phone, mSecPhoneServiceConnection, mContext.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Null until the service connects and after it disconnects or is unbound; while it is null,
	 * requests are logged and dropped.
	 */
	private Messenger mServiceMessenger;
	/**
	 * Set as replyTo on every request, so all replies land in _phoneServiceHandler.
	 */
	private final Messenger mSvcModeMessenger = new Messenger(_phoneServiceHandler);

	private ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {
		// Connecting starts both loops at once: the one-second EndService check and a run with
		// enter mode 1 and request module 15.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG,"phone service connected");
			mServiceMessenger = new Messenger(service);
			mCheckingCPLogHandler.sendEmptyMessage(ANT_INFO_FINISH);
			StartServiceMode((char) 1, 15);
		}

		// Drops the messenger and pending checks, retries and replies, so no request is attempted
		// on a dead binder.
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i(TAG,"phone service disconnected");
			mServiceMessenger = null;
			mTrialCount = 0;
			mCheckingCPLogHandler.removeMessages(ANT_INFO_FINISH);
			mCheckingCPLogHandler.removeCallbacks(null);
			_phoneServiceHandler.removeMessages(1100);
			_phoneServiceHandler.removeMessages(1008);
			_phoneServiceHandler.removeMessages(1001);
			_phoneServiceHandler.removeCallbacks(null);
		}
	};
	
	/**
	 * The connection is set to null after unbinding, so later calls do nothing.
	 */
	public void unbindSecPhoneService(Context mContext) {
		if (mSecPhoneServiceConnection != null) {
			try { 
				mContext.unbindService(mSecPhoneServiceConnection);
			} catch (Exception e) {
				Log.i(TAG, "unbindSecPhoneService() ] unbindService exception : " + e.getMessage());
			}
			mSecPhoneServiceConnection = null;
			mServiceMessenger = null;
		}
	}

	/**
	 * Polls every second after connection. When the run has ended, or after 30 re-checks if it
	 * never does, it sends the log-dump request, resets the counter and binds the debug screen.
	 * Example: a run that never ends is abandoned after the first check plus 30 re-checks, roughly
	 * 30 seconds.
	 */
	private final Handler mCheckingCPLogHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ANT_INFO_FINISH:
					Log.i(TAG,"mCheckingCPLogHandler() - ANT_INFO_FINISH, EndService : "+mSignalstrength.EndService);
					if(mSignalstrength.EndService || mTrialCount >= 30){
						Log.i(TAG,"CPLogMessage");
						CPLogMessage();
						mTrialCount = 0;

						mGdCpDebugScreen.connectToRilService(mContext);
						Log.i(TAG,"Connect new Debug screen");
					}else{
						mCheckingCPLogHandler.sendEmptyMessageDelayed(ANT_INFO_FINISH,1000);
						mTrialCount++;
					}
					break;

			}
		}
	};


	/**
	 * Sends the command built by OemCommands, with its reply routed to _phoneServiceHandler as
	 * message 1100; exceptions are only printed.
	 */
	private void CPLogMessage(){
		Log.i(TAG,"CPLogMessage Create!!!!!");
		try {
			if (mOem == null) {
				mOem = new OemCommands();
			}
			Log.i(TAG,"CPLogMessage invokeOemRilRequestRaw!!!!!");
			invokeOemRilRequestRaw(mOem.setSysDumpFuncTag(), _phoneServiceHandler.obtainMessage(1100));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	/**
	 * Places the command under "request" in the message's data bundle, which getData creates if
	 * absent, and sets replyTo so the answer comes back to _phoneServiceHandler. A RemoteException
	 * is only printed, and no retry is scheduled for it.
	 */
	private void invokeOemRilRequestRaw(byte[] commandByte, Message h) {

		Bundle bundle = h.getData();
		bundle.putByteArray("request", commandByte);
		h.setData(bundle);
		h.replyTo = mSvcModeMessenger;

		try {
			if (mServiceMessenger != null) {
				mServiceMessenger.send(h);
			} else {
				Log.i(TAG, "Service Messenger is null");
			}
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}

	/**
	 * Mode 1 builds an enter request and mode 2 builds an end request. Any other mode builds
	 * nothing, but it still becomes currentSVMode. End requests are answered as 1009 and all
	 * others as 1008.
	 */
	private void SendData(char nsvmode, char modetypeForend, char key, char nCardID) {
		byte[] commandByte = null;
		switch (nsvmode) {
		case 1:
			commandByte = mOem.getServMEnterData(nsvmode, modetypeForend, key, nCardID);
			if (modetypeForend != 0) currentModeTypeForEnd = modetypeForend;
			break;
		case 2:
			commandByte = mOem.setEndModeData(nsvmode,modetypeForend);
			break;
		default:
			Log.i(TAG, "Switch bypass - default" + nsvmode);
			break;
		}
		currentSVMode = nsvmode;
		if (commandByte == null) {
			Log.i(TAG, "err - data is null");
		} else {
			if(nsvmode==2) {
				invokeOemRilRequestRaw(commandByte, _phoneServiceHandler.obtainMessage(1009));
			}else{
				invokeOemRilRequestRaw(commandByte, _phoneServiceHandler.obtainMessage(1008));
			}
		}
	}

	/**
	 * Fills applyModel from every non-blank row of mStrings. Lines with no colon are split into
	 * key/value pairs on two or more spaces when spaceWidthSpecific is true, or on any whitespace
	 * otherwise; an odd token count drops the line. Example: "RSRP  -95  RSRQ  -11" gives RSRP=-95
	 * and RSRQ=-11. Exceptions are caught once for the whole loop, so a failure keeps the pairs
	 * collected before it.
	 */
	private void parsingDebugScreenType1_3(Map<String, String> applyModel, boolean spaceWidthSpecific) {

		try {
			int matchCount = 0;
			Matcher m;

			for (String current : mStrings) {
				if (current == null || current.trim().isEmpty()) {
					continue;
				}

				// Joining ": " into ":" keeps a key and its value in one token for the splits
				// below.
				current = current.replace(": ", ":");
				if (!spaceWidthSpecific) {
					// Without the column rule, "NR-" and every "NR" not preceded by "RestrictDC"
					// are removed, so NR-labelled keys match the same names as LTE ones.
					current = current.replace("NR-", "");
					current = current.replaceAll("(?<!RestrictDC)NR", "");
				}
				if (current.startsWith("Nbr") || current.startsWith("(")) {
					continue;
				}

				Pattern pattern = Pattern.compile(":");
				matchCount = 0;
				m = pattern.matcher(current);

				while (m.find()) {
					matchCount++;
				}

				if (matchCount == 0) {
					String blank = "\\s\\s+";
					if (!spaceWidthSpecific) {
						blank = "\\s+";
					}

					String[] currArray = current.split(blank);
					if (currArray.length%2 != 0) {
						continue;
					}
					for (int i=0; i < currArray.length; i=i+2) {
						applyModel.put(currArray[i].trim(), currArray[i+1].trim());
					}
				} else if (matchCount < 2) {
					String[] currArray = current.split(":", 0);
					if (currArray.length == 2) {
						applyModel.put(currArray[0].trim(), currArray[1].trim());
					}

				} else if (current.startsWith("Ant ") && current.contains("Diff")) {
					String[] currArray = current.split("[()]");
					for (String ss : currArray) {
						String[] sssArray = ss.split(":", 0);
						if (sssArray.length == 2) {
							applyModel.put(sssArray[0].trim(), sssArray[1].trim());
						}
					}
				} else if (spaceWidthSpecific && current.startsWith("PLMN")) {
					// Spaces are removed and only the first 10 characters are kept, which cuts off
					// whatever follows the PLMN. Example: "PLMN:12345 Band:3" becomes
					// "PLMN:12345".
					current = current.replace(" ", "");
					if (current.length() > 10) {
						current = current.substring(0, 10);
					}
					String[] currArray = current.split(":", 0);
					if (currArray.length == 2) {
						applyModel.put(currArray[0].trim(), currArray[1].trim());
					}
				} else {
					String blank = "\\s+";

					// Each comma- or whitespace-separated token with exactly one colon becomes a
					// pair. An existing key is only replaced when its stored value is "0".
					String[] currArray = current.split(",|" + blank);
					for (String ss : currArray) {
						String[] sssArray = ss.split(":", 0);
						if (sssArray.length == 2) {
							if (!applyModel.containsKey(sssArray[0].trim())) {
								applyModel.put(sssArray[0].trim(), sssArray[1].trim());
							} else if ("0".equalsIgnoreCase(applyModel.get(sssArray[0].trim()))) {
								Log.i("put != 0", sssArray[0]+" added "+sssArray[1]);
								applyModel.put(sssArray[0].trim(), sssArray[1].trim());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads mStrings as pairs of rows, 0 and 1, 2 and 3 and so on, where the first row holds keys
	 * and the second holds the matching values; rows with a dashed rule are skipped. Example: keys
	 * "Band BW" and values "3 20MHz" give Band=3 and BW=20MHz. Only the first value for a key is
	 * kept, except for RestrictDCNR. Exceptions end the loop and keep what was gathered.
	 */
	private void parsingDebugScreenType2(Map<String, String> applyModel) {
		try {
			for (int i = 0; i < mStrings.length-1; i += 2) {
				String keys = mStrings[i];
				String values = mStrings[i+1];

				if (keys == null || values == null || keys.contains("--------------")) {
					continue;
				}

				String blank = "/|\\s+|\\t";
				String[] keysArray = keys.split(blank);
				String[] valuesArray = values.split(blank);

				if ((keysArray.length > 0) && (keysArray.length == valuesArray.length) && !values.contains("RestrictDCNR")) {
					for (int n = 0; n < keysArray.length; n++) {
						if ( ! applyModel.containsKey(keysArray[n].trim())) {
							applyModel.put(keysArray[n].trim(), valuesArray[n].trim());
						}
					}
				} else if (keysArray.length > 0 && keys.contains("EARFCN")) {
					blank = "\\s+|\\t";
					keysArray = keys.split(blank);
					valuesArray = values.split(blank);

					if (keysArray.length == valuesArray.length) {
						for (int n = 0; n < keysArray.length; n++) {
							if (keysArray[n].contains("/") && valuesArray[n].contains("/")) {
								String[] fred = keysArray[n].split("/");
								String[] wilma = valuesArray[n].split("/");
								if (fred.length == wilma.length) {
									for (int k = 0; k < fred.length; k++) {
										if ( ! applyModel.containsKey(fred[k].trim())) {
											applyModel.put(fred[k].trim(), wilma[k].trim());
										}
									}
								}
							} else {
								if ( ! applyModel.containsKey(keysArray[n].trim())) {
									applyModel.put(keysArray[n].trim(), valuesArray[n].trim());
								}
							}
						}
					}
				} else if (keysArray.length > 0 && (keys.contains("ANT Bar") || keys.contains("ANT"))) {

					// Antenna rows with an "(Avg:" value split keys on double spaces so multi-word
					// keys stay whole. If the counts still differ, both rows are split on single
					// whitespace and values also at "(". Slash pairs are expanded, and plain pairs
					// are kept only when both rows have the same count.
					if(keys.contains("ANT Bar") && values.contains("(Avg:")){
						blank = "\\s\\s|\\t";
						keysArray = keys.split(blank);
						valuesArray = values.split("\\s+|\\t");
					}else{
						blank = "\\s+|\\t";
						keysArray = keys.split(blank);
						valuesArray = values.split(blank);
					}
					
					if (keysArray.length != valuesArray.length) {
						blank = "\\s+|\\t";
						keysArray = keys.split(blank);
						valuesArray = values.split(blank + "|\\(");
					}
					
					for (int n = 0; n < Math.min(keysArray.length, valuesArray.length); n++) {
						if (keysArray[n].contains("/") && valuesArray[n].contains("/")) {
							String[] fred = keysArray[n].split("/");
							String[] wilma = valuesArray[n].split("/");
							if (fred.length == wilma.length) {
								for (int k = 0; k < fred.length; k++) {
									if ( ! applyModel.containsKey(fred[k].trim())) {
										applyModel.put(fred[k].trim(), wilma[k].trim());
									}
								}
							}
						} else if (keysArray.length == valuesArray.length) {
							if ( ! applyModel.containsKey(keysArray[n].trim())) {
								applyModel.put(keysArray[n].trim(), valuesArray[n].trim());
							}
						}
					}
				} else if (keys.contains("RestrictDCNR")) {
					if (keys.contains(":")) {
						keys = keys.replace(":", " ");
					}
					if (keys.contains(",")) {
						keys = keys.replace(",", " ");
					}

					keysArray = keys.split("\\s+");
					for (int m = 0; m < keysArray.length; m++) {
						if ("RestrictDCNR".equalsIgnoreCase(keysArray[m])) {
							if ((m+1) < keysArray.length) {
								applyModel.put(keysArray[m].trim(), keysArray[m+1].trim());
							}
						}
					}
				} else if (values.contains("RestrictDCNR")) {
					if (values.contains(":")) {
						values = values.replace(":", " ");
					}
					if (values.contains(",")) {
						values = values.replace(",", " ");
					}

					valuesArray = values.split("\\s+");
					for (int m = 0; m < valuesArray.length; m++) {
						if ("RestrictDCNR".equalsIgnoreCase(valuesArray[m])) {
							if ((m+1) < valuesArray.length) {
								applyModel.put(valuesArray[m].trim(), valuesArray[m+1].trim());
							} else {
								// The value is on the following line
								if ((i+2) < mStrings.length) {
									// The second whitespace-separated token of row i + 2 is used
									// as the value.
									String[] nextArray = mStrings[i+2].split("\\s+");
									if (1 < nextArray.length) {
										applyModel.put(valuesArray[m].trim(), nextArray[1].trim());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the string map into a model. Most numeric fields take the first value that parses
	 * to non-zero, so a 0 can still be replaced by a later key. PLMN, CellID, the "AvgEcIo"
	 * aliases and RestrictDCNR are overwritten by any later match. HashMap iteration order is
	 * unspecified, so when several aliases for one field are present, which one wins depends on
	 * that order.
	 */
	private RFInfoModel getModel(Map<String, String> originModel, RawData rawData) {
		RFInfoModel dto = new RFInfoModel();
		for (String s : originModel.keySet()) {
			String key = s;
			String value = originModel.get(key);
			if (key != null && value != null) {
				try {
					if (key.startsWith("EARFCN")) {
						// Example: "1300/19300" gives DL 1300 and UL 19300. UL takes the first run
						// of digits in the second part, and 0 if it has none.
						if (value.contains("/")) {
							String[] valueArray = value.split("/",0);
							if (valueArray.length == 2) {
								if (dto.EARFCN_DL == 0) {
									dto.EARFCN_DL = Integer.parseInt(valueArray[0]);
								}
								String cut = "0";
								Pattern pattern = Pattern.compile("\\d+");
								Matcher m = pattern.matcher(valueArray[1]);
								if (m.find()) {
									cut = m.group();
								}
								if (dto.EARFCN_UL == 0) {
									dto.EARFCN_UL = Integer.parseInt(cut);
								}
							}
						} else{
							if (dto.EARFCN_DL == 0) {
								dto.EARFCN_DL = Integer.parseInt(value.trim());
							}
						}
					} else if (key.equalsIgnoreCase("Band")) {
						if (dto.Band == 0) {
							dto.Band = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("DLCH")) {
						if (dto.EARFCN_DL == 0) {
							dto.EARFCN_DL = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("ULCH")) {
						if (dto.EARFCN_UL == 0) {
							dto.EARFCN_UL = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("BW")) {
						// Example: "20MHz" gives 20; a value without "MHz" leaves BW unset.
						if (value.contains("MHz")) {
							if (dto.BW == 0) {
								dto.BW = Integer.parseInt(value.substring(0, value.indexOf("MHz")));
							}
						}
					} else if (key.equalsIgnoreCase("PLMN") || key.equalsIgnoreCase("RPLMN")) {
						dto.PLMN = value.trim();
					} else if (key.startsWith("Cell") || key.endsWith("Cell")) {
						// A key that names a bracketed part, with a value such as "ABC(123)",
						// gives CellID "ABC" and PCI 123; any other value becomes the CellID as it
						// is.
						if (key.contains("(") && value.contains("(")) {
							String[] valueArray = value.split("[()]", 0);
							if (valueArray.length == 2) {
								dto.CellID = valueArray[0].trim();
								dto.PCI = Integer.parseInt(valueArray[1].trim());
							}
						} else {
							dto.CellID = value;
						}
					} else if (key.equalsIgnoreCase("PCI")) {
						if (dto.PCI == 0) {
							dto.PCI = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("eNB-Cell(PCI)")) {
						if (key.contains("(") && value.contains("(")) {
							String[] valueArray = value.split("[()]", 0);
							if (valueArray.length == 2) {
								dto.CellID = valueArray[0].trim();
								try{
									dto.PCI = Integer.parseInt(valueArray[1].trim());
								}catch(NumberFormatException e){
									if(_rfTryCount == 1){
										Log.i(TAG, "numberFormatException at "+key+" / "+value);
									}
								}
							}
						} else {
							dto.CellID = value;
						}

						// When the bracketed split left PCI at 0, the whole value is parsed as a
						// number.
						if (dto.PCI == 0) {
							dto.PCI = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("RSRP")) {
						if (dto.RSRP == 0) {
							dto.RSRP = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("RSRQ")) {
						if (dto.RSRQ == 0) {
							dto.RSRQ = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("RSCP")) {
						if (dto.RSCP == 0) {
							dto.RSCP = Integer.parseInt(value);
						}
					} else if (key.startsWith("RSSI")) {
						if (key.contains("/") && value.contains("/")) {
							String[] valueArray = value.split("/",0);
							if (valueArray.length == 2) {
								if (dto.RSSI == 0) {
									dto.RSSI = Integer.parseInt(valueArray[0].trim());
								}
							}
						}else{
							if (dto.RSSI == 0) {
								dto.RSSI = Integer.parseInt(value);
							}
						}
					} else if (key.equalsIgnoreCase("EcIo")) {
						if (dto.AvgEcIo == 0) {
							dto.AvgEcIo = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("AvgRSRP") || key.equalsIgnoreCase("Avg_RSRP")) {
						if (dto.AvgRSRP == 0) {
							dto.AvgRSRP = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("AvgRSRQ") || key.equalsIgnoreCase("Avg_RSRQ")) {
						if (dto.AvgRSRQ == 0) {
							dto.AvgRSRQ = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("AvgRSCP") || key.equalsIgnoreCase("Avg_RSCP")) {
						if (dto.AvgRSCP == 0) {
							dto.AvgRSCP = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("AvgEcIo") || key.equalsIgnoreCase("Avg_EcIo")) {
						dto.AvgEcIo = Integer.parseInt(value);
					} else if (key.equalsIgnoreCase("ANT") || key.equalsIgnoreCase("ANTBAR")) {
						if (dto.ANT == 0) {
							dto.ANT = Integer.parseInt(value);
						}
					} else if (key.contains("RSRP Diff") || key.equalsIgnoreCase("diff")) {
						// Takes the leading signed integer and ignores the text from "(Avg" on.
						// Example: "-3(Avg:-2)" gives AntRSRPDiff -3.
						String s1 = "^[-]?\\d+";
						if (value.contains("(Avg")) {
							value = value.substring(0, value.indexOf("(Avg"));
						}
						Pattern p1 = Pattern.compile(s1);
						Matcher m1 = p1.matcher(value);
						if (m1.find() && dto.AntRSRPDiff == 0) {
							dto.AntRSRPDiff = Integer.parseInt(m1.group());
						}
						if (value.contains("Avg")) {
							value = value.substring(value.indexOf("Avg"));
							try {
								m1 = p1.matcher(value);
								if (m1.find() && dto.AvgAntRSRPDiff == 0) {
									dto.AvgAntRSRPDiff = Integer.parseInt(m1.group());
								}
							} catch (NumberFormatException e) {
								Log.i(TAG, "numberFormatException at AvgAntRSRPDiff / "+value);
							}
						}
					} else if (key.equalsIgnoreCase("Avg")) {
						if (dto.AvgAntRSRPDiff == 0) {
							dto.AvgAntRSRPDiff = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("Ant RSCP Diff")) {
						if (dto.AntRSCPDiff == 0) {
							dto.AntRSCPDiff = Integer.parseInt(value);
						}
					} else if (key.equalsIgnoreCase("RestrictDCNR")) {
						dto.RestrictDCNR = value;
					}
				} catch (Exception e) {
					// Each failing key is logged, but the reply's hex dump is logged only for the
					// first failure per reply, through the isDisplayLog flag.
					if(rawData.isDisplayLog) {
						Log.i(TAG, "getModel() ] Exception - size of response raw data: " + (rawData.buf == null ? "null" : rawData.buf.length) + " / length: " + rawData.length + " / startIndex: " + rawData.startIndex + " / endIndex: " + rawData.endIndex + " / hex: " + rawData.sb);
						rawData.isDisplayLog = false;
					}
					Log.i(TAG, "getModel() ] Exception at " + key + " / value: " + value + " / Exception: " + e.getMessage());
				}
			}
		}

		return dto;
	}

	/**
	 * Parses the current mStrings with the parser for the given type and adds the resulting model
	 * to the run. The run is summarised once it has four models or four tries; otherwise another
	 * poll is scheduled.
	 */
	private void analysisString(int type, RawData rawData) {
		if (_rfTryCount == 1) {
			Log.i(TAG,"analysisString - type :"+type+", Strings.length : " + mStrings.length + ", requestModule: " + mRFRequestModule);
		}
		HashMap<String, String> modelMaker = new HashMap<>();
		String firstValue = "";

		if (mStrings.length > 0 && mStrings[0] != null) {
			firstValue = mStrings[0];
		}

		// An end-of-service screen stops processing without scheduling another poll, so the retry
		// chain ends here.
		if (!TextUtils.isEmpty(firstValue) && firstValue.contains("endServiceMode")) {
			Log.i(TAG, "End Service Mode in analysisString");
			return;
		}

		if (type == DEBUG_SCREEN_TYPE_1) {
			parsingDebugScreenType1_3(modelMaker, true);
		} else if (type == DEBUG_SCREEN_TYPE_2) {
			parsingDebugScreenType2(modelMaker);
		} else if (type == DEBUG_SCREEN_TYPE_3) {
			parsingDebugScreenType1_3(modelMaker, false);
		}

		RFInfoModel model = getModel(modelMaker, rawData);

		if (_rfInfoList == null) {
			_rfInfoList = new ArrayList<>();
		}

		// Only models with a channel count. The worst channel changes only on a strictly larger
		// absolute difference, so ties keep the earlier one. Example: diffs -4, 6 and -6 leave 6
		// as the worst.
		if (model.EARFCN_DL != 0) {
			int currDiffValue = Math.abs(model.AntRSRPDiff);
			int maxDiffValue = Math.abs(mWorstDiffValue);

			if (maxDiffValue < currDiffValue) {
				mWorstDiffValue = model.AntRSRPDiff;
				mWorstEARFCN_DL = String.valueOf(model.EARFCN_DL);
				Log.i(TAG, "Worst Diff Value: " + mWorstDiffValue + ", EARFCN_DL: " + mWorstEARFCN_DL);
			}

			_rfInfoList.add(model);
		}

		if (_rfInfoList.size() >= 4 || _rfTryCount >= 4) {
			Log.i(TAG, "_rfInfoList.size: " + _rfInfoList.size());
			Log.i(TAG, "_rfTryCount: " + _rfTryCount);

			RFInfoModel sumModel = new RFInfoModel();
			int index = 0;

			// Sums only the models on the worst channel. Example: models on 1300 with diffs -2 and
			// -5 and one on 1850 with diff 3 pick 1300, so index is 2. With no non-zero
			// difference, the last model is used alone; with an empty list, index stays 0 and
			// every sum is 0, so every averaged field is 0.
			for (RFInfoModel current : _rfInfoList) {
				if (mWorstEARFCN_DL.isEmpty()) {
					Log.i(TAG, "Not exist valid value, set last item");
					sumModel.setLastModel(_rfInfoList.get(_rfInfoList.size() - 1));
					index = 1;
					break;
				}
				if (mWorstEARFCN_DL.equals(String.valueOf(current.EARFCN_DL))) {
					sumModel.addTo(current);
					index++;
				}
			}

			Log.i(TAG, "sumModel - " + sumModel.toJsonString());

			RFInfoModel avgModel = sumModel.getAverage(index);

			String avg = avgModel.toJsonString();
			Log.i(TAG, "avgModel - " + avg);

			mStringBuild = new StringBuilder(avg);
			if(mSignalstrength != null) {
				// AvgRSRP and AvgRSRQ take the averaged RSRP and RSRQ readings, while AvgEcIo and
				// AvgRSCP take the averaged Avg fields.
				mSignalstrength.AvgRSRP = avgModel.RSRP;
				mSignalstrength.AvgRSRQ = avgModel.RSRQ;
				mSignalstrength.PLMN = avgModel.PLMN;
				mSignalstrength.EARFCN_DL = avgModel.EARFCN_DL;
				mSignalstrength.Band = avgModel.Band;
				mSignalstrength.AvgEcIo = avgModel.AvgEcIo;
				mSignalstrength.AvgRSCP = avgModel.AvgRSCP;
				mSignalstrength.AntRSRPDiff = avgModel.AntRSRPDiff;
				mSignalstrength.RestrictDCNR = avgModel.RestrictDCNR;

				Log.i(TAG, "Signal strength - AvgRSRP: " + mSignalstrength.AvgRSRP + " / AvgRSRQ: " + mSignalstrength.AvgRSRQ + " / AvgEcIo: " + mSignalstrength.AvgEcIo + " / AntRSRPDiff: " + mSignalstrength.AntRSRPDiff + " / PLMN: " + mSignalstrength.PLMN + " / EARFCN_DL: " + mSignalstrength.EARFCN_DL + " / RestrictDCNR: " + mSignalstrength.RestrictDCNR);
			}

			// Ends the mode as soon as the summary is stored; the else branch polls again in 1.5
			// seconds.
			EndServiceMode();
		} else {
			_phoneServiceHandler.sendEmptyMessageDelayed(1001, 1500);
		}
	}

	/**
	 * JSON of the last averaged model; null until the first run completes.
	 */
	public StringBuilder mStringBuild;

	/**
	 * Resets all run state and, only when sndData is 1, sends an enter request with mode type 4,
	 * retrying with mode type 1 if that throws. The first vararg, when present, replaces
	 * mRFRequestModule.
	 */
	public void StartServiceMode(char sndData, int... requestModule) {
		Log.i(TAG, "StartServiceMode - RFRequestModule : " + mRFRequestModule);
		try {
			if (mOem == null) {
				mOem = new OemCommands();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mSignalstrength.EndService = false;
		
		if(_rfInfoList == null){
			_rfInfoList = new ArrayList<>();
		} else {
			_rfInfoList.clear();
		}
		
		_rfTryCount = 0;
		_rfInvalidValueCount = 0;
		mWorstEARFCN_DL = "";
		mWorstDiffValue = 0;

		if(requestModule != null && requestModule.length > 0) {
			mRFRequestModule = requestModule[0];
		}

		switch (sndData) {
		case 1:
			try {
				SendData((char) 1, (char) 4, (char) 0, (char) 0);
			} catch (Exception e) {
				SendData((char) 1, (char) 1, (char) 0, (char) 0);
			}
			break;
		default:
		}
	}

	/**
	 * Pending retries are removed first so no enter request follows the end request. The end
	 * request uses mode type 4 only if the enter request used 4, and EndService is set as soon as
	 * it is sent, without waiting for the 1009 reply.
	 */
	public void EndServiceMode(){
		Log.i(TAG, "End Service Mode");
		_phoneServiceHandler.removeMessages(1001);
		if (currentModeTypeForEnd == 4) {
			SendData((char) 2, (char) 4, (char) 0, (char) 0);
		} else {
			SendData((char) 2, (char) 1, (char) 0, (char) 0);
		}
		mSignalstrength.EndService = true;
	}
}
