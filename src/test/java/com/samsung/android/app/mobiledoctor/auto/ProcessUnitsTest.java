package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import host.HostStandIn.Notification;

/**
 * A09: the running apps' CPU, memory and background mobile data, and the count of the user's
 * contents, from what the system gives per process, per app and per provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessUnitsTest {
    private final Application mApp = ApplicationProvider.getApplicationContext();

    @After
    public void forgetProperties() {
        System.clearProperty("running");
        System.clearProperty("mobiledata");
    }

    /** The start's -Drunning: a big app taking bigKb of memory, a small one just under 400 MB, and more apps at 1 MB each. */
    private static void running(int bigKb, int more) {
        StringBuilder running = new StringBuilder("org.example.big:" + bigKb + ",org.example.small:" + (400 * 1024 - 100));
        for (int i = 0; i < more; i++) running.append(",org.example.app").append(i).append(":1024");
        System.setProperty("running", running.toString());
    }

    @Test
    public void unitsGradeRunningAppsByMemoryCountAndMobileData() throws Exception {
        running(400 * 1024, 37);
        System.setProperty("mobiledata", "org.example.big:140000001,org.example.small:140000000");
        try (ServiceHarness h = ServiceHarness.start()) {
            // 400 MB of memory is too much; over 140 MB of mobile data in the week too.
            assertEquals("{AE0=PASS, AE1=CHECK, AE3=PASS, AE6=CHECK}", AutoInputs.verdicts(h, "AE0", "AE1", "AE3", "AE6").toString());
            JSONArray heavy = new JSONArray(h.await("AE1", "MEMORY_USAGE").get("APP_LIST"));
            assertEquals(1, heavy.length());
            assertEquals("400.00MB", new JSONObject(heavy.getString(0)).getJSONObject("APP_INFO").getString("MEM_USAGE"));
            Notification running = h.await("AE3", "RUNNING_APP_TEST_RESULT");
            assertEquals("39", running.get("RESULT_APP_NUMBER"));
            JSONObject first = new JSONObject(new JSONArray(running.get("APP_INFO_LIST")).getString(0)).getJSONObject("APP_INFO");
            assertEquals("org.example.big", first.getString("PACKAGE_NAME"));
            JSONArray data = new JSONArray(h.await("AE6", "BG_USAGE").get("APP_LIST"));
            assertEquals(1, data.length());
            assertEquals("140000001", new JSONObject(data.getString(0)).getJSONObject("APP_INFO").getString("BG_DATA_USAGE"));
        }
        // Forty running apps ask for a check; below the limits the others pass.
        running(1024, 38);
        System.clearProperty("mobiledata");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AE1=PASS, AE3=CHECK, AE6=PASS}", AutoInputs.verdicts(h, "AE1", "AE3", "AE6").toString());
            assertEquals("40", h.await("AE3", "RUNNING_APP_TEST_RESULT").get("RESULT_APP_NUMBER"));
        }
    }

    /** Rows of the phone's contents providers, by URI: each with a 1000-byte size. */
    static final Map<String, Integer> sRows = new HashMap<>();

    public static class Contents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "_size", "display_name", "date"});
            for (int i = 0; i < sRows.getOrDefault(uri.toString(), 0); i++) cursor.addRow(new Object[] {"f" + i, 1000L, "n", 0L});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contentsCountAsksForTheHeatingNoteOnAKoreanPhoneFullOfPhotos() throws Exception {
        for (String authority : new String[] {"media", "sms", "mms", "com.android.contacts"}) {
            Robolectric.setupContentProvider(Contents.class, authority);
        }
        sRows.put("content://com.android.contacts/contacts", 3);
        sRows.put("content://sms", 2);
        sRows.put("content://mms", 1);
        sRows.put("content://media/external/images/media", 10000);
        sRows.put("content://media/external/video/media", 4);
        PackageInfo photos = new PackageInfo();
        photos.packageName = "com.sec.android.mimage.photoretouching";
        photos.applicationInfo = new ApplicationInfo();
        photos.applicationInfo.packageName = photos.packageName;
        photos.applicationInfo.metaData = new Bundle();
        photos.applicationInfo.metaData.putBoolean("support_generative_edit", true);
        shadowOf(mApp.getPackageManager()).installPackage(photos);
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("CHECK_HEATING_VALUE")) {
                    host.send(n.receiver, "RESULT_CHECK_VALUE", "IS_HEAT_SYMPTOM", "true", "SMART_SWITCH_USED", "true");
                }
            });
            // A phone that heats, moved with Smart Switch, with 10000 photos or more.
            assertEquals("CHECK", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            Notification counts = h.await("ZL2", "TEST_RESULT");
            assertEquals("3/2/1/10000/4", counts.get("CONTACT_CNT") + "/" + counts.get("SMS_CNT") + "/" + counts.get("MMS_CNT")
                    + "/" + counts.get("IMAGE_CNT") + "/" + counts.get("VIDEO_CNT"));
            assertEquals("10.00 MB", counts.get("IMAGE_T_SIZE"));
            assertEquals("4.00 KB", counts.get("VIDEO_T_SIZE"));
            assertEquals("true", counts.get("NEED_DISPLAY_HEATING_DESC"));

            sRows.put("content://media/external/images/media", 9999);
            assertEquals("PASS", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            assertEquals("false", h.await("ZL2", "TEST_RESULT").get("NEED_DISPLAY_HEATING_DESC"));
        }
    }
}
