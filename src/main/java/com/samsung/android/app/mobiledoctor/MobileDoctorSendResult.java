/*
 * Uploads a finished diagnostic result to a server, then hands the user on to MobileDoctorEnd.
 * onCreate binds to DiagnosticsService and, when the launching intent carries
 * SEND_RESULT_TO_SERVER set to "T", starts a background attempt that checks the USE_OTP preference
 * and a liveness check. It then takes the SCP path when PROC_TYPE contains "SCP", or else posts
 * the result followed by a burn-in signature. A failed attempt shows a non-cancelable dialog whose
 * buttons either retry or open Wi-Fi settings; coming back from settings retries unless
 * mSendingResultSuccess is already set. After an upload the DIAG_MANAGER is notified through the
 * service binder, the end screen is started and this activity finishes.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.utils.GdBurninWebRequester;
import com.samsung.android.app.mobiledoctor.utils.GdWebRequester;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MobileDoctorSendResult extends Activity
{
    private static final String   TAG = "MobileDoctorSendResult";
    /**
     * Request code for the Wi-Fi picker; onActivityResult matches on this exact value to decide
     * whether to retry.
     */
    private static final int      OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST = 1112349;

    private TextView mMessageView;
    /**
     * Binder set by the connection callback; it stays null until the service connects and again
     * after it disconnects, so every notification checks it first.
     */
    private DiagnosticsService.LocalBinder     mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection = null;
    private String mFotaUpdate = "false";
    /**
     * One slot for whichever dialog is showing; removeCheckWifiPopup dismisses it before a new one
     * is built, so only one tracked dialog is ever on screen.
     */
    private AlertDialog mAliveAlertDialog = null;
    /**
     * Taken from the launching intent; it decides whether the failure dialog offers a Wi-Fi
     * button, fills WIRELESS_MODE ("Y"/"N") and is passed on to the end screen.
     */
    private boolean mIsWirelessConnected;
    /**
     * Set only in sendResultToServer after a successful post; every retry path checks it so a
     * result already accepted is not sent twice.
     */
    private boolean mSendingResultSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so a recreated activity is allowed to send again.
        mSendingResultSuccess = false;
        setContentView(R.layout.activity_send_result);
        // Keeps the display awake and turns it on, because the upload can run while the user is
        // not touching the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Bundle bd = getIntent().getExtras();
        // A missing key reads as false, which treats the device as not wirelessly connected and
        // adds the Wi-Fi button to the failure dialog.
        mIsWirelessConnected = bd.getBoolean("IS_WIRELESS_CONNECTED");
        Log.i(TAG, "isWirelessConnection: " + mIsWirelessConnected);
        mDiagnosticsService = null;
        mDiagnosticsServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mDiagnosticsService = (DiagnosticsService.LocalBinder)service;
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                mDiagnosticsService = null;
                // Losing the service ends this screen, since later steps rely on the binder to
                // report the result.
                finish();
            }
        };
        // With flags 0 the bind does not start DiagnosticsService; the callback fires only while
        // the service is already running, otherwise mDiagnosticsService stays null and the
        // notifications are logged as failures.
        bindService(new Intent(MobileDoctorSendResult.this, DiagnosticsService.class), mDiagnosticsServiceConnection, 0);
        mMessageView = (TextView)findViewById(R.id.diag_txtview);
        Bundle b = getIntent().getExtras();
        if(b != null ) {
            // A missing value defaults to "F", and only an exact "T" starts the upload; any other
            // value leaves the screen idle with no message set.
            String result = b.getString("SEND_RESULT_TO_SERVER", "F");
            if(result.equals("T")) {
                TextView message = this.mMessageView;
                if(message != null) {
                    message.setText(R.string.IDS_DIAGNOSTICS_SEND_RESULT);
                }
                tryToSendResultToServerAsync();
            }
        }
    }

    private void tryToSendResultToServerAsync() {
        Log.i(TAG, "try to sending result.");
        // Network work runs on the AsyncTask thread, while each dialog is posted back with
        // runOnUiThread; the integer argument and the null result carry no meaning.
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                //use OTP
                if (isUseOtpEnabled(getApplicationContext())) {
                    // When the liveness check fails, nothing is sent and the user gets the Wi-Fi
                    // dialog, whose only button leads to settings and, on return, to another
                    // attempt.
                    if (isAlive()) {
                        final String IV_PROC_TYPE = GdPreferences.get(getApplicationContext(), "PROC_TYPE", "");
                        // This is a substring test, not equality, so any PROC_TYPE containing
                        // "SCP" takes the SCP route; an unset value reads as "" and goes to
                        // sendResultToServer.
                        if (IV_PROC_TYPE.contains("SCP")) {
                            Log.i(TAG, "sendResultToScpServer");
                            sendResultToScpServer(getApplicationContext());
                        } else {
                            Log.i(TAG, "sendResultToServer");
                            sendResultToServer(getApplicationContext());
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showCheckWifiPopup();
                            }
                        });
                    }
                } else {
                    // With OTP off nothing is sent and no dialog appears; the activity just stays
                    // on its message.
                    Log.i(TAG, "sending result to server was ignored. useotp not enabled.");
                }
                return null;
            }
        }.execute(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is unbound whether or not the service connected or has since
        // disconnected.
        if(mDiagnosticsServiceConnection != null) {
            unbindService(mDiagnosticsServiceConnection);
            mDiagnosticsService = null;
        }

    }

    /**
     * True only when the preference is exactly "ON", case-sensitive; an unset preference reads as
     * "OFF", and "on" also gives false.
     */
    private static boolean isUseOtpEnabled(Context context) {
        final String IV_USE_OTP = GdPreferences.get(context, "USE_OTP", "OFF");
        if(IV_USE_OTP.contentEquals("ON")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new GdCertManager on each call; it is called from the AsyncTask thread inside
     * doInBackground.
     */
    private boolean isAlive() {
        GdCertManager cm = new GdCertManager();
        return  cm.isAlive(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not examined, so backing out of the Wi-Fi picker without connecting
        // still triggers a retry.
        switch (requestCode) {
            case OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST:
            {
                Log.i(TAG, "OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST arrived");
                // Skips the retry once a send has succeeded, so returning from settings afterwards
                // does not post the result again.
                if(!mSendingResultSuccess) {
                    tryToSendResultToServerAsync();
                }
                break;
            }
        }
    }

    private void openWifiConnectionSetting() {
        // The two SDK checks are mutually exclusive, so exactly one picker intent is launched per
        // call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "open wifi connection setting tiramisu");
            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            // On API 33 and above the intent is tied to the settings package and carries extra
            // flags; only this branch catches ActivityNotFoundException, logging it and opening
            // nothing.
            intent.setPackage("com.android.settings");
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("wifi_enable_next_on_connect", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivityForResult(intent, OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, " openWifiConnectionSetting: Failed to start Settings Activity" );
            }
        };

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "open wifi connection setting previous");
            // Before API 33 the plain picker action is started with the same request code, so
            // onActivityResult handles both branches alike.
            Intent callWifiIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            startActivityForResult(callWifiIntent, OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST);
        }
    }

    /**
     * Shown when the server answered but the post returned false; the old dialog is dismissed
     * first so mAliveAlertDialog always points at the visible one.
     */
    private void showSendingResultFailedPopup() {
        removeCheckWifiPopup(); //for safe
        Log.i(TAG, "sending result fail Popup");
        AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctorSendResult.this);
        builder.setTitle(R.string.sending_result_fail_popup_title).
                setMessage(R.string.sending_result_fail_popup_body).
                setPositiveButton(R.string.sending_result_fail_popup_resend_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "resend the result");
                        // The resend button checks the flag again, since a success may have landed
                        // while the dialog was up.
                        if(!mSendingResultSuccess) {
                            tryToSendResultToServerAsync();
                        }
                    }
                }).setCancelable(false);
        // The Wi-Fi button is offered only when the launch extra said the device is not wirelessly
        // connected; otherwise resend is the only way out, because the dialog can't be cancelled.
        if(!mIsWirelessConnected) {
            builder.setNeutralButton(R.string.sending_result_fail_popup_okbutton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openWifiConnectionSetting();
                }
            });
        }

        mAliveAlertDialog = builder.create();

        if(mAliveAlertDialog != null) {
            mAliveAlertDialog.show();
        }
    }

    /**
     * Shown when the liveness check fails or the post throws; its only button opens Wi-Fi
     * settings, and the retry then comes from onActivityResult.
     */
    private void showCheckWifiPopup() {
        removeCheckWifiPopup(); //for safe
        Log.i(TAG, "show checkWifiPopup");
        AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctorSendResult.this);
        builder.setTitle(R.string.alive_warning_popup_title).
                setMessage(R.string.alive_warning_popup_body).
                setNeutralButton(R.string.alive_warning_popup_okbutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiConnectionSetting();
                    }
                }).setCancelable(false);

        mAliveAlertDialog = builder.create();

        if(mAliveAlertDialog != null) {
            mAliveAlertDialog.show();
        }
    }

    /**
     * Nulling the field after dismissing keeps the null checks in both show methods accurate.
     */
    private void removeCheckWifiPopup() {
        Log.i(TAG, "remove checkWifiPopup");
        if(mAliveAlertDialog != null) {
            mAliveAlertDialog.dismiss();
            mAliveAlertDialog = null;
        }
    }

    /**
     * Runs on the AsyncTask thread: it posts the report, uploads one image, cleans up the image
     * files, then notifies and finishes directly, without posting to the UI thread.
     */
    private void sendResultToScpServer(final Context context) {
        Log.i(TAG, "sendResultToScpServer." + context);
        GdScPlusManager scplus = new GdScPlusManager();

        String Data = "";

        GdResultCertHubBuilder content = new GdResultCertHubBuilder();
        // The SCP payload comes from buildParamData on a fresh builder; no keys are put into it
        // here, unlike sendResultToServer.
        Data = content.buildParamData();

        // IMEI and serial fall back to "NA" when unset; the returned id is spliced into the image
        // URL below.
        final String mDiagId = scplus.postScPlusDiagReport(context,GdPreferences.get(context, "IMEI_NO", "NA"),GdPreferences.get(context, "SERIAL_NO", "NA"),Data);
        String path_camera;
        FileInputStream fis = null;

        try
        {
            // If this file is missing, the FileInputStream constructor throws, the outer catch
            // logs it, and the CrackDetect folder is then left in place.
            path_camera = "/sdcard/CrackDetect/singleshot.jpg";
            fis = new FileInputStream(path_camera);
            InputStream[] img = { fis };

            scplus.postScPlusImage(context, "/mc/v4/diagnostic/" + mDiagId + "/image", img);

            fis.close();



            try {
                // The folder is deleted only after the image post returns and the stream is
                // closed, so a failed upload keeps its files.
                DeleteFiles("/sdcard/CrackDetect/");
            } catch (Exception e) {
                Log.e(TAG, "sendResultToScpServer file load exception");
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }

        try {

            File file2;

            // Cropped.jpg and Result.jpg are removed whether or not the upload above succeeded,
            // each in its own try so that one failure does not stop the other.
            file2 = new File("/sdcard/Cropped.jpg");

            if(file2.exists()) {
                file2.delete();
            }

        } catch (Exception e) {
            Log.e(TAG, "sendResultToScpServer file2 load exception");
            e.printStackTrace();
        }

        try {

            File file3;
            file3 = new File("/sdcard/Result.jpg");

            if(file3.exists()) {
                file3.delete();
            }

        } catch (Exception e) {
            Log.e(TAG, "sendResultToScpServer file3 load exception");
            e.printStackTrace();
        }

        // The success notification is sent whatever happened above, and mSendingResultSuccess is
        // never set on this path.
        if(mDiagnosticsService != null) {
            try {
                mDiagnosticsService.sendNotification("DIAG_MANAGER", new GDNotiBundle("DEVICE_SHOW_RESULT").setMessage("SEND_RESULT_SUCCESS")
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Fail to send SEND_RESULT_SUCCESS to DIAG_MANAGER. dianostics service is null.");
        }
        showEndActivity();
        finish();
    }

    /**
     * Deletes depth-first: each subdirectory is emptied through recursion before its own delete,
     * because File.delete does not remove a non-empty directory. Delete results are not checked,
     * and any exception is only logged.
     */
    public void DeleteFiles(String path){
        try {
            File dir = new File(path); //path에 Path를 지정해 줍니다.

            // listFiles returns null for a missing path, but the loop runs only after the exists
            // check passes.
            File[] fileArr = dir.listFiles();
            //해당 폴더가 있는지 확인합니다.
            if(dir.exists()) {
                for (File f : fileArr) {
                    //파일인지 디렉토리인 확인해서 디렉토리면 재귀호출로 재탐색
                    if (f.isDirectory()) {
                        DeleteFiles(f.getAbsolutePath());
                        //디렉토리가 아니라면 파일이므로 파일을 삭제합니다.
                    } else {
                        f.delete();
                    }
                }
                dir.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "DeleteFiles exception");
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored PRODUCT_TYPE to the label sent as IV_PRODUCT_TYPE, using exact
     * case-sensitive matching; for example "WATCH" gives "TIZEN_WEAR", and an unset or unknown
     * value gives "".
     */
    public String GetProductTypeString(Context context) {
        final String IV_PROD_TYPE = GdPreferences.get(context, "PRODUCT_TYPE", "");
        final String IV_PRODUCT_TYPE;

        if(IV_PROD_TYPE.contentEquals("SMARTPHONE")) {
            IV_PRODUCT_TYPE = "ANDROID_PHONE";
        } else if(IV_PROD_TYPE.contentEquals("ANDROID_WEAR")){
            IV_PRODUCT_TYPE = "ANDROID_WEAR";
        } else if(IV_PROD_TYPE.contentEquals("BUDS")){
            IV_PRODUCT_TYPE = "EARBUD";
        } else if(IV_PROD_TYPE.contentEquals("WATCH")){
            IV_PRODUCT_TYPE = "TIZEN_WEAR";
        } else if(IV_PROD_TYPE.contentEquals("SMARTRING")){
            IV_PRODUCT_TYPE = "SMART_RING";
        } else {
            IV_PRODUCT_TYPE = "";
        }

        return IV_PRODUCT_TYPE;
    }

    private void sendResultToServer(final Context context) {

        // Stops a second post when a retry from a dialog or from Wi-Fi settings arrives after a
        // success.
        if(mSendingResultSuccess) {
            Log.i(TAG, "sendResultToServer ignored. Sending result was already successed.");
            return;
        }

        Log.i(TAG, "sendResultToServer");

        //make certhubbuilder
        GdResultCertHubBuilder content = new GdResultCertHubBuilder();
        // Each field is copied from preferences under the same key, with "NA" sent for any value
        // that was never stored.
        content.putParamKey("REGION_CODE", GdPreferences.get(context, "REGION_CODE", "NA"));
        content.putParamKey("COMP_CODE", GdPreferences.get(context, "COMP_CODE", "NA"));
        content.putParamKey("ASC_CODE", GdPreferences.get(context, "ASC_CODE", "NA"));
        content.putParamKey("USER_ID", GdPreferences.get(context, "USER_ID", "NA"));

        content.putParamKey("IV_IPADDRESS", GdPreferences.get(context, "IV_IPADDRESS", "NA"));
        content.putParamKey("IV_MACADDRESS", GdPreferences.get(context, "IV_MACADDRESS", "NA"));

        content.putParamKey("PROC_TYPE", GdPreferences.get(context, "PROC_TYPE", "NA"));
        content.putParamKey("ACT_TYPE", GdPreferences.get(context, "ACT_TYPE", "NA"));
        content.putParamKey("MODEL_NO", GdPreferences.get(context, "MODEL_NO", "NA"));
        content.putParamKey("SERIAL_NO", GdPreferences.get(context, "SERIAL_NO", "NA"));
        content.putParamKey("IMEI_NO", GdPreferences.get(context, "IMEI_NO", "NA"));
        content.putParamKey("IMEI2_NO", GdPreferences.get(context, "IMEI2_NO", "NA"));
        content.putParamKey("SO_NO", GdPreferences.get(context, "SO_NO", "NA"));

        content.putParamKey("TEST_END_TIME", GdPreferences.get(context, "TEST_END_TIME", "NA"));
        content.putParamKey("FIRM_VER", GdPreferences.get(context, "FIRM_VER", "NA"));
        content.putParamKey("PC_VER", GdPreferences.get(context, "PC_VER", "NA"));
        content.putParamKey("CHK_VER", GdPreferences.get(context, "CHK_VER", "NA"));
        content.putParamKey("UTC_TIME", GdPreferences.get(context, "UTC_TIME", "NA"));
        content.putParamKey("HASH_VAL", GdPreferences.get(context, "HASH_VAL", "NA"));
        content.putParamKey("SES_FLAG", GdPreferences.get(context, "SES_FLAG", "NA"));
        content.putParamKey("SESSION_ID", GdPreferences.get(context, "SESSION_ID", "NA"));
        content.putParamKey("TEST_RESULT", GdPreferences.get(context, "TEST_RESULT", "NA"));
        content.putParamKey("GM_TEST_RESULT", GdPreferences.get(context, "GM_TEST_RESULT", "NA"));
        content.putParamKey("TOTAL_TIME", GdPreferences.get(context, "TOTAL_TIME", "NA"));
        content.putParamKey("DIAG_MODE", GdPreferences.get(context, "DIAG_MODE", "NA"));

        content.putParamKey("GM_PARTS", GdPreferences.get(context, "GM_PARTS", "NA"));
        content.putParamKey("MODEL_GD", GdPreferences.get(context, "MODEL_GD", "NA"));
        content.putParamKey("IMEI_GD", GdPreferences.get(context, "IMEI_GD", "NA"));
        content.putParamKey("SN_GD", GdPreferences.get(context, "SN_GD", "NA"));
        content.putParamKey("UN_GD", GdPreferences.get(context, "UN_GD", "NA"));
        content.putParamKey("OCTA_CELL_ID_GD", GdPreferences.get(context, "OCTA_CELL_ID_GD", "NA"));
        content.putParamKey("OCTA_CHIP_ID_GD", GdPreferences.get(context, "OCTA_CHIP_ID_GD", "NA"));
        content.putParamKey("OCTA_CELL_ID_GD2", GdPreferences.get(context, "OCTA_CELL_ID_GD2", "NA"));
        content.putParamKey("OCTA_CHIP_ID_GD2", GdPreferences.get(context, "OCTA_CHIP_ID_GD2", "NA"));
        content.putParamKey("BATTERY_QR_GD",  GdPreferences.get(context, "BATTERY_QR_GD", "NA"));
        content.putParamKey("SUB_BATTERY_QR_GD", GdPreferences.get(context, "SUB_BATTERY_QR_GD", "NA"));
        content.putParamKey("OCTA_DDI_GD", GdPreferences.get(context, "OCTA_DDI_GD", "NA"));
        content.putParamKey("SUB_OCTA_DDI_GD", GdPreferences.get(context, "SUB_OCTA_DDI_GD", "NA"));
        content.putParamKey("PBA_2D_BARCODE_GD", GdPreferences.get(context, "PBA_2D_BARCODE_GD", "NA"));
        content.putParamKey("C_VER_GD", GdPreferences.get(context, "C_VER_GD", "NA"));
        content.putParamKey("BUYER_CODE_GD", GdPreferences.get(context, "BUYER_CODE_GD", "NA"));
        content.putParamKey("ROOTED_GD", GdPreferences.get(context, "ROOTED_GD", "NA"));

        content.putParamKey("CAM_FRONT", GdPreferences.get(context, "CAM_FRONT", "NA"));
        content.putParamKey("CAM_FRONT2", GdPreferences.get(context, "CAM_FRONT2", "NA"));
        content.putParamKey("CAM_FRONT3", GdPreferences.get(context, "CAM_FRONT3", "NA"));
        content.putParamKey("CAM_REAR", GdPreferences.get(context, "CAM_REAR", "NA"));
        content.putParamKey("CAM_REAR2", GdPreferences.get(context, "CAM_REAR2", "NA"));
        content.putParamKey("CAM_REAR3", GdPreferences.get(context, "CAM_REAR3", "NA"));
        content.putParamKey("CAM_REAR4", GdPreferences.get(context, "CAM_REAR4", "NA"));
        // The server key FOTAVER is filled from the FOTA_UPDATE preference, not from a preference
        // of the same name.
        content.putParamKey("FOTAVER", GdPreferences.get(context, "FOTA_UPDATE", "NA"));
        content.putParamKey("SVCVALSN",  GdPreferences.get(context, "SVCVALSN", "NA"));
        content.putParamKey("EID",  GdPreferences.get(context, "EID", "NA"));

        content.putParamKey("SGD_TYPE", GdPreferences.get(context, "SGD_TYPE", "NA"));
        content.putParamKey("SGD_CHANGELIST", GdPreferences.get(context, "SGD_CHANGELIST", "NA"));

        //following values are used in open model
        content.putParamKey("IV_PRODUCT_TYPE", GetProductTypeString(context));
        content.putParamKey("WIRELESS_MODE", mIsWirelessConnected ? "Y" : "N");
        content.putParamKey("REPAIR_MODE", getMaintenanceMode(context));
        content.putParamKey("SW_VERSON_RESULT", getOSVer());
        content.putParamKey("OPEN_DIAG_TEST", "FALSE");

        GdBurninSignSaveCertHubParameters result = new GdBurninSignSaveCertHubParameters();
        // The request object carries the URL path and the built body, and GdWebRequester sends
        // them.
        result.setURL("/security/gspn/gdResult");
        result.setRequestBody(content.build());

        //Url #1 for send
        GdWebRequester webreq = new GdWebRequester(context);
        webreq.setParameter(result);

        try {
            // A true result sets the flag before postBurninSign runs, so a burn-in failure never
            // leads to a resend of the result; false shows the resend dialog, and an exception
            // shows the Wi-Fi dialog.
            if (webreq.post()) {
                mSendingResultSuccess = true;
                // Passes the event sequence and temp object id from this response, so the
                // signature is posted on the background thread before any UI work.
                postBurninSign(webreq.getEvSeq(), webreq.getEvTempObjectId());
                Log.i(TAG, "Sending GdResult was done successfully");
                //show message
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Success UI, notification, end screen and finish all run in one posted
                        // block, in that order, so finish comes after the end activity is started.
                        Toast.makeText(MobileDoctorSendResult.this, "Sending Result Done.", Toast.LENGTH_LONG).show();
                        if(mMessageView != null) {
                            mMessageView.setText("");
                        }

                        if(mDiagnosticsService != null) {
                            try {
                                mDiagnosticsService.sendNotification("DIAG_MANAGER", new GDNotiBundle("DEVICE_SHOW_RESULT").setMessage("SEND_RESULT_SUCCESS"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "Fail to send SEND_RESULT_SUCCESS to DIAG_MANAGER. dianostics service is null.");
                        }
                        showEndActivity();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            showSendingResultFailedPopup();
                        } catch (Exception e) {
                            Log.e(TAG, "exception while showSendingResultFailedPopup");
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Sending GdResult was failed. Exception");
            //show checking Wifi Popup
            runOnUiThread(new Runnable() {
                              public void run() {
                                  showCheckWifiPopup();
                              }
                          });
        }
    }

    /**
     * Forwards the wireless flag so the end screen gets the same connection state this one started
     * with.
     */
    private void showEndActivity() {
        Log.i(TAG, "show end activity");
        Intent endActivityClass = new Intent (this,MobileDoctorEnd.class);
        endActivityClass.putExtra("IS_WIRELESS_CONNECTED", mIsWirelessConnected);
        startActivity(endActivityClass);
    }

    /**
     * Returns false only when no image is stored in GdGlobal or an exception is thrown; a post
     * that returns false still reaches return true and just skips the toast.
     */
    private boolean postBurninSign(String evSeq, String evTempObjectId) {
        //make webrequest for burnin sign
        try {
            Log.i(TAG, "postBurninSign");
            String mBurninSignImage = GdGlobal.mBurninSignImage;
            final Context context = getApplicationContext();
            if(mBurninSignImage == null) {
                Log.e(TAG, "fail to make a burnin sign image. ignored to send burnin sign image");
                return false;
            }

            GdBurninSignSaveCertHubBuilder content = new GdBurninSignSaveCertHubBuilder();
            // COMP_CODE, ASC_CODE and USER_ID are each sent twice, under their plain keys and
            // under the IV_ keys below.
            content.putParamKey("REGION_CODE", GdPreferences.get(context, "REGION_CODE", "NA"));
            content.putParamKey("COMP_CODE", GdPreferences.get(context, "COMP_CODE", "NA"));
            content.putParamKey("ASC_CODE", GdPreferences.get(context, "ASC_CODE", "NA"));
            content.putParamKey("USER_ID", GdPreferences.get(context, "USER_ID", "NA"));
            content.putParamKey("MODEL_NO", GdPreferences.get(context, "MODEL_NO", "NA"));

            content.putParamKey("IV_COMPANY", GdPreferences.get(context, "COMP_CODE", "NA"));
            content.putParamKey("IV_ASC_CODE", GdPreferences.get(context, "ASC_CODE", "NA"));
            content.putParamKey("IV_IF_USERID", GdPreferences.get(context, "USER_ID", "NA"));
            // These two values tie the signature to the result just accepted; they come from that
            // response, so this call must follow a successful result post.
            content.putParamKey("IV_TEMP_OBJECT_ID", evTempObjectId);
            content.putParamKey("IV_SEQ", evSeq);
            content.putParamKey("ENCODED_FILE", mBurninSignImage);

            GdBurninSignSaveCertHubParameters param = new GdBurninSignSaveCertHubParameters();
            param.setURL("/security/gspn/gdBurnInSignatureSave");
            param.setRequestBody(content.build());

            //Url #1 for send
            GdBurninWebRequester webreq = new GdBurninWebRequester(context);
            webreq.setParameter(param);
            boolean isSuccess = webreq.post();

            if(isSuccess) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Sending Burnin success", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while sending burnin image");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private String getMaintenanceMode(Context context) {
        // An unset preference reads as "false", and the match ignores case, so "FALSE" also gives
        // "X"; any other value asks Utils for the repair state.
        if (GdPreferences.get(context, "SUPPORT_MAINTENANCE_MODE", "false").equalsIgnoreCase("false")) {
            return "X";
        }
        // "Y" when the device reports user repair mode, "N" otherwise; "X" above means the mode is
        // not supported at all.
        if (Utils.isDeviceUserRepairMode(context)) {
            return "Y";
        } else {
            return "N";
        }
    }

    private String getOSVer() {
        String OSVer = android.os.Build.VERSION.RELEASE;
        Log.i(TAG, "getOSVer : " + OSVer);
        // Keeps at most four characters, so "12.1.3" becomes "12.1", "10.0.1" becomes "10.0", and
        // "13" is unchanged.
        if(OSVer.length() > 4) {
            Log.i(TAG, "getOSVer - length > 4");
            OSVer = OSVer.substring(0, 4);
            Log.i(TAG, "getOSVer - after OSVer : " + OSVer);
        }
        return OSVer;
    }    
}
