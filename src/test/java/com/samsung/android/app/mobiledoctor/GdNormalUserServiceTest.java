/*
 * Checks what a client of GdNormalUserService gets when it binds and sends the createLog
 * transaction: an archive at /data/log/SystemLog.zip built from the files under /data/log. setUp
 * writes a small set of log files and a stale archive, and tearDown removes them.
 * createLogThroughBinder marshals the call by hand the way a remote caller's proxy would.
 * archiveEntries unpacks the resulting zip into a name-to-content map. The tests then check which
 * paths the service put in the archive and which it left out, first for a normal archive and then
 * for a K-zone one.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The archive and its sources are fixed paths under /data/log: the tests create them on this
 * machine and remove what they made afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class GdNormalUserServiceTest {
    private static final File LOG_DIR = new File("/data/log");
    private static final File ARCHIVE = new File(LOG_DIR, "SystemLog.zip");
    private final File mResetLog = new File(LOG_DIR, "ResetLog.LOG");
    private final File mNested = new File(LOG_DIR, "gdtest/app.log");
    private final File mDump = new File(LOG_DIR, "dumpState__gdtest.log");
    private final File mAgree = new File(LOG_DIR, "repairdump");

    @Before
    public void setUp() throws Exception {
        // Creating gdtest also creates /data/log itself; Files.write below does not create parent
        // directories and would throw if they were missing.
        mNested.getParentFile().mkdirs();
        Files.write(mResetLog.toPath(), "reset reason: test".getBytes());
        Files.write(mNested.toPath(), "nested log".getBytes());
        Files.write(mDump.toPath(), "dump".getBytes());
        // The archive is seeded with bytes that are not a zip, so the entry checks can only pass
        // if the service writes the archive anew.
        Files.write(ARCHIVE.toPath(), "old archive".getBytes());
    }

    @After
    public void tearDown() {
        // Files come before their directories because File.delete fails on a non-empty directory,
        // so gdtest must follow app.log. Files a test never made, such as repairdump, just return
        // false.
        for (File f : new File[]{mResetLog, mNested, mNested.getParentFile(), mDump, mAgree, ARCHIVE}) {
            f.delete();
        }
        // /data/log and then /data are removed last, and only if empty, so anything else already
        // there stays.
        LOG_DIR.delete();
        LOG_DIR.getParentFile().delete();
    }

    /** What another app does: bind, then send the createLog transaction. */
    private static boolean createLogThroughBinder(boolean kZone) throws Exception {
        // Each call creates a fresh service instance and takes the binder that its onBind returns.
        IBinder binder = Robolectric.buildService(GdNormalUserService.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token has to match the interface descriptor; the generated stub checks it before it
        // reads any argument.
        data.writeInterfaceToken(IGdNormalUserInterface.DESCRIPTOR);
        // The boolean goes over as an int, 1 or 0, as AIDL marshals booleans.
        data.writeInt(kZone ? 1 : 0);
        binder.transact(IGdNormalUserInterface.Stub.TRANSACTION_createLog, data, reply, 0);
        // Any exception the service wrote into the reply is rethrown here, before the return value
        // is read.
        reply.readException();
        return reply.readInt() != 0;
    }

    private static Map<String, String> archiveEntries() throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(ARCHIVE))) {
            ZipEntry entry;
            // Each entry is read to its end into a buffer. The map is keyed by entry name, and the
            // tests compare those names with absolute paths such as /data/log/ResetLog.LOG.
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                entries.put(entry.getName(), out.toString());
            }
        }
        return entries;
    }

    @Test
    public void boundServiceWritesTheLogArchive() throws Exception {
        assertTrue(createLogThroughBinder(false));

        Map<String, String> entries = archiveEntries();
        assertEquals("reset reason: test", entries.get(mResetLog.getPath()));
        // app.log sits in a subdirectory, so this checks that the archive goes below the top level
        // of /data/log.
        assertEquals("nested log", entries.get(mNested.getPath()));
    }

    @Test
    public void archiveLeavesOutItselfAndAgreedDumpsOnly() throws Exception {
        createLogThroughBinder(false);
        Map<String, String> entries = archiveEntries();
        // The archive lies inside /data/log, yet it must not contain a copy of itself.
        assertFalse(entries.containsKey(ARCHIVE.getPath()));
        assertTrue(entries.containsKey(mDump.getPath()));

        // with log maintenance agreed, the current build's dumpState files stay out
        Files.write(mAgree.toPath(), new byte[0]);
        // Each call rewrites the archive, so the map is read again after every call.
        createLogThroughBinder(false);
        entries = archiveEntries();
        assertFalse(entries.containsKey(mDump.getPath()));
        // The repairdump marker file is archived as well.
        assertTrue(entries.containsKey(mAgree.getPath()));

        // the K-zone archive takes the reset log but not the rest of /data/log
        createLogThroughBinder(true);
        entries = archiveEntries();
        assertTrue(entries.containsKey(mResetLog.getPath()));
        assertFalse(entries.containsKey(mNested.getPath()));
    }
}
