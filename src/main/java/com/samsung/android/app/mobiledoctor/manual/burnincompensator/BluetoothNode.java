/*
 * Base Bluetooth endpoint that exchanges fixed-size RFCOMM frames over one socket. Each frame is a
 * 4-byte little-endian length followed by a 32 KiB payload area. send wraps the bytes in a
 * BluetoothPacket and writes the whole frame, and receive reads one whole frame back, skips
 * all-zero headers and copies out the payload. A subclass must set mContext (an Activity),
 * bluetoothAdapter, socket and device before use. disconnect clears the socket and device and
 * reports through the connection listener.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public abstract class BluetoothNode extends NetworkNode {
    protected final int REQUEST_PERMISSIONS = 123;
    public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    protected Context mContext;
    protected BluetoothAdapter bluetoothAdapter;

    protected BluetoothSocket socket;
    protected BluetoothDevice device;

    /**
     * If any of the five permissions is missing, all five are requested in one dialog. It then
     * asks to turn Bluetooth on and opens location settings when GPS is off. Each prompt is
     * asynchronous, so this returns before the user answers, and each prompt needs mContext to be
     * an Activity or the cast throws ClassCastException.
     */
    @SuppressLint("MissingPermission")
    public void checkPermissionAndServiceEnabled() {
        if (ActivityCompat.checkSelfPermission(mContext, BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{ BLUETOOTH_CONNECT, BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(turnBTon, REQUEST_PERMISSIONS);
        }

        // Location settings use request code 124, separate from REQUEST_PERMISSIONS, which is
        // shared by the permission and Bluetooth-enable requests above.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity) mContext).startActivityForResult(gpsOptionsIntent, 124);
        }
    }

    private static final String TAG = "BluetoothNode";

    protected BluetoothNode() {
        super();
        // Kept equal to BluetoothPacket.buffer_max_size (32 768), the most payload one frame can
        // carry.
        maxFileBufferSize = 32 * 1024;
        MSEC_DEADLINE = 1000 * 10;
    }

    public static BluetoothNode getInstance() {
        // mInstance is the singleton shared through NetworkNode, and the cast throws
        // ClassCastException if it holds a node of another type.
        if(mInstance == null) throw new IllegalStateException("BluetoothNode is not initialized");
        return (BluetoothNode) mInstance;
    }

    @Override
    public void send(byte[] byteArr) throws IOException {
        send(byteArr, byteArr.length);
    }

    /**
     * Every frame written is total_packet_size bytes whatever size is, which lets the peer's
     * receive read fixed frames. An IOException from the socket reaches the caller as an unchecked
     * RuntimeException.
     */
    @Override
    public void send(byte[] byteArr, int size) throws IOException {
        try {
            BluetoothPacket packet = new BluetoothPacket(byteArr, size);
            OutputStream os = socket.getOutputStream();
            byte[] sendBuffer = packet.createToSendBuffer();
            os.write(sendBuffer, 0, sendBuffer.length);
            os.flush();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until a full frame of total_packet_size bytes has arrived or the stream ends. Once
     * the buffer is full, the read asks for 0 bytes, gets 0 and leaves the loop. The first nonzero
     * 4-byte header becomes the payload length, and the bytes after it are returned.
     */
    @Override
    public int receive(byte[] byteArr) throws IOException {
        int returnSize = 0;
        int receiveSize = 0;
        byte[] buffer = new byte[BluetoothPacket.total_packet_size];
        InputStream is = socket.getInputStream();
        while(true) {
            int currentReceivedSize = is.read(buffer, receiveSize, BluetoothPacket.total_packet_size - receiveSize);
            if(currentReceivedSize <= 0) break;
            receiveSize += currentReceivedSize;
            // The header is parsed only once more than 4 bytes are in, so header bytes
            // 0x10,0x00,0x00,0x00 give returnSize 16. A zero header is shifted out, leaving 4
            // fewer bytes to scan.
            if(receiveSize > 4) {
                while (returnSize == 0 && receiveSize >= 4) {
                    returnSize = BluetoothPacket.getSizeFromReceivedBuffer(buffer);
                    if (returnSize == 0) {
                        //shift buffer 4 bytes
                        receiveSize -= 4;
                        System.arraycopy(buffer, 4, buffer, 0, receiveSize);
                    }
                }
            }
        }
        // Rejects negative lengths (top header bit set), lengths past the 32 768-byte payload area
        // and lengths larger than the caller's array. A stream that ends before any header is
        // parsed returns 0.
        if (returnSize < 0 || returnSize > buffer.length - 4 || returnSize > byteArr.length) {
            throw new IOException("Invalid packet length: " + returnSize);
        }
        System.arraycopy(buffer, 4, byteArr, 0, returnSize);
        return returnSize;
    }

    /**
     * Closes the socket and clears it even if close throws, then removes the bond with the peer,
     * then reports false to the listener. A second call finds both fields null and only repeats
     * the callback.
     */
    protected void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
        if (device != null) {
            try {
                // removeBond is looked up by reflection. Any failure is only logged, and device is
                // cleared regardless.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                device = null;
            }
        }
        if(onConnectedListener != null) onConnectedListener.run(false);
    }


    /**
     * Frame layout: bytes 0–3 hold the payload length little-endian, and bytes 4 onward hold up to
     * buffer_max_size payload bytes, giving 32 772 bytes per frame.
     */
    public static class BluetoothPacket {
        public static final int buffer_max_size = 32*1024;
        public static final int total_packet_size = buffer_max_size + 4;
        public byte[] buffer;
        public int length;
        public BluetoothPacket() {
            buffer = new byte[buffer_max_size];
            length = 0;
        }

        /**
         * Wraps the caller's array without copying. s becomes the header length, while
         * createToSendBuffer copies the whole array.
         */
        public BluetoothPacket(byte[] b, int s) {
            buffer = b;
            length = s;
        }

        /**
         * Builds a zero-padded frame. buffer must be at most buffer_max_size bytes or the copy
         * throws IndexOutOfBoundsException. Example: length 300 (0x12C) gives header bytes 0x2C,
         * 0x01, 0x00, 0x00.
         */
        public byte[] createToSendBuffer() {
            byte[] ar = new byte[total_packet_size];
            System.arraycopy(buffer, 0, ar, 4, buffer.length);
            int value = length;
            ar[0] = (byte) (value & 0xFF);
            ar[1] = (byte) ((value >> 8) & 0xFF);
            ar[2] = (byte) ((value >> 16) & 0xFF);
            ar[3] = (byte) ((value >> 24) & 0xFF);
            return ar;
        }

        /**
         * ar must hold at least total_packet_size bytes, because the full payload area is copied
         * whatever the header length says.
         */
        public static BluetoothPacket createFromReceivedBuffer(byte[] ar) {
            BluetoothPacket p = new BluetoothPacket();
            System.arraycopy(ar, 4, p.buffer, 0, buffer_max_size);
            p.length = (((int)ar[0] & 0xFF)) | (((int)ar[1] & 0xFF)<< 8) | (((int)ar[2] & 0xFF) << 16) | (((int)ar[3] & 0xFF) << 24);
            return p;
        }
        public static int getSizeFromReceivedBuffer(byte[] ar) {
            return (((int)ar[0] & 0xFF)) | (((int)ar[1] & 0xFF)<< 8) | (((int)ar[2] & 0xFF) << 16) | (((int)ar[3] & 0xFF) << 24);
        }
    }

    /**
     * Called with true when a peer is accepted and with false on disconnect. Set it before start
     * so the first event is not missed.
     */
    OnChangeConnectionListener onConnectedListener = null;
    public void setOnConnected(OnChangeConnectionListener listener) {
        onConnectedListener = listener;
    }
    public interface OnChangeConnectionListener {
        void run(boolean connected);
    }

    public BluetoothDevice getDevice() {
        return device;
    }


}
