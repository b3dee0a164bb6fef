/*
 * RFCOMM server that publishes a named service record, accepts one client on a background thread,
 * then loops over incoming frames through BluetoothNode.receive. Text messages starting with
 * ClientInfo_Received or Done update connection and completion state, and every message goes to
 * the receive listener. newInstance replaces the shared singleton, start launches the thread, and
 * stop closes the listening socket and the connection and then disables the adapter.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothServer extends BluetoothNode {
    private final String TAG = "BluetoothServer";

    public byte[] returnData;
    public int returnLen = 0;
    private final String SERVICE_NAME;
    private final UUID SERVICE_UUID;
    private BluetoothServerSocket serverSocket;
    public static int BLUETOOTH_REQUEST_DISCOVERABLE = 125;

    /**
     * Set when the client reports ClientInfo_Received and reset on each start.
     */
    protected AtomicBoolean mConnectionReceived = new AtomicBoolean(false);

    /**
     * The service name is the given string with every '[' and ']' removed, so "[abc]" becomes
     * "abc". This constructor uses a fixed service UUID, which a client needs in order to find the
     * record. The permission and enable prompts start here, so context must be an Activity.
     */
    protected BluetoothServer(@NonNull Context context, @NonNull String uuid) {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mContext = context;
        SERVICE_NAME = uuid.replaceAll("\\[", "").replaceAll("\\]", "");
        SERVICE_UUID = UUID.fromString("1532523e-4a5f-497e-ba27-6e6257631b2e");
        checkPermissionAndServiceEnabled();
    }

    protected BluetoothServer(@NonNull Context context, @NonNull String uuid, @NonNull UUID serviceUUID) {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mContext = context;
        SERVICE_NAME = uuid.replaceAll("\\[", "").replaceAll("\\]", "");
        SERVICE_UUID = serviceUUID;
        checkPermissionAndServiceEnabled();
    }

    public static BluetoothServer getInstance() {
        if(mInstance == null) throw new IllegalStateException("BluetoothServer is not initialized");
        return (BluetoothServer) mInstance;
    }

    /**
     * Each call builds a new server and makes it the instance that getInstance returns.
     */
    public static BluetoothServer newInstance(Context context, String uuid) {
        mInstance = new BluetoothServer(context, uuid);
        return (BluetoothServer) mInstance;
    }

    public static BluetoothServer newInstance(Context context, String uuid, UUID serviceUUID){
        mInstance = new BluetoothServer(context, uuid, serviceUUID);
        return (BluetoothServer) mInstance;
    }

    @SuppressLint("MissingPermission")
    protected void startServer() {
        isRunning.set(true);
        mConnectionReceived.set(false);
        //request discoverable mode
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Discoverability is requested with a duration of 0 under BLUETOOTH_REQUEST_DISCOVERABLE.
        // The result goes to the Activity, not here.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
        ActivityCompat.startActivityForResult((Activity) mContext, discoverableIntent, BLUETOOTH_REQUEST_DISCOVERABLE, null);

        new Thread(() -> {
            try {
                // Setting the current name again returns false while the adapter cannot take it,
                // for example before Bluetooth is on. Polling every 100 ms holds off the listen
                // below until it succeeds.
                while(!bluetoothAdapter.setName(bluetoothAdapter.getName()))
                {
                    Log.i(TAG, "setName failed");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
                Log.i(TAG, "startServer " + bluetoothAdapter.getName() + ", " + bluetoothAdapter.getAddress());
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
                // Blocks until one client connects. If stop closes serverSocket, accept throws
                // instead and control lands in the outer catch.
                socket = serverSocket.accept(); //wait for client
                device = socket.getRemoteDevice();
                if(onConnectedListener != null) onConnectedListener.run(true);
                try{
                    while (isRunning.get()) {
                        byte[] buffer = new byte[BluetoothPacket.buffer_max_size];
                        int receivedSize;
                        // receive returns 0 when the stream ends before a header, which ends this
                        // inner loop, and the outer loop repeats while isRunning is true.
                        while ((receivedSize = receive(buffer)) > 0) {
                            byte[] realBuffer = new byte[receivedSize];
                            System.arraycopy(buffer, 0, realBuffer, 0, receivedSize);
                            returnData = realBuffer;
                            returnLen = receivedSize - 4;
                            // Decoded with the default charset and trimmed, so the prefix checks
                            // ignore surrounding whitespace and control characters.
                            String stringValue = new String(returnData).trim();
                            if(stringValue.startsWith("ClientInfo_Received")) {
                                mConnectionReceived.set(true);
                            } else if(stringValue.startsWith("Done")) {
                                // Done clears the completion wait held in the base class.
                                setWaitForComplete(false);
                            }
                            Log.d(TAG, "[R]" + stringValue);
                            if(mReceiveListener != null) mReceiveListener.startAction(stringValue);
                        }
                    }
                    Log.i(TAG, "Bluetooth Server ended");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Any failure in the loop, including a closed socket, ends in disconnect,
                    // which tells the listener false.
                    disconnect();
                }
            } catch (IOException e) {
                // Reached when listening or accepting fails: the server is marked stopped, its
                // socket is closed and the listener is told false.
                e.printStackTrace();
                isRunning.set(false);
                closeServerSocket();
                if(onConnectedListener != null) onConnectedListener.run(false);
            }
        }).start();
    }

    private void closeServerSocket() {
        // Read into a local so the null check and close act on the same socket even if the worker
        // thread reassigns the field.
        BluetoothServerSocket s = serverSocket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        startServer();
    }

    /**
     * Closing the listening socket first releases a thread still blocked in accept. The adapter is
     * switched off last.
     */
    @Override
    public void stop() {
        closeServerSocket();
        disconnect();
        bluetoothAdapter.disable();
    }
}
