/*
 * Receives a file as a series of packets, each a 4-byte big-endian offset followed by payload. It
 * writes each payload at its offset in a RandomAccessFile and acknowledges the packet with "Done".
 * The target path must resolve inside the node's target folder.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

public class NetworkReceiver {

    public static final String TAG = "acaran";

    /**
     * Big-endian: the bytes {0x00, 0x01, 0x11, 0x70} decode to 70000, matching
     * NetworkSender.encode.
     */
    private static int decode(byte[] b) {

        return (b[3] & 0xff) | ((b[2] & 0xff) << 8) | ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24);

    }

    /**
     * The base is the folder itself when targetFolder ends with a separator, otherwise its parent,
     * because receiveFile joins folder and name by plain concatenation. Canonical paths resolve
     * "..", so a name such as "../x" falls outside the base and the check returns false.
     */
    private static boolean isInsideTargetFolder(String targetFolder, File file) throws IOException {
        File base;
        if (targetFolder == null || targetFolder.isEmpty()) {
            base = new File(".");
        } else if (targetFolder.endsWith(File.separator)) {
            base = new File(targetFolder);
        } else {
            base = new File(targetFolder).getParentFile();
            if (base == null) base = new File(".");
        }
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public void receiveFile(long fileSize, String fileName) {

        NetworkNode node =  NetworkNode.getInstance();

        node.fileSizeToWrite = fileSize;
        node.fileNameToWrite = fileName;

        Log.i(TAG,"filename : " + node.fileNameToWrite + " / filesize : " + node.fileSizeToWrite);

        String filePath = node.targetFolder + node.fileNameToWrite;

        Log.i(TAG,"Start Writing File : " + filePath);

        java.io.File file = new java.io.File(filePath);

        try {
            if (!isInsideTargetFolder(node.targetFolder, file)) {
                Log.e(TAG, "File path is outside of target folder : " + filePath);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        File parentDirectory = new File(file.getParent());

        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }

        try {

            // Recreating the file ensures no stale bytes remain past the new end.
            if (file.exists()) file.delete();
            file.createNewFile();

			byte[] fileBuffer = new byte[node.getFileBufferSize()];
			byte[] offset,copy;
            RandomAccessFile rfm = new RandomAccessFile(filePath, "rw");
            Set<Integer> receivedOffsets = new HashSet<>();
            try {

            int copyLen = 0;
            long totalLen = 0;

            // each packet starts with a 4 byte offset header
            while(totalLen < node.fileSizeToWrite) {
				// Each packet must carry at least the 4-byte header; those 4 bytes are subtracted
				// from the count that receive returns.
				copyLen = node.receive(fileBuffer) - 4;
				offset = new byte[]{fileBuffer[0], fileBuffer[1], fileBuffer[2], fileBuffer[3]};
				copy = new byte[copyLen];
					System.arraycopy(fileBuffer, 4, copy, 0, copyLen);
					Log.i(TAG, "offset:"+decode(offset));
					rfm.seek(decode(offset));
					rfm.write(copy);
					// Counting each offset only once means a packet resent after a lost "Done" is
					// rewritten in place but not added to the total twice. The loop ends when the
					// unique bytes reach fileSizeToWrite.
					if (receivedOffsets.add(decode(offset))) totalLen += copyLen;
					new NetworkSender().sendProcessSignal();
			}
            } finally {
                rfm.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
