/*
 * Holds per-model connection settings (a service UUID plus start and end message marker bytes),
 * along with logging switches and a 40-second response timeout, behind a lazily created shared
 * instance. setModelName fills Uuid, SOM and EOM together. Until it is called, Uuid is null, the
 * model is Unknown and SOM and EOM hold their static default of zero.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

import java.util.UUID;

public class DeviceConfig {

    private static final String TAG = "GDBUDS_DeviceConfig";

    private static final UUID SPP_UUID_FRIDAY = UUID.fromString("00001102-0000-1000-8000-00805f9b34fd");
    private static final UUID SPP_UUID_POPCORN = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SPP_UUID_BEAN = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SPP_UUID_BERRY = UUID.fromString("2e73a4ad-332d-41fc-90e2-16bef06523f2");
    private static final byte SOM_FRIDAY = (byte)0xFE;
    private static final byte EOM_FRIDAY = (byte)0xEE;
    private static final byte SOM_POPCORN = (byte)0xFD;
    private static final byte EOM_POPCORN = (byte)0xDD;

    public UUID Uuid;
    /**
     * Static, so every DeviceConfig object shares the pair most recently chosen by setModelName,
     * and init leaves them as they were.
     */
    public static byte SOM;
    public static byte EOM;

    public boolean LOG_PRINT_DEBUG_LINE_NUMBER_TAG = true;
    public boolean LOGGING_RX_PARSING = false;
    public boolean LOGGING_RX = false;
    public boolean LOGGING_TX = false;
    public int LOGGING_PRINT_LIMITED_BYTES_NUM = 10;

    public int WAITING_TIME_MSEC_OF_RESPONSE = 40000;

    private static DeviceConfig mInstance = null;
    private ModelName mModelName = null;

    public DeviceConfig()
    {
        init();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance; the public
     * constructor can make further objects, which share the static markers.
     */
    public static synchronized DeviceConfig instance()
    {
        if(mInstance == null)
        {
            mInstance = new DeviceConfig();
        }
        return mInstance;
    }

    public void init()
    {
        mModelName = ModelName.Unknown;
        Uuid = null;
    }

    /**
     * Buds gets the FRIDAY UUID and markers, and BudsCore the BERRY UUID with POPCORN markers.
     * Every other value, Unknown and null included, gets the POPCORN UUID and markers. The log
     * prints the bytes as signed numbers, so 0xFE shows as -2.
     */
    public void setModelName(ModelName model)
    {
        mModelName = model;

        if(model == ModelName.Buds)
        {
            Uuid = SPP_UUID_FRIDAY;
            SOM = SOM_FRIDAY;
            EOM = EOM_FRIDAY;
            Log.i(TAG, "setModelName BUDS : " + Uuid + ", " + SOM + ", " + EOM);
        }
        else if(model == ModelName.BudsCore)
        {
            Uuid = SPP_UUID_BERRY;
            SOM = SOM_POPCORN;
            EOM = EOM_POPCORN;
            Log.i(TAG, "setModelName BUDS Lite : " + Uuid + ", " + SOM + ", " + EOM);
        }
        else
        {
            Uuid = SPP_UUID_POPCORN;
            SOM = SOM_POPCORN;
            EOM = EOM_POPCORN;
            Log.i(TAG, "setModelName BUDS Others : " + Uuid + ", " + SOM + ", " + EOM);
        }
    }

    public ModelName getModelName()
    {
        return mModelName;
    }
}
