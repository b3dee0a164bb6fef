package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainReportDatabaseManagerTest {
    private Application mContext;

    /** The quality agent's data provider, holding one record. */
    public static class AgentProvider extends ContentProvider {
        static Uri sLastUri;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sLastUri = uri;
            MatrixCursor cursor = new MatrixCursor(new String[]{"data"});
            cursor.addRow(new Object[]{"key" + (char) 0x03 + "value"});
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

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.android.dqagent";
        agent.versionCode = 320400000;
        shadowOf(mContext.getPackageManager()).installPackage(agent);
        Settings.System.putInt(mContext.getContentResolver(), "samsung_errorlog_agree", 1);
    }

    @Test
    public void qualityDataComesFromTheAgentThroughTheDeviceDataClient() {
        Robolectric.buildContentProvider(AgentProvider.class).create("com.samsung.android.dqagent.csprovider");
        MainReportDatabaseManager manager = new MainReportDatabaseManager(mContext);

        manager.getDataDQA();

        assertTrue(manager.isDone());
        assertEquals("DQA", AgentProvider.sLastUri.getQueryParameter("module"));
        String data = MainReportDatabaseManager.getBigData().toString();
        assertTrue(data, data.startsWith("un" + (char) 0x03));
        assertTrue(data, data.endsWith((char) 0x02 + "key" + (char) 0x03 + "value" + (char) 0x0e));
    }

    @Test
    public void missingAgentProviderEndsTheRequestWithoutData() {
        MainReportDatabaseManager manager = new MainReportDatabaseManager(mContext);

        manager.getDataDQA();

        assertTrue(manager.isDone());
        assertEquals("NA", MainReportDatabaseManager.getBigData().toString());
    }
}
