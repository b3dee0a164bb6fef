/*
 * Drives the burn-in compensation flow in three phases: onCreate checks the model and real screen
 * size and either shows an error state or opens the signing screen; onActivityResult stores the
 * signature and opens the station link; startAction then dispatches each station message. Drawing
 * commands run on the UI thread and set the patch view's sendToDoneSignal before changing the
 * patch, so the view answers once it has drawn. The patch parameters live in public and static
 * fields that PatchView10bit and the compensation tasks read. Every exit path ends in
 * reportFinishCode, which notifies DIAG_MANAGER with BURN_IN_CAL_FINISHED and the code.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.BluetoothServer;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.BurninCompensatorContext;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.BurninDevice;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.FinishCode;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.IReceiveListener;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.MAFPCContext;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.NetworkNode;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.NetworkReceiver;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.NetworkSender;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.POCContext;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.PatchView10bit;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.UDPClient;
import com.samsung.android.app.mobiledoctor.signpad.mobiledoctor_signpad_burnin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Burn-in compensation screen, started with Defines.ACTION_BURN_IN_CAL. The customer first signs the
 * burn-in terms (the image is uploaded with the session result). The screen then links to the
 * measuring station: over UDP when the start names it (extras STATION_IP, STATION_PORT), else as the
 * Bluetooth server that the station joins, and greets it with "ClientInfo_" and the model. The
 * station's messages are text, fields joined by '_':
 * GRAY_level_channel (0 R, 1 G, 2 B, 3 W), CALI, CALI2_r_g_b, CALIEDGE_x and
 * PART_columns_rows_column_row show a patch and are answered "Done" once it is drawn;
 * FILESEND_size_name is answered "Done" and followed by the file's packets; ERASE turns the panel's
 * old compensation off and APPLY writes the file last received, each answered "Done" after the
 * screen off/on cycle. Finish, Close or the result popup reports the finish code to the host.
 */
public class MobileDoctorManualBurnInCalTest extends MobileDoctorBaseActivity implements IReceiveListener {
    private static final String TAG = "MobileDoctorManualBurnInCalTest";
    private static final int REQUEST_SIGNPAD = 1;

    /**
     * Static atomics so that code outside this instance can switch the wake lock handling: the
     * first makes onResume and onPause leave the lock alone, the second only stops onPause from
     * releasing it.
     */
    public static final AtomicBoolean doNotRunOnOffFunction = new AtomicBoolean(false);
    public static final AtomicBoolean doNotReleaseWakeLockOnPause = new AtomicBoolean(false);
    /**
     * Shared patch state: mGray is the 8-bit level of the full-screen patch, showingRGBW its
     * channel (0 R, 1 G, 2 B, 3 all), nShowCompensated is 1 while the toggle is checked.
     */
    public static BurninDevice mBurninDevice;
    public static int mGray = 245;
    public static int nShowCompensated = 0;
    public static int showingRGBW = 0;

    public Context mContext;
    public PatchView10bit mPatchView;
    public PowerManager.WakeLock wakeLock;
    public Button mButtonClose;
    public Button mButtonFinish;
    public ToggleButton mToggleButton;
    public TextView mTextViewComment;
    /**
     * Starts as FINISH_NO_TEST and holds the last error from showError, which the Close button
     * then reports.
     */
    public int mFinishCode = FinishCode.FINISH_NO_TEST;
    /**
     * Filled by CALI2, CALIEDGE and PART before the patch view redraws; partModeEnable stays true
     * once a PART message arrives.
     */
    public int caliR, caliG, caliB;
    public float caliX;
    public boolean partModeEnable = false;
    public int partWidthCount = 1, partHeightCount = 1, partWidthIndex = 0, partHeightIndex = 0;
    private NetworkNode mNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }
        mContext = this;
        setContentView(R.layout.burnin_cal);
        // A screen-bright lock keeps the panel lit during measurement; it is acquired in onResume,
        // not here.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        // Index 0 puts the patch beneath the comment and buttons in the RelativeLayout's drawing
        // order.
        mPatchView = new PatchView10bit(this, this);
        ((RelativeLayout) findViewById(R.id.burnin_root)).addView(mPatchView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextViewComment = (TextView) findViewById(R.id.burnin_comment);
        mButtonClose = (Button) findViewById(R.id.burnin_close);
        mButtonFinish = (Button) findViewById(R.id.burnin_finish);
        mToggleButton = (ToggleButton) findViewById(R.id.burnin_toggle);
        // Close reports FINISH_CLOSE when no error was recorded, otherwise the recorded error,
        // e.g. FINISH_ERROR_RESOLUTION.
        mButtonClose.setOnClickListener(v -> finishWithCode(mFinishCode == FinishCode.FINISH_NO_TEST ? FinishCode.FINISH_CLOSE : mFinishCode));
        mButtonFinish.setOnClickListener(v -> finishWithCode(FinishCode.FINISH_NORMAL));

        mBurninDevice = BurninDevice.getInstance();
        mBurninDevice.setModelName(Build.MODEL);
        // The toggle shows the panel with its compensation on or off; MAFPC panels have no POC switch.
        mToggleButton.setOnCheckedChangeListener((button, isChecked) -> {
            nShowCompensated = isChecked ? 1 : 0;
            POCContext.enablePOC2_nodelay(isChecked);
            refresh(false);
        });
        if (BurninDevice.getVectorType() == BurninCompensatorContext.VECTORTYPE_MAFPC) {
            mToggleButton.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The real display size, including system bars, is kept in static fields of
        // BurninCompensatorContext.
        BurninCompensatorContext.DISPLAY_W = metrics.widthPixels;
        BurninCompensatorContext.DISPLAY_H = metrics.heightPixels;
        int support = BurninDevice.checkSupportModel(Build.MODEL);
        int[] resolution = mBurninDevice.getScreenResolution();
        Log.i(TAG, "model " + Build.MODEL + " support " + support + " display " + metrics.widthPixels + "x" + metrics.heightPixels);
        // A negative support value means unsupported and zero means an update is needed; a
        // positive value still needs getScreenResolution to equal the real size, so 1440x3088
        // reported against a real 1080x2316 gives the resolution error. Only a match opens the
        // signing screen; each error leaves just Close.
        if (support < 0) {
            showError(FinishCode.FINISH_ERROR_UNSUPPORT);
        } else if (support == 0) {
            showError(FinishCode.FINISH_ERROR_NEEDUPDATE);
        } else if (resolution[0] != metrics.widthPixels || resolution[1] != metrics.heightPixels) {
            showError(FinishCode.FINISH_ERROR_RESOLUTION);
        } else {
            startActivityForResult(new Intent(this, mobiledoctor_signpad_burnin.class), REQUEST_SIGNPAD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGNPAD) {
            return;
        }
        // Backing out of signing, or returning no data, ends the flow as FINISH_DISAGREE.
        if (resultCode != RESULT_OK || data == null) {
            finishWithCode(FinishCode.FINISH_DISAGREE);
            return;
        }
        // The signature is kept in GdGlobal as the "contents" string for the session upload.
        GdGlobal.mBurninSignImage = data.getStringExtra("contents");
        connectStation();
    }

    private void connectStation() {
        final String greeting = "ClientInfo_" + Build.MODEL;
        String stationIp = getIntent().getStringExtra("STATION_IP");
        // An STATION_IP extra selects UDP; a missing STATION_PORT becomes 0. A name that does not
        // resolve leaves the screen in the error state with FINISH_NO_TEST.
        if (stationIp != null) {
            UDPClient client = UDPClient.newInstance();
            try {
                client.init(InetAddress.getByName(stationIp), getIntent().getIntExtra("STATION_PORT", 0), greeting, this);
            } catch (IOException e) {
                Log.e(TAG, "station address " + stationIp + " : " + e);
                showError(FinishCode.FINISH_NO_TEST);
                return;
            }
            mNode = client;
        } else {
            BluetoothServer server = BluetoothServer.newInstance(this, Build.MODEL);
            // Over Bluetooth the greeting is sent when the station connects; over UDP it is handed
            // to init instead.
            server.setOnConnected(connected -> {
                if (connected) {
                    new NetworkSender().send(greeting);
                }
            });
            mNode = server;
        }
        mNode.setReceiveListener(this);
        // Files from the station land where the tasks' "/sdcard/" names point on the device.
        mNode.targetFolder = Environment.getExternalStorageDirectory().getPath() + "/";
        // The listener and folder are set before start() so they are in place when the link
        // begins.
        mNode.start();
    }

    /**
     * Runs on the link's receiving thread; a file is read on it before the next message.
     */
    @Override
    public void startAction(String code) {
        Log.i(TAG, "station: " + code);
        // Examples: "PART_4_3_1_2" gives 4 columns, 3 rows, column 1, row 2. For
        // "FILESEND_1024_a_b.bin" the size is 1024 and the name is taken after 8+4+2 = 14
        // characters, so "a_b.bin" keeps its underscores.
        final String[] field = code.split("_");
        // Codes not listed are ignored with no reply.
        switch (field[0]) {
            case "FILESEND":
                // The reply goes out first; receiveFile then reads the packets on this same
                // thread, so the next message waits until the file is in.
                new NetworkSender().sendProcessSignal();
                new NetworkReceiver().receiveFile(Long.parseLong(field[1]), code.substring(field[0].length() + field[1].length() + 2));
                break;
            case "GRAY":
                // Parsing happens on the UI thread, so a malformed number fails there rather than
                // on the link thread.
                runOnUiThread(() -> {
                    mGray = Integer.parseInt(field[1]);
                    showingRGBW = Integer.parseInt(field[2]);
                    refresh(true);
                });
                break;
            case "CALI":
                showPatch(() -> mPatchView.setCali());
                break;
            case "CALI2":
                showPatch(() -> {
                    caliR = Integer.parseInt(field[1]);
                    caliG = Integer.parseInt(field[2]);
                    caliB = Integer.parseInt(field[3]);
                    mPatchView.setCali2();
                });
                break;
            case "CALIEDGE":
                showPatch(() -> {
                    caliX = Float.parseFloat(field[1]);
                    mPatchView.setCaliEdge();
                });
                break;
            case "PART":
                showPatch(() -> {
                    partWidthCount = Integer.parseInt(field[1]);
                    partHeightCount = Integer.parseInt(field[2]);
                    partWidthIndex = Integer.parseInt(field[3]);
                    partHeightIndex = Integer.parseInt(field[4]);
                    partModeEnable = true;
                    mPatchView.invalidate();
                });
                break;
            case "ERASE":
                runOnUiThread(() -> new BurninCompensatorContext.AFPCSuspendTask(this).execute(true));
                break;
            case "APPLY":
                runOnUiThread(this::applyReceivedFile);
                break;
        }
    }

    private void showPatch(Runnable patch) {
        runOnUiThread(() -> {
            // The flag is set before the patch setter so the draw it triggers answers the station.
            mPatchView.sendToDoneSignal = true;
            patch.run();
        });
    }

    private void applyReceivedFile() {
        // The file is the one named by the last FILESEND; APPLY without one uses whatever
        // fileNameToWrite holds.
        String received = mNode.targetFolder + mNode.fileNameToWrite;
        // MAFPC panels write to mAFPCDeviceFile through MAFPCApplyTask, all others to
        // MCADeviceFile through POCApplyTask.
        if (BurninDevice.getVectorType() == BurninCompensatorContext.VECTORTYPE_MAFPC) {
            new MAFPCContext.MAFPCApplyTask(this).execute(received, BurninCompensatorContext.mAFPCDeviceFile, null, null, "TRUE");
        } else {
            new BurninCompensatorContext.POCApplyTask(this).execute(received, BurninCompensatorContext.MCADeviceFile, "TRUE", "TRUE");
        }
    }

    /**
     * Shows the full-screen mGray patch on the channel showingRGBW; with sendDone the station gets
     * "Done" once it is drawn.
     */
    public void refresh(boolean sendDone) {
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            // For example showingRGBW 1 with mGray 245 gives (0, 245, 0), and 3 gives (245, 245,
            // 245).
            rgb[i] = (showingRGBW == i || showingRGBW == 3) ? mGray : 0;
        }
        if (sendDone) {
            mPatchView.sendToDoneSignal = true;
        }
        mPatchView.setRGB8(rgb[0], rgb[1], rgb[2], 100);
    }

    public void setErrorCodeWrite() {
        showError(FinishCode.FINISH_ERROR_WRITE);
    }

    private void showError(int finishCode) {
        // The code is only stored; the activity stays open until Close reports it.
        mFinishCode = finishCode;
        // The toggle switches the compensation of a panel that the flow goes on with.
        mToggleButton.setVisibility(View.GONE);
        mTextViewComment.setVisibility(View.VISIBLE);
        mButtonClose.setVisibility(View.VISIBLE);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void finishWithCode(int finishCode) {
        reportFinishCode(finishCode);
        finish();
    }

    private void reportFinishCode(int finishCode) {
        mFinishCode = finishCode;
        Log.i(TAG, "finish code " + finishCode);
        // Without a bound diagnostics service the code is only logged.
        if (mDiagnosticsService != null) {
            mDiagnosticsService.sendNotification("DIAG_MANAGER", new GDNotiBundle("BURN_IN_CAL_FINISHED")
                    .putString("FINISH_CODE", String.valueOf(finishCode)));
        }
    }

    /**
     * Writes the string's bytes in the platform default charset, replacing the file; a failure is
     * only logged.
     */
    public static void writeToPath(String path, String value) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "writeToPath " + path + " : " + e);
        }
    }

    public static void fileWriteString(String path, String value) {
        writeToPath(path, value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen off/on cycle of the compensation tasks handles the wake lock itself.
        if (wakeLock != null && !doNotRunOnOffFunction.get() && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A paused screen keeps the lock when either flag is set.
        if (wakeLock != null && !doNotRunOnOffFunction.get() && !doNotReleaseWakeLockOnPause.get() && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the link and drops the lock whatever the flags say.
        if (mNode != null) {
            mNode.stop();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        Log.e(TAG, "handleGdException");
    }

    /**
     * Not a diagnostic unit: leaving through the result popup only reports that the flow was closed.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int errorCode) {
        reportFinishCode(FinishCode.FINISH_CLOSE);
    }
}
