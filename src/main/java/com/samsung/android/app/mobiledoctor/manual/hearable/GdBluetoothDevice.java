/*
 * Turns an Android BluetoothDevice into a ModelName so the rest of the hearable code can tell
 * whether it is a supported earbud. The constructor stores the device and then runs
 * updateModelInfo. That method reads manufacturer bytes through a method found by reflection,
 * parses them with the inner MfData class into a two-byte device ID, and looks the ID's hex string
 * up in deviceIdList. When there are no bytes, too few bytes or an unlisted ID, it falls back to
 * substring matching on the device name. The resulting modelName never changes after construction
 * and is read by getModelName and isBudsDevice.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one BluetoothDevice and resolves its model once, in the constructor; there are no setters,
 * so a changed name or advertisement needs a new instance.
 */
public class GdBluetoothDevice {
    private static final String TAG = "GDBUDS_" + GdBluetoothDevice.class.getSimpleName();
    /**
     * Keys are four uppercase hex digits, built in updateModelInfo from the two device ID bytes,
     * so a key must be uppercase and zero-padded to match; for example, bytes 0x01 0x2A give
     * "012A". Several keys map to the same ModelName, and each instance builds its own map through
     * an anonymous subclass initializer.
     */
    private Map<String, ModelName> deviceIdList = new HashMap<String, ModelName>() {
        {
            put("0101", ModelName.Buds);
            put("0102", ModelName.BudsPlus);
            put("0103", ModelName.BudsPlus);
            put("0104", ModelName.BudsPlus);
            put("0105", ModelName.BudsPlus);
            put("0106", ModelName.BudsPlus);
            put("0107", ModelName.BudsPlus);
            put("0108", ModelName.BudsPlus);
            put("0109", ModelName.BudsPlus);
            put("010A", ModelName.BudsPlus);
            put("010B", ModelName.BudsPlus);
            put("010C", ModelName.BudsPlus);
            put("010D", ModelName.BudsPlus);
            put("010E", ModelName.BudsPlus);
            put("010F", ModelName.BudsPlus);
            put("0110", ModelName.BudsPlus);
            put("0111", ModelName.BudsPlus);
            put("0112", ModelName.BudsPlus);
            put("0113", ModelName.BudsPlus);
            put("0114", ModelName.BudsPlus);
            put("0115", ModelName.BudsPlus);
            put("0116", ModelName.BudsLive);
            put("0117", ModelName.BudsLive);
            put("0118", ModelName.BudsLive);
            put("0119", ModelName.BudsLive);
            put("011A", ModelName.BudsLive);
            put("011B", ModelName.BudsLive);
            put("011C", ModelName.BudsLive);
            put("011D", ModelName.BudsLive);
            put("011E", ModelName.BudsLive);
            put("011F", ModelName.BudsLive);
            put("0120", ModelName.BudsLive);
            put("0121", ModelName.BudsLive);
            put("0122", ModelName.BudsLive);
            put("0123", ModelName.BudsLive);
            put("0124", ModelName.BudsLive);
            put("0125", ModelName.BudsLive);
            put("0126", ModelName.BudsLive);
            put("0127", ModelName.BudsLive);
            put("0128", ModelName.BudsLive);
            put("0129", ModelName.BudsLive);
            put("012A", ModelName.BudsPro);
            put("012B", ModelName.BudsPro);
            put("012C", ModelName.BudsPro);
            put("012D", ModelName.BudsPro);
            put("012E", ModelName.BudsPro);
            put("012F", ModelName.BudsPro);
            put("0130", ModelName.BudsPro);
            put("0131", ModelName.BudsPro);
            put("0132", ModelName.BudsPro);
            put("0133", ModelName.BudsPro);
            put("0134", ModelName.BudsPro);
            put("0135", ModelName.BudsPro);
            put("0136", ModelName.BudsPro);
            put("0137", ModelName.BudsPro);
            put("0138", ModelName.BudsPro);
            put("0139", ModelName.Buds2);
            put("013A", ModelName.Buds2);
            put("013B", ModelName.Buds2);
            put("013C", ModelName.Buds2);
            put("013D", ModelName.Buds2);
            put("013E", ModelName.Buds2);
            put("013F", ModelName.Buds2);
            put("0140", ModelName.Buds2);
            put("0141", ModelName.Buds2);
            put("0144", ModelName.Buds2);
            put("0145", ModelName.Buds2Pro);
            put("0146", ModelName.Buds2Pro);
            put("0147", ModelName.Buds2Pro);
            put("0148", ModelName.Buds2Pro);
            put("014A", ModelName.BudsFe);
            put("014B", ModelName.BudsFe);
            put("014D", ModelName.Buds3);
            put("014E", ModelName.Buds3);
            put("0154", ModelName.Buds3Pro);
            put("0155", ModelName.Buds3Pro);
            put("0142", ModelName.BudsCore);
            put("0143", ModelName.BudsCore);

        }
    };

    private BluetoothDevice btDevice;

    /**
     * Returns null when the constructor received a null device, because updateModelInfo then never
     * assigns modelName.
     */
    public ModelName getModelName() {
        return modelName;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * Returns an empty string instead of null when no device is wrapped, so callers can use the
     * result without a null check.
     */
    public String getAddress() {
        if(btDevice != null) {
            return btDevice.getAddress();
        }else{
            return "";
        }
    }

    private ModelName modelName;

    public GdBluetoothDevice(BluetoothDevice device){
        btDevice = device;
        updateModelInfo();
    }

    /**
     * Returns false both when no device was wrapped (modelName is null) and when neither the
     * device ID table nor the name match found a model.
     */
    public boolean isBudsDevice() {
        if (modelName == null) {
            Log.i(TAG, "isBudsDevice() modelName == null");
            return false;
        }

        Log.i(TAG, "isBudsDevice() modelName : " + modelName.modelNameString());
        return modelName != ModelName.Unknown ? true : false;
    }

    /**
     * Resolves modelName in two stages; a hit in the manufacturer-data lookup returns early, so
     * the name fallback runs only when that lookup fails.
     */
    private void updateModelInfo() {
        if (btDevice == null) {
            Log.i(TAG, "updateModelInfo() btDevice == null");
        } else {
            byte[] mfData = null;
            try {
                // The method is looked up by name through reflection because it is not part of the
                // public BluetoothDevice API. On any reflection failure the stack trace is
                // printed, mfData stays null and control falls through to the name check.
                Method semGetManufacturerData = BluetoothDevice.class.getMethod("semGetManufacturerData");
                mfData = (byte[]) semGetManufacturerData.invoke(btDevice);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            // This length guard matches MfData's own minimum of nine bytes; below that, MfData
            // would report the default type and leave the device ID untouched.
            if (mfData != null && mfData.length > 8) {
                MfData data = new MfData(mfData);
                StringBuilder strDeviceId = new StringBuilder();
                // Each byte is printed as two uppercase hex digits, so the two-byte ID becomes a
                // four-character string in the same form as the deviceIdList keys.
                for (byte by : data.getDeviceId()) {
                    strDeviceId.append(String.format("%02X", by));
                }

                Log.e(TAG, "Name : " + btDevice.getName());
                Log.e(TAG, "Device ID : 0x" + strDeviceId);

                // An ID that parses but is not listed falls through to the name check rather than
                // yielding Unknown here.
                if (deviceIdList.containsKey(strDeviceId.toString())) {
                    modelName = deviceIdList.get(strDeviceId.toString());
                    Log.e(TAG, "Support Name : " + modelName.modelNameString());
                    Log.e(TAG, "Support Number : " + modelName.modelNumberString());
                    return;
                }
            }

            // Fall back to the device name when the manufacturer data gives no known device ID
            String deviceName = btDevice.getName();
            Log.i(TAG, "device name : " + deviceName);

            // A null name gives Unknown and returns before the final log line.
            if (deviceName == null) {
                modelName = ModelName.Unknown;
                return;
            } else if (deviceName.contains("Buds Lite")) {
                modelName = ModelName.BudsCore;
            } else if (deviceName.contains("Buds2 Pro")) {
                modelName = ModelName.Buds2Pro;
            } else if (deviceName.contains("Buds Pro")) {
                modelName = ModelName.BudsPro;
            } else if (deviceName.contains("Buds Live")) {
                modelName = ModelName.BudsLive;
            } else if (deviceName.contains("Buds+")) {
                modelName = ModelName.BudsPlus;
            } else if (deviceName.contains("Buds2")) {
                modelName = ModelName.Buds2;
            } else if (deviceName.contains("Buds")) {
                modelName = ModelName.Buds;
            } else {
                modelName = ModelName.Unknown;
            }

            Log.i(TAG, "found device name : " + modelName.modelNameString());
        }
    }

    /**
     * Parses one manufacturer-data byte array in its constructor. It stores the array, classifies
     * its layout from fixed marker bytes, then extracts the two-byte device ID from the position
     * that layout dictates. The offset fields belong to each instance and setManufacturerType
     * rewrites some of them, so setDeviceId must run after it, as the constructor does.
     */
    public class MfData {
        public final int MANUFACTURER_TYPE_DEFAULT = 0;
        public final int MANUFACTURER_TYPE_OLD = 1;
        public final int MANUFACTURER_TYPE_SS_BREDR = 2;
        public final int MANUFACTURER_TYPE_SS_LE = 3;
        private final byte MANUFACTURER_SS_LE_PACKET_NUMBER_FIELD = 0x01;
        private final byte MANUFACTURER_SS_LE_PROXIMITY_FIELD = 0x02;
        private final byte MANUFACTURER_SS_LE_DEVICE_FIELD = 0x04;
        private final byte MANUFACTURER_SS_LE_CONNECTIVITY_FIELD = 0x08;
        private final byte MANUFACTURER_SS_LE_ASSOCIATED_SERVICE_DATA_FIELD = 0x10;
        /**
         * Stays at the default type for arrays shorter than nine bytes or with unrecognised marker
         * bytes; in that case setDeviceId copies nothing.
         */
        private int mManufacturerType = MANUFACTURER_TYPE_DEFAULT;

        /**
         * Old layout: the marker bytes at indexes 5 and 6 must be 0x00 then 0x02, and the device
         * ID is read from indexes 7 and 8.
         */
        private int MANUFACTURER_OFFSET_OLD_SERVICE_ID = 5;
        private int MANUFACTURER_OFFSET_OLD_DEVICE_ID = 7;

        /**
         * The two SS layouts share a 0x09 marker at index 5 and are told apart by the byte at
         * index 7.
         */
        private int MANUFACTURER_OFFSET_SS_SERVICE_ID = 5;
        private int MANUFACTURER_OFFSET_SS_ASSOCIATED_SERVICE_ID = 7;
        /**
         * In the BREDR layout, index 31 holds a length byte and the device ID starts one byte
         * after it, at index 32.
         */
        private int MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA = 31;
        private int MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA_DEVICE_ID = 1;
        /**
         * Index 8 holds the LE feature bitmask. Every LE field offset starts at 8 and moves to its
         * real position only when setManufacturerType finds that field's bit set.
         */
        private int MANUFACTURER_OFFSET_SS_LE_FEATURES = 8;
        private int MANUFACTURER_OFFSET_SS_LE_PACKET_NUMBER = MANUFACTURER_OFFSET_SS_LE_FEATURES;
        private int MANUFACTURER_OFFSET_SS_LE_PROXIMITY_TYPE = MANUFACTURER_OFFSET_SS_LE_FEATURES;
        private int MANUFACTURER_OFFSET_SS_LE_DEVICE_TYPE = MANUFACTURER_OFFSET_SS_LE_FEATURES;
        private int MANUFACTURER_OFFSET_SS_LE_CONNECTIVITY_TYPE = MANUFACTURER_OFFSET_SS_LE_FEATURES;
        private int MANUFACTURER_OFFSET_SS_LE_ASSOCIATED_SERVICE_DATA_LENGTH = MANUFACTURER_OFFSET_SS_LE_FEATURES;
        private int MANUFACTURER_OFFSET_SS_LE_ASSOCIATED_SERVICE_DATA_DEVICE_ID = 1;

        // Each field's length for LE Type(ss_le)
        private int MANUFACTURER_LENGTH_SS_LE_PACKET_NUMBER = 1;
        private int MANUFACTURER_LENGTH_SS_LE_PROXIMITY = 2;
        private int MANUFACTURER_LENGTH_SS_LE_DEVICE = 6;
        private int MANUFACTURER_LENGTH_SS_LE_CONNECTIVITY = 18;
        private int MANUFACTURER_LENGTH_SS_LE_ASSOCIATED_SERVICE_DATA = 5;

        private byte[] mManufacturerRawData = null;
        /**
         * Starts as a fresh two-byte array and is overwritten only when both a layout check and
         * the bounds check pass; getDeviceId returns this array itself.
         */
        private byte[] mDeviceId = new byte[2];

        /**
         * The order is required: setDeviceId reads mManufacturerType and the LE offsets that
         * setManufacturerType computes.
         */
        public MfData(byte[] mfData) {
            setManufacturerRawData(mfData);
            setManufacturerType(mfData);

            setDeviceId(mfData);
        }

        public byte[] getDeviceId() {
            return mDeviceId;
        }

        public byte[] getManufacturerRawData() {
            return mManufacturerRawData;
        }

        public int getManufacturerType() {
            return mManufacturerType;
        }

        private void setManufacturerRawData(byte[] byte_) {
            this.mManufacturerRawData = byte_;
        }

        private void setManufacturerType(byte[] byte_) {
            if (byte_ == null || byte_.length < 9) {
                mManufacturerType = MANUFACTURER_TYPE_DEFAULT;
            } else if (byte_[MANUFACTURER_OFFSET_OLD_SERVICE_ID + 0] == 0x00 && byte_[MANUFACTURER_OFFSET_OLD_SERVICE_ID + 1] == 0x02) {
                mManufacturerType = MANUFACTURER_TYPE_OLD;
            } else if (byte_[MANUFACTURER_OFFSET_SS_SERVICE_ID] == 0x09 && byte_[MANUFACTURER_OFFSET_SS_ASSOCIATED_SERVICE_ID] == 0x00) {
                mManufacturerType = MANUFACTURER_TYPE_SS_BREDR;
            } else if (byte_[MANUFACTURER_OFFSET_SS_SERVICE_ID] == 0x09 && byte_[MANUFACTURER_OFFSET_SS_ASSOCIATED_SERVICE_ID] == 0x02) {
                mManufacturerType = MANUFACTURER_TYPE_SS_LE;


                byte key;
                byte temp;

                // Walk the feature bits and record where each present field starts
                temp = byte_[MANUFACTURER_OFFSET_SS_LE_FEATURES];
                // Fields are packed right after the bitmask in bit order, so the first present
                // field starts at index 9.
                int offset = MANUFACTURER_OFFSET_SS_LE_FEATURES + 1;

                for (int i = 0; i < 5; i++) {
                    // key is either the single bit value or zero. Zero matches no case, so an
                    // absent field keeps its default offset and does not advance offset. For
                    // example, a bitmask of 0x15 sets bits 0, 2 and 4, placing the packet number
                    // at 9, the device field at 10 to 15, and the associated service data length
                    // byte at 16.
                    key = (byte) (temp & (byte) (1 << i));
                    switch (key) {
                        case MANUFACTURER_SS_LE_PACKET_NUMBER_FIELD:
                            MANUFACTURER_OFFSET_SS_LE_PACKET_NUMBER = offset;
                            offset += MANUFACTURER_LENGTH_SS_LE_PACKET_NUMBER;
                            break;
                        case MANUFACTURER_SS_LE_PROXIMITY_FIELD:
                            MANUFACTURER_OFFSET_SS_LE_PROXIMITY_TYPE = offset;
                            offset += MANUFACTURER_LENGTH_SS_LE_PROXIMITY;
                            break;
                        case MANUFACTURER_SS_LE_DEVICE_FIELD:
                            MANUFACTURER_OFFSET_SS_LE_DEVICE_TYPE = offset;
                            offset += MANUFACTURER_LENGTH_SS_LE_DEVICE;
                            break;
                        case MANUFACTURER_SS_LE_CONNECTIVITY_FIELD:
                            MANUFACTURER_OFFSET_SS_LE_CONNECTIVITY_TYPE = offset;
                            offset += MANUFACTURER_LENGTH_SS_LE_CONNECTIVITY;
                            break;
                        case MANUFACTURER_SS_LE_ASSOCIATED_SERVICE_DATA_FIELD:
                            MANUFACTURER_OFFSET_SS_LE_ASSOCIATED_SERVICE_DATA_LENGTH = offset;
                            // The associated service data field has variable length: one length
                            // byte plus that many data bytes. If offset runs past the array, the
                            // default length of 5 is kept; since this is the last bit checked, the
                            // advanced offset is not used afterwards.
                            if (offset < byte_.length) {
                                MANUFACTURER_LENGTH_SS_LE_ASSOCIATED_SERVICE_DATA = 1 + byte_[offset];
                            }
                            offset += MANUFACTURER_LENGTH_SS_LE_ASSOCIATED_SERVICE_DATA;
                            break;
                    }
                }
            } else {
                mManufacturerType = MANUFACTURER_TYPE_DEFAULT;
            }
        }

        /**
         * Tests a feature bit against the bitmask at index 8, but only for the LE layout. The cast
         * turns the masked result back into a byte so it compares in the same signed range as key.
         */
        private boolean isSupportFeature(byte key) {
            if (mManufacturerType == MANUFACTURER_TYPE_SS_LE
                    && mManufacturerRawData != null
                    && (byte) (mManufacturerRawData[MANUFACTURER_OFFSET_SS_LE_FEATURES] & key) == key) {
                return true;
            }
            return false;
        }

        /**
         * Copies exactly two bytes starting at startOffset. The guard rejects a null array, a
         * negative offset, or an offset that leaves fewer than two bytes, and in those cases
         * mDeviceId is left unchanged. For example, a 9-byte array accepts offsets 0 through 7.
         */
        private void setDeviceId(byte[] byte_, int startOffset) {
            if (byte_ == null || startOffset < 0 || startOffset > byte_.length - mDeviceId.length) {
                return;
            }
            System.arraycopy(byte_, startOffset, mDeviceId, 0, 2);
        }

        private void setDeviceId(byte[] byte_) {
            switch (mManufacturerType) {
                case MANUFACTURER_TYPE_OLD:
                    setDeviceId(byte_, MANUFACTURER_OFFSET_OLD_DEVICE_ID);
                    break;
                case MANUFACTURER_TYPE_SS_BREDR: {
                    // Arrays of 31 bytes or fewer have no length byte at index 31, so the BREDR
                    // case copies nothing.
                    if (byte_.length <= MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA) {
                        break;
                    }
                    // Masked with 0xFF so a length byte of 0x80 or more reads as 128 to 255 rather
                    // than negative. For example, a 40-byte array with length 5 passes because 40
                    // > 36, and the ID is copied from indexes 32 and 33.
                    int length = byte_[MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA] & 0xFF;
                    if (length > 0 && byte_.length > MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA + length) {
                        setDeviceId(byte_, MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA + MANUFACTURER_OFFSET_SS_BREDR_ASSOCIATED_SERVICE_DATA_DEVICE_ID);
                    }
                }
                break;
                case MANUFACTURER_TYPE_SS_LE:
                    // Reads the ID only when the associated service data bit is set. The ID sits
                    // one past the length byte found by the bitmask walk, for example at index 17
                    // for a bitmask of 0x15.
                    if (isSupportFeature(MANUFACTURER_SS_LE_ASSOCIATED_SERVICE_DATA_FIELD)) {
                        setDeviceId(byte_, MANUFACTURER_OFFSET_SS_LE_ASSOCIATED_SERVICE_DATA_LENGTH + MANUFACTURER_OFFSET_SS_LE_ASSOCIATED_SERVICE_DATA_DEVICE_ID);
                    }
                    break;
            }
        }
    }
}
