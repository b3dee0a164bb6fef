package dqagent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the quality agent, another app on the device: its data provider, which gives the records
 * it holds, one row each (_id, data, timestamp), to the app's reading (MainReportDatabaseManager) and to
 * the device-data client's (com.samsung.android.devicedata.DeviceData). The start installs the agent,
 * at VERSION, with the records of -Ddqa=FILE (README).
 */
public class AgentProvider extends ContentProvider {
    public static final String PACKAGE = "com.samsung.android.dqagent";
    public static final String AUTHORITY = PACKAGE + ".csprovider";
    /** An agent version that the app reads through the device-data client. */
    public static final int VERSION = 320400000;
    /** The records, each in the agent's field format (name 0x03 value, fields joined by 0x02). */
    public final List<String> mRecords = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "data", "timestamp"});
        for (int i = 0; i < mRecords.size(); i++) {
            cursor.addRow(new Object[] {i, mRecords.get(i), 0L});
        }
        return cursor;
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
