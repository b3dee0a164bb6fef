/*
 * Checks how MainReportDatabaseManager.getDataDQA reads quality data from the agent's content
 * provider. setUp installs a package with the agent's name and version in the shadow package
 * manager and sets the error-log agreement setting to 1. Each test may then register the Agent
 * subclass under the agent's authority and seed its records. After that, getDataDQA runs, and the
 * test reads isDone and the static getBigData and getDataValue results. Agent records the URI of
 * the last query so that the request's module parameter can be checked.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dqagent.AgentProvider;

@RunWith(RobolectricTestRunner.class)
public class MainReportDatabaseManagerTest {
    private Application mContext;

    /** The quality agent's data provider; it keeps the address that the app asked. */
    public static class Agent extends AgentProvider {
        /**
         * Static, so the test can read it without holding the provider instance that Robolectric
         * created.
         */
        static Uri sLastUri;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sLastUri = uri;
            // Delegates to the real query, so the seeded records are still what the manager
            // receives.
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        PackageInfo agent = new PackageInfo();
        agent.packageName = AgentProvider.PACKAGE;
        agent.versionCode = AgentProvider.VERSION;
        // The package info makes the agent package, at the expected version, look installed to the
        // app.
        shadowOf(mContext.getPackageManager()).installPackage(agent);
        Settings.System.putInt(mContext.getContentResolver(), "samsung_errorlog_agree", 1);
    }

    @Test
    public void qualityDataComesFromTheAgentThroughTheDeviceDataClient() {
        // Creating the provider with the authority registers it, so content resolver queries for
        // that authority reach it. The record is a key and a value joined by the 0x03 character.
        Robolectric.buildContentProvider(Agent.class).create(AgentProvider.AUTHORITY).get().mRecords.add("key" + (char) 0x03 + "value");
        MainReportDatabaseManager manager = new MainReportDatabaseManager(mContext);

        manager.getDataDQA();

        assertTrue(manager.isDone());
        assertEquals("DQA", Agent.sLastUri.getQueryParameter("module"));
        String data = MainReportDatabaseManager.getBigData().toString();
        // The seeded record comes back between control characters: 0x02 before "key", 0x03 between
        // key and value, 0x0e after "value", with "un" and 0x03 at the front.
        assertTrue(data, data.startsWith("un" + (char) 0x03));
        assertTrue(data, data.endsWith((char) 0x02 + "key" + (char) 0x03 + "value" + (char) 0x0e));
    }

    @Test
    public void aCountWithoutANumberLeavesTheLaterRecordsParsed() {
        AgentProvider agent = Robolectric.buildContentProvider(Agent.class).create(AgentProvider.AUTHORITY).get();
        // The CAMI record has an empty count for I2CF_AF. The EUFS record after it must still be
        // parsed, and its HWRESET count is then looked up under the combined key "EUFS+HWRESET".
        agent.mRecords.add(AutoInputs.record("CAMI", System.currentTimeMillis(), "{\"I2CF_AF\":\"\"}"));
        agent.mRecords.add(AutoInputs.record("EUFS", System.currentTimeMillis(), "{\"HWRESET\":\"10\"}"));
        MainReportDatabaseManager manager = new MainReportDatabaseManager(mContext);

        manager.getDataDQA();

        assertTrue(manager.isDone());
        assertEquals("10", MainReportDatabaseManager.getDataValue("EUFS+HWRESET"));
    }

    @Test
    public void missingAgentProviderEndsTheRequestWithoutData() {
        // No provider is registered here. The request still ends with isDone true, and the big
        // data falls back to "NA".
        MainReportDatabaseManager manager = new MainReportDatabaseManager(mContext);

        manager.getDataDQA();

        assertTrue(manager.isDone());
        assertEquals("NA", MainReportDatabaseManager.getBigData().toString());
    }
}
