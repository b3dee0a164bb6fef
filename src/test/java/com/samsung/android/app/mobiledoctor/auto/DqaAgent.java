package com.samsung.android.app.mobiledoctor.auto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device's quality agent for the DQA units: its package and its provider, holding the records a test gives. */
public class DqaAgent extends ContentProvider {
    private static final List<String> sRecords = new ArrayList<>();

    /** Has the app read records given as function code and log text in turn, e.g. ("AUDI", "{\"K\":\"1\"}"). */
    public static void load(String... functionAndLog) {
        Application app = ApplicationProvider.getApplicationContext();
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.android.dqagent";
        agent.versionCode = 320400000;
        shadowOf(app.getPackageManager()).installPackage(agent);
        Settings.System.putInt(app.getContentResolver(), "samsung_errorlog_agree", 1);
        sRecords.clear();
        for (int i = 0; i + 1 < functionAndLog.length; i += 2) {
            sRecords.add("ftn" + (char) 3 + functionAndLog[i] + (char) 2 + "ts" + (char) 3 + System.currentTimeMillis()
                    + (char) 2 + "nlg" + (char) 3 + functionAndLog[i + 1]);
        }
        Robolectric.buildContentProvider(DqaAgent.class).create("com.samsung.android.dqagent.csprovider");
        new MainReportDatabaseManager(app).getDataDQA();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"data"});
        for (String record : sRecords) {
            cursor.addRow(new Object[]{record});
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
