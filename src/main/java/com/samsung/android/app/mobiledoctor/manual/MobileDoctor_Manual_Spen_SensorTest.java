/*
 * Runs a manual S Pen sensor self-test and reports PASS, FAIL, user skip or not-supported through
 * the shared diagnostics result. onCreate checks a floating-feature spec string and device flags,
 * builds the screen and registers a receiver for the pen-insert broadcast. That receiver posts
 * delayed messages to a handler built in onResume, which shows the start button only while the pen
 * is inserted. Start binds to a remote pen service, sends one self-test command over a Messenger,
 * and the reply handler hands the newline-separated result to addTransactionLog, which fills the
 * views and passes the test on a PASS verdict.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

@DiagnosticsUnitAnno(
        DiagCode = "AR2",
        DiagOrder = 30452,
        DiagType = DiagType.MANUAL,
        Repair = false
)

public class MobileDoctor_Manual_Spen_SensorTest extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_Spen_SensorTest";
    /**
     * Request id whose replies are displayed; requestCommand numbers requests from 0 on each new
     * connection.
     */
    private static final String RESULT_DATA = "0";
    private boolean isSendResult = false;

    /**
     * Message codes for mMenuHandler: HIDE_MENU_BAR reveals the start button and SPEN_NOT_INSERT
     * hides it and asks for the pen.
     */
    private static final int HIDE_MENU_BAR = 0;
    private static final int SPEN_NOT_INSERT = 1;

    private AlertDialog mDialog;
    /**
     * Last self-test result with its newlines turned into '|'.
     */
    private String mResultData = "";
    ProgressBar progressBar_circle;
    TextView tv_sensor;
    TextView tv_acc1_info;
    TextView tv_acc2_info;
    TextView tv_acc3_info;
    TextView tv_gyro1_info;
    TextView tv_gyro2_info;
    TextView tv_gyro3_info;
    TextView tv_result_info;
    Button btn_start;
    View R_Layer;
    /**
     * These four fields hold the most recent reply read by the reply handler in requestCommand.
     */
    Boolean isSuccess = false;
    Object requestId = null;
    Object resultValue = null;
    Object errorMsg = null;
    /**
     * Guards registration so onDestroy unregisters the receiver only if onCreate registered it.
     */
    boolean mIsRegistered = false;
    boolean isInserted = false;
    private Handler mMenuHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it has handled creation, no layout or receiver is set up
        // here.
        if (handleOnCreate()) return;

        String spenSpec = "";
        isSendResult = false;
        boolean exception = false;

        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch for builds
        // lacking the feature class; either failure marks the test as not supported below.
        try {
            spenSpec = SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC", "");
        } catch (NoClassDefFoundError e) {
            exception = true;
            e.printStackTrace();
            Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC");
        } catch (Exception e) {
            exception = true;
            e.printStackTrace();
            Log.i(TAG, "Exception SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC");
        }
        Log.i(TAG, "configSpec : " + spenSpec);

        // Supported only if not excluded, the device has a pen, the spec names "davinci", or names
        // "canvas" on an SDK above Q; for example "canvas" on SDK 29 (Q itself) yields NS.
        if (isExceptedTest(getDiagCode()) == true
                || !DeviceInfoManager.mSpen
                || !(spenSpec.contains("davinci") || (spenSpec.contains("canvas") && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q))
                || exception) {
            Log.i(TAG, "Not Support Spen feature - N/A");
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
            finish();
            return;
        }

        setContentView(R.layout.spen_sensor);
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        tv_sensor = (TextView) findViewById(R.id.tv_spen_sensor);
        tv_acc1_info = (TextView) findViewById(R.id.tv_acc1);
        tv_acc2_info = (TextView) findViewById(R.id.tv_acc2);
        tv_acc3_info = (TextView) findViewById(R.id.tv_acc3);
        tv_gyro1_info = (TextView) findViewById(R.id.tv_gyro1);
        tv_gyro2_info = (TextView) findViewById(R.id.tv_gyro2);
        tv_gyro3_info = (TextView) findViewById(R.id.tv_gyro3);
        tv_result_info = (TextView) findViewById(R.id.tv_result_info);

        btn_start = (Button) findViewById(R.id.btn_start);
        // The start button stays hidden until an insert broadcast reports the pen present.
        btn_start.setVisibility(View.INVISIBLE);
        tv_sensor.setBackgroundColor(Color.TRANSPARENT);

        R_Layer = findViewById(R.id.relativeLayer);
        progressBar_circle = (ProgressBar) findViewById(R.id.progressBar_circle);
        // The progress layer stays hidden until the service connects and a command is in flight.
        R_Layer.setVisibility(View.GONE);

        // Register receiver to know when the S-Pen is inserted or removed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.pen.INSERT");
        if (!mIsRegistered) {
            mIsRegistered = true;
            // From O on, the flagged overload is used so the receiver is exported and can get the
            // broadcast from the system side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    private boolean addTransactionLog(Object requestId, Object value) {
        String id = requestId.toString();
        String result = value.toString();
        Log.i(TAG, "[id] : " + id);

        switch (id) {
            case RESULT_DATA:
                // For example "PASS\na\nb" is stored as "PASS|a|b".
                mResultData = result.replaceAll("\n", "|");

                // Indexes 0 through 6 are read, so the value must have at least seven lines.
                String[] separate = result.split("\n");

                tv_acc1_info.setText(separate[1]);
                tv_acc2_info.setText(separate[2]);
                tv_acc3_info.setText(separate[3]);
                tv_gyro1_info.setText(separate[4]);
                tv_gyro2_info.setText(separate[5]);
                tv_gyro3_info.setText(separate[6]);
                tv_result_info.setText(separate[0]);

                // When the verdict line contains "PASS", PASS is recorded and the activity closes.
                // Otherwise the red verdict stays on screen for the user to retry, fail or skip.
                if (separate[0].contains("PASS")) {
                    tv_result_info.setBackgroundColor(Color.rgb(39, 158, 255));
                    Toast.makeText(MobileDoctor_Manual_Spen_SensorTest.this, R.string.pass, Toast.LENGTH_SHORT).show();
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                    finish();
                } else {
                    tv_result_info.setBackgroundColor(Color.rgb(255, 99, 93));
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Each call builds a fresh connection with its own request counter, binds to the pen service,
     * and the self-test is sent once the binding comes up.
     */
    private void doInterfaceTest() {
        final ServiceConnection connection = new ServiceConnection() {

            // Per-connection request counter; it starts at 0 and is bumped after each send.
            private int mReqId = 0;

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "onServiceConnected : " + className + ", " + service);

                Messenger messenger = new Messenger(service);

                // The progress layer shows while waiting; the reply handler hides it only when the
                // reply reports success.
                R_Layer.setVisibility(View.VISIBLE);
                requestCommand(messenger, BindingApiConstants.CMD_SELF_TEST);

                // Unbinding right after sending does not stop the reply, which comes back through
                // the replyTo Messenger rather than through the connection.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "onServiceDisconnected : " + className);

            }

            private void requestCommand(Messenger messenger, String command) {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(BindingApiConstants.BUNDLE_KEY_CMD, command);
                bundle.putInt(BindingApiConstants.BUNDLE_KEY_REQUEST_ID, mReqId);

                msg.setData(bundle);
                // Handler() binds to the calling thread's Looper; onServiceConnected runs on the
                // main thread, so replies are handled there and may touch views.
                msg.replyTo = new Messenger(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle data = msg.getData();
                        isSuccess = data.getBoolean(BindingApiConstants.BUNDLE_KEY_IS_SUCCESS);
                        requestId = data.get(BindingApiConstants.BUNDLE_KEY_REQUEST_ID);
                        resultValue = data.get(BindingApiConstants.BUNDLE_KEY_RESULT_VALUE);
                        errorMsg = data.get(BindingApiConstants.BUNDLE_KEY_ERROR_MSG);

                        String result = "isSuccess=" + isSuccess + " reqId=" + requestId + " value=" + resultValue + " errorMsg=" + errorMsg;
                        Log.i(TAG, "handleMessage : " + result);

                        // A failed reply only logs; the progress layer stays visible and the user
                        // must pick fail or skip.
                        if (isSuccess) {
                            R_Layer.setVisibility(View.GONE);
                            addTransactionLog(requestId, resultValue);
                        }
                    }
                });

                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "onServiceConnected : e=" + e, e);
                }
                // With one command per connection, each self-test goes out with id 0, which
                // matches RESULT_DATA.
                mReqId++;
            }
        };

        try {
            Intent intent = new Intent();
            intent.setClassName("com.samsung.android.service.aircommand",
                    "com.samsung.android.service.aircommand.remotespen.external.RemoteSpenBindingService");
            Log.i(TAG, "doInterfaceTest : tring to bind..");
            // A false return means the binding could not be made; it is only logged, so the screen
            // waits with no feedback.
            boolean ret = bindService(intent, connection, BIND_AUTO_CREATE);
            Log.i(TAG, "doInterfaceTest : ret=" + ret);
        } catch (SecurityException se) {
            Log.e(TAG, "doInterfaceTest : Failed to start Ble Spen service " + se);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Use handler to show/hide button, msg
        mMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "msg.what : " + msg.what);
                if (msg.what == HIDE_MENU_BAR) {
                    btn_start.setVisibility(View.VISIBLE);
                    tv_sensor.setText("S Pen Sensor Test");
                    Toast.makeText(MobileDoctor_Manual_Spen_SensorTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_SENSOR_GUIDE1), Toast.LENGTH_LONG).show();
                } else if (msg.what == SPEN_NOT_INSERT) {
                    btn_start.setVisibility(View.INVISIBLE);
                    tv_sensor.setText("Please Insert S-Pen");
                    Toast.makeText(MobileDoctor_Manual_Spen_SensorTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_CHARGE_GUIDE2), Toast.LENGTH_LONG).show();
                }
            }
        };
        super.onResume();
        handleOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mDialog)
            mDialog.dismiss();
        if (mIsRegistered) {
            mIsRegistered = false;
            // Matches the single registration in onCreate, so the receiver is removed once.
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.samsung.pen.INSERT".equals(intent.getAction())) {

                //Spen is inserted into Device
                isInserted = intent.getBooleanExtra("penInsert", false);
                if (isInserted) {
                    Log.i(TAG, "isInsertPen attached ");
                    // Waits 500 ms before updating the UI through mMenuHandler.
                    mMenuHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR, 500);
                } else {
                    Log.i(TAG, "isInsertPen dettached");
                    mMenuHandler.sendEmptyMessageDelayed(SPEN_NOT_INSERT, 500);

                }
            }
        }
    };

    /**
     * Runs cmd with /sys/class/sec/sec_epen as working directory and returns its standard output,
     * each line ending in "\n". On any exception it logs and returns whatever was read so far,
     * which may be an empty string.
     */
    public String shellCommand(String[] cmd) {

        StringBuffer result = new StringBuffer();
        String line = null;
        File path = new File("/sys/class/sec/sec_epen");
        try {
            Process process = Runtime.getRuntime().exec(cmd, null, path);


            BufferedReader buffreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // read all line to result
            while ((line = buffreader.readLine()) != null) {
                result.append(line + "\n");
            }
            process.destroy();

        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd + "] command");
        }

        String multiLine = result.toString();
        Log.i(TAG, "multiLine :" + multiLine);
        return multiLine;
    }

    /**
     * Fail and skip record their result and close; start launches the service test; any other view
     * goes to the base handler.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                Toast.makeText(MobileDoctor_Manual_Spen_SensorTest.this, R.string.fail, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                MobileDoctor_Manual_Spen_SensorTest.this.finish();
                break;
            case R.id.btn_skip:
                Toast.makeText(MobileDoctor_Manual_Spen_SensorTest.this, R.string.skip, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skipped");
                MobileDoctor_Manual_Spen_SensorTest.this.finish();
                break;
            case R.id.btn_start:
                doInterfaceTest();
                break;
            default:
                super.mOnClick(v);
        }
    }

    /**
     * Reports the result under group "AR" and item "SpenSensorTest_Result", with the same result
     * string used as message and summary.
     */
    private void setGdResult(Defines.ResultType result) {
        String msg = Utils.getResultString(result);
        GdResultTxt gdres = new GdResultTxt("AR", "SpenSensorTest_Result", msg);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdres));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any diagnostics exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int which) {
        // Ignores the bundle and index and reports only the result type.
        setGdResult(resultType);
    }
}
