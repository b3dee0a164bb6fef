package com.samsung.android.app.mobiledoctor.utils;

import java.nio.ByteBuffer;

/**
 * Byte helpers for the accessory packet logs and parsers.
 */
public class ByteUtil {

    /**
     * Hex dump of the whole buffer, e.g. {0x01, 0xAB} gives "01 AB".
     */
    public static String byteBufferToString(byte[] buf) {
        return byteBufferToString(buf, buf == null ? 0 : buf.length);
    }

    /**
     * Hex dump of the first len bytes (at most the buffer's length), bytes separated by a space.
     */
    public static String byteBufferToString(byte[] buf, int len) {
        if (buf == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < buf.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex of the first len bytes with no separator, e.g. {0x01, 0xAB} gives "01AB".
     */
    public static String byteArrayToHex(byte[] buf, int len) {
        return byteBufferToString(buf, len).replace(" ", "");
    }

    /**
     * Unsigned value of len bytes (at most 8) from offset, in the given byte order.
     */
    public static Long byteBufferToLong(byte[] buf, int offset, int len, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            int index = littleEndian ? offset + len - 1 - i : offset + i;
            value = (value << 8) | (buf[index] & 0xFF);
        }
        return value;
    }

    /**
     * The first two bytes as a big-endian short.
     */
    public static short byteBufferToShort(byte[] buf) {
        return ByteBuffer.wrap(buf, 0, 2).getShort();
    }
}
