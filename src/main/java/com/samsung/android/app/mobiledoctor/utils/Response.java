/*
 * Holds a command code and a payload, which is either a string's bytes or a bitmap compressed to
 * JPEG. write sends them to a DataOutputStream as one frame: a 4-byte big-endian command, a 4-byte
 * big-endian payload length, then the payload. The stream write runs on a StreamWriteAsyncTask, so
 * write returns before the bytes are sent.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Response {

    private int mCmd;
    private byte[] mResData;

    public Response(int cmd, String resData) {
        mCmd = cmd;
        // getBytes uses the platform default charset, and a null string throws here.
        mResData = resData.getBytes();
    }

    public Response(int cmd, Bitmap resData) {
        mCmd = cmd;
        mResData = getBytesFromBitmap(resData);
    }

    public void write(final DataOutputStream out) {
        try {
            // Cmd 5 with payload "OK" gives 10 bytes: 00 00 00 05, then 00 00 00 02, then 'O' 'K'.
            byte[] sendBytes = new byte[mResData.length + 8];

            System.arraycopy(intToByteArray(mCmd), 0, sendBytes, 0, 4);
            
            System.arraycopy(intToByteArray(mResData.length), 0, sendBytes, 4, 4);
            
            System.arraycopy(mResData, 0, sendBytes, 8, mResData.length);

            StreamWriteAsyncTask asyncTask = new StreamWriteAsyncTask(out);
            asyncTask.execute(sendBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // At quality 70 the payload length is the compressed size, not derived from width and
        // height.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    private byte[] intToByteArray(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(value);
        b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order is always
                                       // BIG_ENDIAN.
        return b.array();
    }

    static class StreamWriteAsyncTask extends AsyncTask<byte[], Void, Void> {
        DataOutputStream out;

        public StreamWriteAsyncTask(DataOutputStream out) {
            this.out = out;
        }

        @Override
        protected Void doInBackground(byte[]... datas) {
            try {
                // Only the first array passed to execute is written. Errors are printed and
                // dropped.
                out.write(datas[0]);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
