/*
 * Rebuilds the system log archive by deleting any old /data/log/SystemLog.zip, having GdZipManager
 * compress either the KZone set or the regular set, then pausing 500 ms.
 */
package com.samsung.android.app.mobiledoctor;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.GdZipManager;

import java.io.File;

public class RepairLogManager {
    public void copyLog(boolean bKZone) {
        Log.i("RepairLogManager", "copyLog() enter");
        File file = new File("/data/log/SystemLog.zip");
        if (file.exists()) {
            file.delete();
        }
        try {
            if (bKZone)
                GdZipManager.CompressKZone(true);
            else
                GdZipManager.Compress(true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
