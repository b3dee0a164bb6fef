/*
 * Collects hardware and connectivity details of the device and sends them as one delimited string
 * to the PC through the main activity's socket service. SendDeviceInfo is the entry point: it
 * starts a background thread that calls each private probe in a fixed order, joins the ten results
 * with "||", and appends the report database's big data text. The probes read system services
 * through the context taken at construction, or sysfs files through GetTextFromFile. Most probes
 * replace a missing value with a placeholder such as "None", "N/A", "false" or "Unknown".
 */
package com.samsung.android.app.mobiledoctor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.socket.MobileDoctorSocketService;
import com.samsung.android.app.mobiledoctor.utils.ExternalStorage;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class MobileDoctor_DeviceInfo {

	private static String TAG = "MobileDoctor_DeviceInfo";
	/**
	 * Fallback for the unique number when neither the UFS nor the eMMC sysfs file exists; it is
	 * upper-cased like the other results.
	 */
	private String DEFAULT_STRING = "Unknown";

	private Context mContext;

	/**
	 * The context comes from MobileDoctorMainActivity.getInstance() at construction time, and
	 * every system-service probe uses it, so build this object only after that call can return a
	 * context.
	 */
	public MobileDoctor_DeviceInfo() {
		mContext = MobileDoctorMainActivity.getInstance();
	}

	public void SendDeviceInfo() {
		// The gathering runs on its own thread because it reads sysfs files and ends with a socket
		// send.
		Thread SecurityInfoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "SendDeviceInfo()");

				TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

				String IMEI = null;
				IMEI = telephonyManager.getDeviceId();
				// A null or empty device id is sent as "None", so the field is never blank.
				if( IMEI == null || "".equals(IMEI) ) {
					IMEI = "None";
				}
				String SdCardExist = CheckExteranlSDCardExist();
				String wifiMode = IsWifiModeOn();
				String btMode = IsBtModeOn();
				String airplaneMode =  (IsAirplaneModeOn() ? "true" : "false");
				String netDataMode = Is3GDataModeOn();

				String Octa_cell_id = ReadOCTACellID();
				if( Octa_cell_id == null || "".equals(Octa_cell_id) )
					Octa_cell_id = "None";

				String Unique_number = ReadUniqueNumber();
				if( Unique_number == null || "".equals(Unique_number) )
					Unique_number = "None";
				String FrontCameraId = front_Camera_ID();
				String RearCameraId = rear_Camera_ID();


				// The receiver must split on "||" in this order: IMEI, SD card, Wi-Fi, Bluetooth,
				// airplane mode, mobile data, cell id, unique number, front camera, rear camera.
				String data = IMEI + "||" + SdCardExist + "||" + wifiMode + "||" + btMode + "||" +
						airplaneMode + "||" + netDataMode + "||" + Octa_cell_id + "||" + Unique_number + "||" + FrontCameraId + "||" + RearCameraId;

				StringBuilder BigData = MainReportDatabaseManager.getBigData();

				Log.d(TAG , "SendDeviceInfo() data = " + data);

				MobileDoctorSocketService socketService = MobileDoctorMainActivity.getInstance().getSocketService();
				// Passes "5550" as the first argument, and appends the big data text as one more
				// "||" segment after the ten fields.
				socketService.sendDataToPc(Integer.toString(5550),  data + "||" + BigData.toString());
			}
		});
		SecurityInfoThread.start();
	}

	private String CheckExteranlSDCardExist() {
		Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
		// The SD card counts as present only when the map holds a non-null entry under
		// "externalSdCard".
		File sdCard = externalLocations.get("externalSdCard");
		boolean status = false;
		if (sdCard != null) {
			status = true;
		}
		return (status ? "true" : "false");
	}

	private String IsWifiModeOn() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		boolean wifiStatus = false;
		if (wifiManager != null)
			wifiStatus = wifiManager.isWifiEnabled();
		return (wifiStatus ? "true" : "false");
	}

	private String IsBtModeOn() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean btStatus = false;
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == true)
			btStatus = true;
		return (btStatus ? "true" : "false");
	}

	private boolean IsAirplaneModeOn()
	{
		boolean airplaneMode;
		// The version check decides which settings key constant is read. For either key, any
		// non-zero value means airplane mode is on, and a missing setting defaults to 0, meaning
		// off.
		if (Utils.getAndroidVersionCheck()) {
			if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0)
				airplaneMode = false;
			else
				airplaneMode = true;
		} else {
			if (Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0)
				airplaneMode = false;
			else
				airplaneMode = true;
		}

		return airplaneMode;
	}

	private String Is3GDataModeOn()
	{
		boolean enable3G = false;

		try {
			ConnectivityManager conman = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// If the service or the mobile network info is null, the NullPointerException is
			// swallowed and the result stays "false".
			enable3G = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}catch (NullPointerException e) {}

		return (enable3G ? "true" : "false");
	}

	private String ReadOCTACellID() {
		String Octa_cell_id = null;
		try {
			Log.d(TAG,"Read OCTA Cell ID");

			FileInputStream fis = new FileInputStream("/sys/class/lcd/panel/cell_id");
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
			String oneLine, temp="";

			// Lines are joined with no separator. An empty file yields "", which SendDeviceInfo
			// turns into "None", while any exception yields "N/A".
			while ((oneLine = bufferReader.readLine()) != null) {
				temp += oneLine;
			}

			Octa_cell_id = temp;
			bufferReader.close();
		} catch (Exception e) {
			Log.d(TAG,"OCTA Cell ID is not available");
			Octa_cell_id = "N/A";
		}
		return Octa_cell_id;
	}

	private String GetTextFromFile(String filepath) {
		BufferedReader fin = null;
		String result = "";
		try {
			// Reads only the first line and trims it. A missing file, a read error or an empty
			// file all give "", and the reader is closed in the finally block.
			fin = new BufferedReader(new FileReader(filepath), 8096);
			if (fin != null) {
				String oneLine;
				oneLine = fin.readLine();
				result = (oneLine == null ? "" : oneLine.trim());
				Log.d(TAG, "GetTextFromFile : result - " + result);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result == null ? "" : result;
	}

	private String ReadUniqueNumber() {
		Log.d(TAG,"Read Unique Number");

		String Unique_Number = "";
		File cid_file = new File("/sys/block/mmcblk0/device/cid");
		File ufs_file = new File("/sys/class/scsi_host/host0/unique_number");

		// The UFS file wins when both files exist, and its first line is used as is, apart from
		// upper-casing.
		if (ufs_file.exists())
		{
			Unique_Number = GetTextFromFile("/sys/class/scsi_host/host0/unique_number");
		} else if (cid_file.exists()) {
			String cid, memory_name, eMMC, PNM = "";

			cid = GetTextFromFile("/sys/block/mmcblk0/device/cid"); 
			memory_name = GetTextFromFile("/sys/block/mmcblk0/device/name");

			Unique_Number = Unique_Number + "c";
			// The first two cid characters select which slice of the memory name forms the product
			// part. The cid must have at least 30 characters, and the name up to 6 characters for
			// the "FE" branch; otherwise substring throws.
			eMMC = cid.substring(0,2); //0~1

			// product name part depends on the manufacturer id
			if (eMMC.equalsIgnoreCase("15")) {
				PNM = memory_name.substring(0,2);
			} else if (eMMC.equalsIgnoreCase("02") || eMMC.equalsIgnoreCase("45")) {
				PNM = memory_name.substring(3,5);
			} else if (eMMC.equalsIgnoreCase("11") || eMMC.equalsIgnoreCase("90")) {
				PNM = memory_name.substring(1,3);
			} else if (eMMC.equalsIgnoreCase("FE")) {
				PNM = memory_name.substring(4,6);
			}

			// An unmatched id leaves PNM empty, so the result is "c" plus 12 cid characters, 13 in
			// all, instead of 15.
			Unique_Number = Unique_Number + PNM;

			Unique_Number = Unique_Number + cid.substring(18,20);
			Unique_Number = Unique_Number + cid.substring(20,28);
			Unique_Number = Unique_Number + cid.substring(28,30);
		} else {
			Unique_Number = DEFAULT_STRING;
		}
		// Upper-casing applies to every branch, so the fallback is sent as "UNKNOWN".
		Unique_Number = Unique_Number.toUpperCase();

		return Unique_Number;
	}

	private String front_Camera_ID() {
		File front_file = new File("/sys/devices/svc/Camera/SVC_front_module");

		// "N/A" is kept only when the file is missing; an existing but empty file gives "".
		String front_id = "N/A";

		if (front_file.exists())
		{
			Log.d(TAG , "front_file.exists() " );
			front_id = GetTextFromFile("/sys/devices/svc/Camera/SVC_front_module");	
		}

		Log.d(TAG, "Front Camera ID Check : " + front_id);

		return front_id;
	}

	private String rear_Camera_ID() {
		File rear_file = new File("/sys/devices/svc/Camera/SVC_rear_module");

		String rear_id = "N/A";

		if (rear_file.exists())
		{
			rear_id = GetTextFromFile("/sys/devices/svc/Camera/SVC_rear_module");
		}

		Log.d(TAG, "Rear Camera ID Check : " + rear_id);

		return rear_id;
	}
}
