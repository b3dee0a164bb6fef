package com.samsung.android.app.mobiledoctor.control;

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
import android.os.UserHandle;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.OemCommands;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import com.samsung.android.compat.SemCompat;

public class GdCpDebugScreen {

    private final String TAG = "GdCpDebugScreen";
    private OemCommands mOem;

    private final int READ_DEBUG_SCREEN = 1;
    private final int READ_DEBUG_SCREEN_FINISH = 2;
    private final int READ_NO_DEBUG_SCREEN = 3;
    private final int READ_PARSING_DEBUG_SCREEN = 4;
    private final int MAX_LINE = 50;
    private final String[] mStrings = new String[MAX_LINE];
    private ArrayList<GdDebugScreenModel> mRfInfoList = null;
    private int _rfTryCount = 0;

    public boolean isNewDebugScreen = false;
    private int mStatus = 0;
    private String mWorstEARFCN_DL = "";
    private int mWorstDiffValue = 0;
    public GdDebugScreenValues mGdDebugScreenValues = new GdDebugScreenValues();

    private static class RawData {
        private byte[] buf = null;
        private int length = 0;
        private int endIndex = 0;
        private int startIndex = 0;
        private final StringBuilder sb = new StringBuilder();
        private boolean isDisplayLog = true;
    }

    private final Handler _phoneServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OemCommands.RF_QUERT_SERVM_DONE: // response of a service mode request
                    try {
                        ++_rfTryCount;
                        int err = msg.getData().getInt("error");
                        if (err == 0) {
                            RawData rawData = new RawData();
                            rawData.buf = msg.getData().getByteArray("response");

                            if ((rawData.buf == null) || (rawData.buf.length == 0)) {
                                Log.i(TAG, "response data is null or empty. - READ_NO_DEBUG_SCREEN");
                                clearRfInfoList();
                                endServiceMode();
                                isNewDebugScreen = false;
                                mStatus = READ_NO_DEBUG_SCREEN;
                                return;
                            }

                            for (int i = 0; i < rawData.buf.length - 2; i++) {
                                byte code1 = rawData.buf[i];
                                byte code2 = rawData.buf[i + 1];
                                rawData.sb.append(String.format("%02x", rawData.buf[i])).append(" ");

                                if ((rawData.startIndex == 0) && (code1 == 0x01) && (code2 == 0x00)) {
                                    rawData.startIndex = i + 2;
                                }

                                if ((rawData.startIndex != 0 ) && (code1 == 0x02) && (code2 == 0x00)) {
                                    rawData.endIndex = i;
                                }

                                if (rawData.endIndex != 0) break;
                            }
                            Arrays.fill(mStrings, null);
                            rawData.length = rawData.endIndex - rawData.startIndex;
                            if (rawData.startIndex - rawData.length > 1) {
                                rawData.startIndex -= rawData.length + 2;
                            }

                            if (rawData.length > 0) {
                                int size = (rawData.buf.length - (rawData.startIndex - 2)) / (rawData.length + 2);
                                if (size > MAX_LINE) size = MAX_LINE;

                                int index = 0;
                                int strIndex = 0;
                                int prevIndex = rawData.startIndex - 2;
                                while (index < size) {
                                    String lineStr, tmpStr;
                                    prevIndex = prevIndex + 2;
                                    tmpStr = new String(Arrays.copyOfRange(rawData.buf, prevIndex, prevIndex + rawData.length - 1), StandardCharsets.UTF_8);
                                    lineStr = tmpStr.trim().replace("\r\n", "");

                                    if (!lineStr.isEmpty() && lineStr.length() > 3) {
                                        mStrings[strIndex] = lineStr;

                                        if (lineStr.contains("Diagnostic Debug Screen")) {
                                            if (_rfTryCount == 1) {
                                                Log.i(TAG, "READ_DEBUG_SCREEN - Including Diagnostic Debug Screen, support New Debug Screen");
                                            }

                                            isNewDebugScreen = true;
                                            mStatus = READ_DEBUG_SCREEN;
                                        }
                                        strIndex++;
                                    }
                                    prevIndex += rawData.length;
                                    index++;
                                }

                                if (!isNewDebugScreen) {
                                    endServiceMode();
                                    mStatus = READ_NO_DEBUG_SCREEN;
                                    Log.i(TAG, "READ_NO_DEBUG_SCREEN - Not supported New Debug Screen");
                                    return;
                                }
                            } else {
                                Log.i(TAG, "RF_QUERT_SERVM_DONE - length <= 0");
                            }

                            analysisString(rawData);
                        } else {
                            Log.i(TAG, "error : " + err + " / READ_NO_DEBUG_SCREEN");
                            endServiceMode();
                            isNewDebugScreen = false;
                            mStatus = READ_NO_DEBUG_SCREEN;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "phoneServiceHandler Exception : " + e.getMessage());
                        endServiceMode();
                        mStatus = READ_NO_DEBUG_SCREEN;
                        isNewDebugScreen = false;
                    }
                    break;
                case OemCommands.RF_END_SERVM_DONE: // response of the end mode request
                    Log.i(TAG, "RF_END_SERVM_DONE");

                    break;
                case OemCommands.RF_EVENT_TICK: // periodic tick to read the debug screen again
                    try {
                        sendData(OemCommands.OEM_SM_ENTER_MODE_MESSAGE, mCurModeType, (char) 0);
                    } catch (Exception e) {
                        Log.i(TAG, "RF_EVENT_TICK - Exception : " + e.getMessage());
                        endServiceMode();
                        mStatus = READ_NO_DEBUG_SCREEN;
                    }
                    break;
                default:
                    Log.i(TAG, "default : " + msg.what);
                    break;
            }
        }
    };
    private final Messenger mSvcModeMessenger = new Messenger(_phoneServiceHandler);
    private Messenger mServiceMessenger;
    private ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            Log.i(TAG, "phone service connected");
            mServiceMessenger = new Messenger(svc);
            startServiceMode(15);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "phone service disconnected");
            mServiceMessenger = null;
            _phoneServiceHandler.removeMessages(OemCommands.RF_QUERT_SERVM_DONE);
            _phoneServiceHandler.removeMessages(OemCommands.RF_EVENT_TICK);
            _phoneServiceHandler.removeCallbacks(null);
        }
    };

    public void connectToRilService(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // bindService with UserHandle for Android 11 or higher.
                UserHandle usr = null;
                try {
                    Class intentCls = Class.forName("android.os.UserHandle");
                    Method ofMethod = intentCls.getMethod("semOf", new Class[] { int.class });
                    usr = (UserHandle) ofMethod.invoke(null, 0);
                } catch (Exception e) {
                    Log.i(TAG,"Exception reflection : " + e.getMessage());
                }

                Intent intent = new Intent();
                intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
                SemCompat.semBindServiceAsUser(context, intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE, usr);
                Log.i(TAG, "connect To Ril service binding");
            } else {
                Log.i(TAG, "connect To Ril service");
                Intent intent = new Intent();
                intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
                context.bindService(intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception | Error e) {
            Log.i(TAG, "Exception or Error connect To Ril service : " + e.getMessage());
            Intent intent = new Intent();
            intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
            context.bindService(intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindSecPhoneService(Context context) {
        if (mSecPhoneServiceConnection != null) {
            try {
                context.unbindService(mSecPhoneServiceConnection);
            } catch (Exception e) {
                Log.i(TAG, "unbindSecPhoneService() ] unbindService exception : " + e.getMessage());
            }
            mSecPhoneServiceConnection = null;
            mServiceMessenger = null;
        }
    }

    private void invokeOemRilRequestRaw(byte[] data, Message result) {
        Bundle bundle = result.getData();
        bundle.putByteArray("request", data);
        result.setData(bundle);
        result.replyTo = mSvcModeMessenger;

        try {
            if (mServiceMessenger != null) {
                mServiceMessenger.send(result);
            } else {
                Log.i(TAG, "mServiceMessenger is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private char mCurModeType = OemCommands.OEM_SM_TYPE_DIAGNOSTIC;
    private void sendData(char msgType, char modeType, char modeItem) {
        byte[] data = null;

        if (mOem == null) mOem = new OemCommands();

        switch (msgType ) {
        case OemCommands.OEM_SM_ENTER_MODE_MESSAGE: // enter mode message
            if (_rfTryCount == 0) {
                Log.i(TAG, "SendData - OEM_SM_ENTER_MODE_MESSAGE");
            }
            data = mOem.getServMEnterData(msgType, modeType, modeItem, '\0');
            break;

        case OemCommands.OEM_SM_END_MODE_MESSAGE: // end mode message
            Log.i(TAG, "SendData - OEM_SM_END_MODE_MESSAGE");
            data = mOem.setEndModeData(msgType, modeType);
            break;

        default:
            Log.i(TAG, "Switch bypass - default" + msgType);
            break;
        }

        if (data == null) {
            Log.i(TAG, "err - data is null");
            return;
        }

        if (msgType == OemCommands.OEM_SM_END_MODE_MESSAGE) {
            Message msg = _phoneServiceHandler.obtainMessage(OemCommands.RF_END_SERVM_DONE);
            invokeOemRilRequestRaw(data, msg);
            return;
        }

        Message msg = _phoneServiceHandler.obtainMessage(OemCommands.RF_QUERT_SERVM_DONE);
        invokeOemRilRequestRaw(data, msg);
    }

    private void makeDebugScreenModel(GdDebugScreenModel dbgModel, String key, String value, RawData rawData) {
        try {
            if (key != null) {
                // Maps a debug screen key to the matching model field.
                if (key.startsWith("Band")) {
                    dbgModel.Band = value;
                } else if (key.startsWith("BW")) {
                    dbgModel.BW = value;
                    if (dbgModel.BW != null && (dbgModel.BW.contains("MHz") || dbgModel.BW.contains("Mhz"))) {
                        String[] tmp = dbgModel.BW.split("M");
                        dbgModel.BW = tmp[0];
                    }
                } else if (key.startsWith("EN-DC")) {
                    dbgModel.EN_DC = value;
                } else if (key.startsWith("EARFCN")) {
                    dbgModel.EARFCN_DL = value;
                } else if (key.startsWith("CellId")) {
                    dbgModel.CellID = value;
                } else if (key.startsWith("RSRP0")) {
                    dbgModel.RSRP0 = Integer.parseInt(value);
                } else if (key.startsWith("RSRP1")) {
                    dbgModel.RSRP1 = Integer.parseInt(value);
                } else if (key.startsWith("RSRP2")) {
                    dbgModel.RSRP2 = Integer.parseInt(value);
                } else if (key.startsWith("RSRP3")) {
                    dbgModel.RSRP3 = Integer.parseInt(value);
                } else if (key.startsWith("RSRQ")) {
                    dbgModel.RSRQ = Integer.parseInt(value);
                } else if (key.startsWith("RSSI")) {
                    dbgModel.RSSI = Integer.parseInt(value);
                } else if (key.startsWith("SINR")) {
                    dbgModel.SINR = Double.parseDouble(value);
                } else if (key.startsWith("RPLMN") || key.startsWith("PLMN")) {
                    dbgModel.RPLMN = value;
                } else if (key.startsWith("TAC")) {
                    dbgModel.TAC = value;
                } else if (key.startsWith("AvgRSRP")) {
                    dbgModel.AvgRSRP = Integer.parseInt(value);
                } else if (key.startsWith("AvgRSRQ")) {
                    dbgModel.AvgRSRQ = Integer.parseInt(value);
                } else if (key.startsWith("Diff")) {
                    dbgModel.Diff = Integer.parseInt(value);
                } else if (key.startsWith("RestrictDCNR")) {
                    dbgModel.RestrictDCNR = value;
                } else if (key.startsWith("PCI")) {
                    dbgModel.PCI = value;
                }
                mStatus = READ_PARSING_DEBUG_SCREEN;
            }
        } catch (Exception e) {
            if (rawData.isDisplayLog) {
                Log.i(TAG, "makeDebugScreenModel() ] Exception - size of response raw data: " + (rawData.buf == null ? "null" : rawData.buf.length) +
                        " / length: " + rawData.length + " / startIndex: " + rawData.startIndex +
                        " / endIndex: " + rawData.endIndex + " / hex: " + rawData.sb);
                rawData.isDisplayLog = false; // for logging only once
            }

            Log.i(TAG, "makeDebugScreenModel() ] Exception at Key: " + key + " / value: " + value + " / Exception: " + e.getMessage());
            mStatus = READ_NO_DEBUG_SCREEN;
        }
    }

    private StringBuilder mAvgModelStringBuild;
    private void analysisString(RawData rawData) {
        String tmpStr = null;
        GdDebugScreenModel model = new GdDebugScreenModel();

        if (mStrings.length > 0 && mStrings[0] != null && mStrings[0].contains("endServiceMode")) {
            Log.i(TAG, "End Service Mode in analysisString");
            return;
        }

        try {
            for (String str : mStrings) {
                if (str != null && !str.trim().isEmpty()) {
                    tmpStr = str.replace(": ", ":");
                    Pattern p = Pattern.compile(":");
                    Matcher m = p.matcher(str);

                    int count = 0;
                    while (m.find()) {
                        count++;
                    }

                    if (count == 1) {
                        int length = 0;
                        String[] Kvs = tmpStr.split(":", length);
                        if (Kvs.length == 2) {
                            if (Kvs[0].contains("/") || Kvs[0].contains("(")) {
                                String[] analyKeys = Kvs[0].split("[/()]");
                                String[] analyValues = Kvs[1].split("[/()]");

                                for (int i = 0; i < analyKeys.length && i < analyValues.length; i++)
                                {
                                    makeDebugScreenModel(model, analyKeys[i], analyValues[i], rawData);
                                }
                            }
                            else {
                                String key = Kvs[0].trim();
                                String value = Kvs[1].trim();
                                makeDebugScreenModel(model, key, value, rawData);
                            }
                        } else {
                            Log.i(TAG, "Wrong Kvs.length");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "analysisString() ] Exception : " + e.getMessage());
        }

        if (mRfInfoList == null) {
            mRfInfoList = new ArrayList<>();
        }

        if (model.EARFCN_DL != null && !model.EARFCN_DL.contentEquals("0")) {
            if (Math.abs(mWorstDiffValue) < Math.abs(model.Diff)) {
                mWorstDiffValue = model.Diff;
                mWorstEARFCN_DL = model.EARFCN_DL;
                Log.i(TAG, "Worst Diff Value: " + mWorstDiffValue + ", EARFCN_DL: " + mWorstEARFCN_DL);
            }

            mRfInfoList.add(model);
        }

        if (mRfInfoList.size() >= 30 || _rfTryCount >= 30) {

            Log.i(TAG, "analysisString() ] RfInfoList.size() = " + mRfInfoList.size());
            Log.i(TAG, "analysisString() ] _rfTryCount = " + _rfTryCount);

            int count = 0;
            GdDebugScreenModel sumModel = new GdDebugScreenModel();
            for (GdDebugScreenModel item : mRfInfoList) {
                if (mWorstEARFCN_DL.isEmpty()) {
                    Log.i(TAG, "Not exist valid worst EARFCN_DL value, set last item");
                    sumModel.setLastModel(mRfInfoList.get(mRfInfoList.size()-1));
                    break;
                } else if (mWorstEARFCN_DL.equals(item.EARFCN_DL)) {
                    sumModel.addTo(item);
                    count++;
                }
            }

            Log.i(TAG, "sumModel : " + sumModel.toJsonString());

            GdDebugScreenModel avgModel = sumModel.getAverage(count);
            String avgModelJsonStr = avgModel.toJsonString();
            Log.i(TAG, "avgModel : " + avgModelJsonStr);
            mAvgModelStringBuild = new StringBuilder(avgModelJsonStr);

            if (mGdDebugScreenValues != null) {
                mGdDebugScreenValues.EARFCN_DL = avgModel.EARFCN_DL;
                mGdDebugScreenValues.AvgRSRP = avgModel.AvgRSRP;
                mGdDebugScreenValues.AvgRSRQ = avgModel.AvgRSRQ;
                mGdDebugScreenValues.AntRSRPDiff = avgModel.Diff;
                mGdDebugScreenValues.PLMN = avgModel.RPLMN;
                mGdDebugScreenValues.Band = avgModel.Band;
                mGdDebugScreenValues.RestrictDCNR = avgModel.RestrictDCNR;

                Log.i(TAG, "ScreenValues - AvgRSRP: " + mGdDebugScreenValues.AvgRSRP + " / AvgRSRQ: " + mGdDebugScreenValues.AvgRSRQ + " / "
                    + "PLMN: " + mGdDebugScreenValues.PLMN + " / Band: " + mGdDebugScreenValues.Band + " / "
                    + "EARFCN_DL: " + mGdDebugScreenValues.EARFCN_DL + " / AntRSRPDiff: " + mGdDebugScreenValues.AntRSRPDiff + " / RestrictDCNR: " + mGdDebugScreenValues.RestrictDCNR);
            }

            endServiceMode();
            mStatus = READ_DEBUG_SCREEN_FINISH;

        } else {
            _phoneServiceHandler.sendEmptyMessageDelayed(OemCommands.RF_EVENT_TICK, 500);
        }
    }

    private void startServiceMode(int... params) {
        mGdDebugScreenValues.EndService = false;

        _rfTryCount = 0;
        if (mOem == null) mOem = new OemCommands();
        if (mRfInfoList == null) mRfInfoList = new ArrayList<>();
        else {
            clearRfInfoList();
        }

        if (params == null || params.length <= 0) return;

        try {
            Log.i(TAG, "startServiceMode() ] Mode Type : OemCommands.OEM_SM_TYPE_DIAGNOSTIC");
            // 1. Try with OEM_SM_TYPE_DIAGNOSTIC first.
            sendData(OemCommands.OEM_SM_ENTER_MODE_MESSAGE, OemCommands.OEM_SM_TYPE_DIAGNOSTIC, (char) 0);
        } catch (Exception e1) {
            Log.i(TAG, "startServiceMode() ] Exception : " + e1.getMessage());
            Log.i(TAG, "startServiceMode() ] Mode Type : OemCommands.OEM_SM_TYPE_TEST_MANUAL");
            // 2. If the first try failed, try again with TEST_MANUAL.
            mCurModeType = OemCommands.OEM_SM_TYPE_TEST_MANUAL;
            sendData(OemCommands.OEM_SM_ENTER_MODE_MESSAGE, OemCommands.OEM_SM_TYPE_TEST_MANUAL, (char) 0);
        }
    }

    private void clearRfInfoList() {
        if (mRfInfoList != null && !mRfInfoList.isEmpty()) {
            mRfInfoList.clear();
        }
    }

    public void endServiceMode() {
        clearRfInfoList();
        if (mCurModeType == OemCommands.OEM_SM_TYPE_DIAGNOSTIC) {
            Log.i(TAG, "endServiceMode() ] Mode Type : OemCommands.OEM_SM_TYPE_DIAGNOSTIC");
        } else {
            Log.i(TAG, "endServiceMode() ] Mode Type : OemCommands.OEM_SM_TYPE_TEST_MANUAL");
        }

        sendData(OemCommands.OEM_SM_END_MODE_MESSAGE, mCurModeType, (char) 0);
        mGdDebugScreenValues.EndService = true;
    }

    public boolean isExistNewDebugScreen() {
        return isNewDebugScreen;
    }

    public int getStatus() {
        return mStatus;
    }

    public StringBuilder getAvgModelSb() {
        return mAvgModelStringBuild;
    }

    public static class GdDebugScreenValues {
        public int AvgRSRP;
        public int AvgRSRQ;
        public String PLMN = "";
        public String Band = "";
        public String EARFCN_DL = "";
        public int AntRSRPDiff;
        public String RestrictDCNR = "NA";
        public boolean EndService;
    }

    private class GdDebugScreenModel {
        public String Band = "";
        public String BW = "";
        public String EN_DC = "";
        public String EARFCN_DL = "";
        public String CellID = "";
        public String PCI = "";
        public String RPLMN = "";
        public String TAC = "";
        public String RestrictDCNR = "NA";

        public int RSRP0;
        public int RSRP1;
        public int RSRP2;
        public int RSRP3;
        public int RSRQ;
        public int RSSI;
        public double SINR;
        public int AvgRSRP;
        public int AvgRSRQ;
        public int Diff; // antenna RSRP difference
        private int nValidCountAntDiff = 0;

        public GdDebugScreenModel() {
        }

        public void setLastModel(GdDebugScreenModel model) {
            this.RSRQ = model.RSRQ;
            this.RSSI = model.RSSI;
            this.AvgRSRP = model.AvgRSRP;
            this.AvgRSRQ = model.AvgRSRQ;
            this.RSRP0 = model.RSRP0;
            this.RSRP1 = model.RSRP1;
            this.RSRP2 = model.RSRP2;
            this.RSRP3 = model.RSRP3;
            this.Diff = model.Diff;

            this.Band = model.Band;
            this.BW = model.BW;
            this.EN_DC = model.EN_DC;
            this.EARFCN_DL = model.EARFCN_DL;
            this.CellID = model.CellID;
            this.PCI = model.PCI;
            this.RPLMN = model.RPLMN;
            this.TAC = model.TAC;
            this.RestrictDCNR = model.RestrictDCNR;
         }

        public void addTo(GdDebugScreenModel model) {
            this.RSRQ += model.RSRQ;
            this.RSSI += model.RSSI;
            this.AvgRSRP += model.AvgRSRP;
            this.AvgRSRQ += model.AvgRSRQ;
            this.RSRP0 += model.RSRP0;
            this.RSRP1 += model.RSRP1;
            this.RSRP2 += model.RSRP2;
            this.RSRP3 += model.RSRP3;
            if (model.Diff != 0) {
                this.Diff += model.Diff;
                this.nValidCountAntDiff++;
            }

            this.Band = model.Band;
            this.BW = model.BW;
            this.EN_DC = model.EN_DC;
            this.EARFCN_DL = model.EARFCN_DL;
            this.CellID = model.CellID;
            this.PCI = model.PCI;
            this.RPLMN = model.RPLMN;
            this.TAC = model.TAC;
            this.RestrictDCNR = model.RestrictDCNR;
        }

        public GdDebugScreenModel getAverage(int cnt) {
            GdDebugScreenModel model = new GdDebugScreenModel();

            try {
                if (cnt <= 0) {
                    model.RSRQ = this.RSRQ;
                    model.RSSI = this.RSSI;
                    model.AvgRSRP = this.AvgRSRP;
                    model.AvgRSRQ = this.AvgRSRQ;
                    model.CellID = this.CellID;
                    model.RSRP0 = this.RSRP0;
                    model.RSRP1 = this.RSRP1;
                    model.RSRP2 = this.RSRP2;
                    model.RSRP3 = this.RSRP3;
                } else {
                    model.RSRQ = (int) ((double) this.RSRQ / (double) cnt);
                    model.RSSI = (int) ((double) this.RSSI / (double) cnt);
                    model.AvgRSRP = (int) ((double) this.AvgRSRP / (double) cnt);
                    model.AvgRSRQ = (int) ((double) this.AvgRSRQ / (double) cnt);
                    model.CellID = this.CellID;
                    model.RSRP0 = (int) ((double) this.RSRP0 / (double) cnt);
                    model.RSRP1 = (int) ((double) this.RSRP1 / (double) cnt);
                    model.RSRP2 = (int) ((double) this.RSRP2 / (double) cnt);
                    model.RSRP3 = (int) ((double) this.RSRP3 / (double) cnt);
                }

                Log.i(TAG, "getAverage() - ValidCountAntDiff : " + nValidCountAntDiff);
                if (this.nValidCountAntDiff <= 0) model.Diff = this.Diff;
                else model.Diff = (int) ((double) this.Diff / (double) this.nValidCountAntDiff);
                model.Band = this.Band;
                model.BW = this.BW;
                model.EN_DC = this.EN_DC;
                model.EARFCN_DL = this.EARFCN_DL;
                model.CellID = this.CellID;
                model.PCI = this.PCI;
                model.RPLMN = this.RPLMN;
                model.TAC = this.TAC;
                model.RestrictDCNR = this.RestrictDCNR;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return model;
        }

        public String toJsonString() {
            JSONObject jsonAdd = new JSONObject();
            try {
                jsonAdd.put("EARFCN_DL", this.EARFCN_DL);
                jsonAdd.put("EARFCN_UL", "0");
                jsonAdd.put("BW", this.BW);
                jsonAdd.put("Band", this.Band);
                jsonAdd.put("PCI", this.PCI);
                jsonAdd.put("RSRP", this.RSRP0); // RSRP0 is reported as RSRP
                jsonAdd.put("RSRQ", this.RSRQ);
                jsonAdd.put("RSCP", "0");
                jsonAdd.put("RSSI", this.RSSI);
                jsonAdd.put("AvgRSRP", this.AvgRSRP);
                jsonAdd.put("AvgRSRQ", this.AvgRSRQ);
                jsonAdd.put("AvgRSCP", "0");
                jsonAdd.put("AvgEcIo", "0");
                jsonAdd.put("ANT", "0");
                jsonAdd.put("PLMN", this.RPLMN);
                jsonAdd.put("CellID", this.CellID);
                jsonAdd.put("RestrictDCNR", this.RestrictDCNR);
                jsonAdd.put("DIFF", this.Diff);
            } catch (JSONException e) {
                Log.i(TAG, e.toString());
            }

            return jsonAdd.toString();
        }
    }
}
