/*
 * Answers content queries and one call for several authorities from system properties that count
 * reads afresh on every request, so a test can change the numbers between queries. query picks its
 * cursor shape by exact URI, call serves only the two message counts, and insert, delete and
 * update change nothing.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * The phone's own contents providers (contacts, sms, mms, media) and the maintenance user's (its contacts
 * count, media usage and the messages' maintenance_count call), at each of AUTHORITIES: the start's
 * -Dcontents.contacts, .sms, .mms, .images and .videos rows, each of SIZE bytes, read on each query
 * (AutoInputs.device registers it when one is given).
 */
public class DeviceContents extends ContentProvider {
    /**
     * mms-sms is listed here, but no URI of it is in TABLES, so its queries return an empty cursor
     * with the four default columns.
     */
    public static final String[] AUTHORITIES = {"com.android.contacts", "sms", "mms", "mms-sms", "media",
            "0@contacts.maintenance", "0@myfilesSupportMaintenanceMode"};
    /**
     * Each row's _size, and the per-item factor of the media usage sizes: contents.images=3 gives
     * image_size 3000.
     */
    private static final long SIZE = 1000;
    private static final Map<String, String> TABLES = Map.of("content://com.android.contacts/contacts", "contacts",
            "content://sms", "sms", "content://mms", "mms",
            "content://media/external/images/media", "images", "content://media/external/video/media", "videos");

    /**
     * An absent property counts as 0; a non-numeric one makes parseInt throw out of query or call.
     */
    private static int count(String name) {
        return Integer.parseInt(System.getProperty("contents." + name, "0"));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.toString().equals("content://0@contacts.maintenance/contacts/count")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"contacts_count"});
            cursor.addRow(new Object[] {count("contacts")});
            return cursor;
        }
        if (uri.toString().equals("content://0@myfilesSupportMaintenanceMode/mediaUsage")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"image_count", "image_size", "video_count", "video_size"});
            cursor.addRow(new Object[] {count("images"), count("images") * SIZE, count("videos"), count("videos") * SIZE});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "_size", "display_name", "date"});
        String table = TABLES.get(uri.toString());
        // The loop stops at once for an unknown URI. With contents.sms=2 the rows are sms0 and
        // sms1, each SIZE bytes, named n, with date 0.
        for (int i = 0; table != null && i < count(table); i++) cursor.addRow(new Object[] {table + i, SIZE, "n", 0L});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name gives null, not an empty Bundle.
        if (!method.equals("maintenance_count")) return null;
        Bundle counts = new Bundle();
        counts.putInt("sms_count", count("sms"));
        counts.putInt("mms_count", count("mms"));
        return counts;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
