/*
 * Lists the storage roots as a name-to-directory map. The primary external storage always comes
 * first, under "sdCard". Each vold-managed block device found in /proc/mounts then adds one entry,
 * numbered in the order the mounts are listed. getExternalSDCardPath reads the first card from
 * that map.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the mounted storages from /proc/mounts: the primary one under "sdCard" and each removable
 * card under "externalSdCard", "externalSdCard2", ...
 */
public class ExternalStorage {
    private static final String TAG = "ExternalStorage";
    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new LinkedHashMap<>();
        // The primary storage is put in first, so map.size() is 1 when the first card is found.
        map.put(SD_CARD, Environment.getExternalStorageDirectory());

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // e.g. "/dev/block/vold/public:179,65 /mnt/media_rw/1234-5678 vfat rw,... 0 0"
                String[] parts = line.split(" ");
                // Keeps only mounts whose device lies under /dev/block/vold/, and skips lines with
                // fewer than two fields.
                if (parts.length < 2 || !parts[0].startsWith("/dev/block/vold/"))
                    continue;
                // Prefers the /storage view of the same volume: /mnt/media_rw/1234-5678 maps to
                // /storage/1234-5678. It falls back to the raw mount point when that path does not
                // exist.
                File dir = new File("/storage/" + new File(parts[1]).getName());
                if (!dir.exists())
                    dir = new File(parts[1]);
                if (map.containsValue(dir))
                    continue;
                int count = map.size();
                // The first card gets "externalSdCard", because the size is 1. The second gets
                // "externalSdCard2", and so on.
                map.put(count == 1 ? EXTERNAL_SD_CARD : EXTERNAL_SD_CARD + count, dir);
            }
        } catch (Exception e) {
            // A read or parse failure keeps the entries found so far.
            Log.i(TAG, "getAllStorageLocations : " + e.getMessage());
        }
        return map;
    }

    /**
     * Path of the first removable card, or null when none is mounted.
     */
    public static String getExternalSDCardPath() {
        File sdCard = getAllStorageLocations().get(EXTERNAL_SD_CARD);
        return sdCard != null ? sdCard.getAbsolutePath() : null;
    }
}
