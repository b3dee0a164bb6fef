/*
 * Gathers device log files and directories into one archive at /data/log/SystemLog.zip, then runs
 * chmod 604 on it. Compress and CompressKZone differ only in their source lists and in the log
 * level used for missing paths. Both set the static maintenance flag first, and the recursive
 * compress walk reads that flag to drop dumpState files of the current build. Each file becomes an
 * entry named by its full path, and a failure on one file is logged while the walk goes on.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GdZipManager {

    private static final String TAG = "GdZipManager";

    private static boolean sIsExistMaintenanceLog = false;

    // function to compress file
    public static void Compress(boolean isExist) {
        Log.i(TAG, "Compress() enter");
        // list of target file path
        String[] targetPath = {
                "/data/log/ResetLog.LOG",
                "/data/log",
                "/data/system/dropbox",
                "/data/system/users/service/data/RR.p",
                "/data/vendor/log",
                "/data/vendor/gps",
                "/data/vendor/tombstones/SDX55M",
                "/data/anr",
                "/data/tombstones",
                "/data/sec/log",
                "/data/log/CpGdLogDqa.LOG"
        };

        // Set before the walk because compress reads it for every file; exclusion applies only
        // when the caller passes true and maintenance mode is agreed.
        sIsExistMaintenanceLog = (isExist && Utils.isAgreeLogMaintenanceMode());
        // FileOutputStream truncates, so each run replaces the previous archive; if the stream
        // cannot open, the walk is skipped but the chmod below still runs.
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream("/data/log/SystemLog.zip"))) {
            for(String path : targetPath) {
                File target = new File(path);
                if ( target.exists() ) {
                    compress(target, zipStream, false);
                } else {
                    Log.e(TAG, "Compress() Not Exist : " + path);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Compress() compress Exception : " + e.getMessage());
        }

        try {
            // 604 gives the owner read and write, others read, and the group nothing.
            Runtime.getRuntime().exec("chmod 604 /data/log/SystemLog.zip");
        } catch (Exception e) {
            Log.e(TAG, "Compress() chmod Exception : " + e.getMessage());
        }
    }

    // function to compress file for Kzone
    public static void CompressKZone(boolean isExist) {
        Log.i(TAG, "CompressKZone() enter");
        // list of target file path
        String[] targetPath = {
                "/data/log/ResetLog.LOG",
                "/sdcard/log",
                "/data/system/users/service/data/RR.p",
                "/data/log/CpGdLogDqa.LOG"
        };

        sIsExistMaintenanceLog = (isExist && Utils.isAgreeLogMaintenanceMode());
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream("/data/log/SystemLog.zip"))) {
            for(String path : targetPath) {
                File target = new File(path);
                if ( target.exists() ) {
                    compress(target, zipStream, true);
                } else {
                    Log.i(TAG, "CompressKZone() Not exist : " + path);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CompressKZone() compress Exception : " + e.getMessage());
        }

        try {
            Runtime.getRuntime().exec("chmod 604 /data/log/SystemLog.zip");
        } catch (Exception e) {
            Log.e(TAG, "CompressKZone() chmod Exception : " + e.getMessage());
        }
    }

    private static boolean isExceptCompressFile(String path) {
        // excludes dumpState files of the current build when log maintenance mode is agreed
        if (!path.startsWith("/data/log")) return false;

        // The build property is read with a shell call for each file checked, and a file is
        // excluded only if its path starts with /data/log/dumpState_, then that value, then an
        // underscore.
        String model = Utils.shellCommand("getprop ro.build.PDA").trim();
        String checkString = "/data/log/dumpState_"+model+"_";

        if (Utils.isAgreeLogMaintenanceMode() && path.startsWith(checkString)) {
            Log.i(TAG, "isExceptCompressFile() file : " + path + " is excepted.");
            return true;
        }

        return false;
    }

    // compress file
    private static void compress(File target, ZipOutputStream zipStream, boolean isSDcardFile) {

        // Directories recurse into their children; listFiles returns null for an unreadable
        // directory, which then adds nothing.
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null) {
                for(File file : files) {
                    compress(file, zipStream, isSDcardFile);
                }
            }
        } else {
            // if current file is old SystemLog.zip, skip it
            if ("SystemLog.zip".equals(target.getName())){
                // The archive being written sits inside /data/log, which Compress walks, so
                // without this skip the output file would be read into itself.
                return ;
            }

            if ( sIsExistMaintenanceLog && isExceptCompressFile(target.getPath()) ) {
                // do not compress this file ...
                return ;
            }

            try (FileInputStream fis = new FileInputStream(target)) {
                // The entry name is the full path, e.g. /data/log/ResetLog.LOG; a name already in
                // the archive makes putNextEntry throw, and the catch logs it and moves on.
                ZipEntry zipEntry = new ZipEntry(target.getPath());
                zipStream.putNextEntry(zipEntry);

                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1 at end of file.
                while( (len = fis.read(buffer)) > 0 ) {
                    zipStream.write(buffer, 0, len);
                }

                zipStream.closeEntry();
            } catch(Exception e) {
                Log.e(TAG, "compress() Exception : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
