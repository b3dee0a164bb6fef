/*
 * Builds the left and right software version strings from a binary reply of at least 44 bytes. For
 * each side, the version characters are checked, packed into a six-byte field array, then unpacked
 * through the lookup tables and prefixed with the model number from SpecificationFactory. Results
 * go to the public fields and to the static BudsDeviceInfo.swVersionLeft and swVersionRight. Both
 * statics are cleared first, so a rejected reply leaves them empty. The HW and touch firmware
 * fields are never assigned here, and only the byte[] overload of parse accepts input.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;

public class MsgVersionInfo2 extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgVersionInfo2.class.getSimpleName();

    /**
     * These tables turn packed field values back into characters: year 0 is 'O', month 0 is 'A',
     * revision 0 to 35 covers '0' to 'Z', and OS level 0 to 11 covers 'A' to 'L'.
     */
    public static final char SW_VERSION_FORMAT_TYPE[] = {'E', 'U'};
    public static final char SW_VERSION_FORMAT_YEAR[] = {'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    public static final char SW_VERSION_FORMAT_MONTH[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L'};
    public static final char SW_VERSION_FORMAT_REVISION[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
            'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z'};
    public static final char SW_VERSION_FORMAT_OS_LEVEL[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
            'L'};

    public String leftHwVersion;
    public String rightHwVersion;

    public String leftSwVersion;
    public String rightSwVersion;

    public String leftTouchFwVersion;
    public String rightTouchFwVersion;

    public MsgVersionInfo2(MessageType msgType, String data) {
        super(msgType, data);
    }

    public MsgVersionInfo2(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    public MsgVersionInfo2(MessageType msgType, byte data) {
        super(msgType, data);
    }

    @Override
    protected boolean parse(byte data) {
        return false;
    }

    @Override
    protected boolean parse(String data) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        // index is never changed, so offsets are absolute. The left fields sit at 8 and 10 to 13;
        // the right fields sit 20 bytes later, at 28 and 30 to 33.
        int index = 0;
        Log.i(TAG, "parse");
        if(data == null) return false;
        leftSwVersion = "";
        rightSwVersion = "";

        // The output is cleared before validation, so every false return below leaves the public
        // and static version strings empty.
        BudsDeviceInfo.swVersionLeft = "";
        BudsDeviceInfo.swVersionRight = "";
        String modelNumber = SpecificationFactory.getInstance().getModelNumber();
        String tmpString = modelNumber;
        // software ID format for left, right
        byte[] swVersionLeft = new byte[6];
        byte[] swVersionRight = new byte[6];
        // message length
        if(data.length >= 44) {
            // SW version (left)
            if(data[index + 11] > 0) {
                // Bytes are signed, so a zero or any byte of 0x80 and above at offset 11 counts as
                // missing, and parsing goes on with zeroed fields. Otherwise the year must be
                // O..Z, the month A..L, the revision 1..9 or A..Z and the OS level A..L, and any
                // other character rejects the whole reply.
                if(data[index + 11] >= 'O' && data[index + 11] <= 'Z') {
                    if(data[index + 12] >= 'A' && data[index + 12] <= 'L') {
                        if(((data[index + 13] >= '1' && data[index + 13] <= '9')
                                || (data[index + 13] >= 'A' && data[index + 13] <= 'Z'))
                                && data[index + 10] >= 'A' && data[index + 10] <= 'L') {
                            // Only 'U' at byte 8 sets the flag. Any other byte, valid or not, is
                            // rendered as 'E'.
                            swVersionLeft[1] = (byte) ((data[index + 8] == 'U') ? 1 : 0);
                            // For example, year 'R' and month 'C' give (3<<4)|2 = 0x32. Year 'Z'
                            // gives 11<<4, which is a negative byte, but the 0xF0 mask in the
                            // decoding below still recovers 11.
                            swVersionLeft[2] = (byte) ((byte) ((data[index + 11] - 'O') << 4)
                                    | (byte) (data[index + 12] - 'A'));
                            // For example, '7' gives 7 and 'K' gives 20, both of which index back
                            // to the same character in SW_VERSION_FORMAT_REVISION.
                            swVersionLeft[3] = (byte) ((data[index + 13] <= '9') ? (data[index + 13] - '0')
                                    : (data[index + 13] - 'A' + 10));
                            swVersionLeft[5] = (byte) (data[index + 10] - 'A');
                        } else {
                            Log.d(TAG, "INVALID VERSION_INFO FORMAT(LEFT)!");
                            return false;
                        }
                    } else {
                        Log.d(TAG, "INVALID VERSION_INFO FORMAT(LEFT)!");
                        return false;
                    }
                } else {
                    Log.d(TAG, "INVALID VERSION_INFO FORMAT(LEFT)!");
                    return false;
                }
            } else {
                // Missing left version info.
                Log.e(TAG, "Missing LEFT info");
            }

            // For example, 'U' at byte 8, 'B' at 10, 'R' at 11, 'C' at 12 and '7' at 13 decode to
            // the model number followed by "XXU0BRC7".
            tmpString += ("XX" + (swVersionLeft[1] == 1 ? 'U' : 'E')) + "0" + SW_VERSION_FORMAT_OS_LEVEL[swVersionLeft[5]]
                    + SW_VERSION_FORMAT_YEAR[(swVersionLeft[2] & 0xF0) >> 4]
                    + SW_VERSION_FORMAT_MONTH[swVersionLeft[2] & 0x0F]
                    + SW_VERSION_FORMAT_REVISION[swVersionLeft[3]];

            // SW version (right)
            if(data[index + 31] > 0) {
                if(data[index + 31] >= 'O' && data[index + 31] <= 'Z') {
                    if(data[index + 32] >= 'A' && data[index + 32] <= 'L') {
                        if(((data[index + 33] >= '1' && data[index + 33] <= '9')
                                || (data[index + 33] >= 'A' && data[index + 33] <= 'Z'))
                                && data[index + 30] >= 'A' && data[index + 30] <= 'L') {
                            swVersionRight[1] = (byte) ((data[index + 28] == 'U') ? 1 : 0);
                            swVersionRight[2] = (byte) ((byte) ((data[index + 31] - 'O') << 4)
                                    | (byte) (data[index + 32] - 'A'));
                            swVersionRight[3] = (byte) ((data[index + 33] <= '9') ? (data[index + 33] - '0')
                                    : (data[index + 33] - 'A' + 10));
                            swVersionRight[5] = (byte) (data[index + 30] - 'A');
                        } else {
                            Log.e(TAG, "INVALID VERSION_INFO FORMAT(RIGHT)!");
                            return false;
                        }
                    } else {
                        Log.e(TAG, "INVALID VERSION_INFO FORMAT(RIGHT)!");
                        return false;
                    }
                } else {
                    Log.e(TAG, "INVALID VERSION_INFO FORMAT(RIGHT)!");
                    return false;
                }
            } else {
                Log.e(TAG, "Missing RIGHT info");
            }
            String tmpStringRight = modelNumber + ("XX" + (swVersionRight[1] == 1 ? 'U' : 'E')) + "0"
                    + SW_VERSION_FORMAT_OS_LEVEL[swVersionRight[5]]
                    + SW_VERSION_FORMAT_YEAR[(swVersionRight[2] & 0xF0) >> 4]
                    + SW_VERSION_FORMAT_MONTH[swVersionRight[2] & 0x0F]
                    + SW_VERSION_FORMAT_REVISION[swVersionRight[3]];

            // The public and static strings are written only after both sides pass, so callers
            // never see one side updated alone.
            leftSwVersion = tmpString;
            rightSwVersion = tmpStringRight;

            Log.d(TAG, "SW version left : " + leftSwVersion + " right : " + rightSwVersion);
            BudsDeviceInfo.swVersionLeft = leftSwVersion;
            BudsDeviceInfo.swVersionRight = rightSwVersion;

            return true;
        }
        // Replies shorter than 44 bytes are rejected before any offset is read.
        Log.e(TAG, "INVALID VERSION_INFO FORMAT(LENGTH)!");
        return false;
    }

    /**
     * Renders the first length bytes as two-digit lowercase hex, each followed by a space. For
     * example, {0x0A, (byte) 0xFF} gives "0a ff ". A length larger than the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    private String byteBufferWithSpaceToString(byte[] buffer, int length) {
        StringBuffer tmpString = new StringBuffer();
        for(int i = 0; i < length; i++) {
            String hex = String.format("%02x ", buffer[i]);
            tmpString.append(hex);
        }
        return tmpString.toString();
    }

}
