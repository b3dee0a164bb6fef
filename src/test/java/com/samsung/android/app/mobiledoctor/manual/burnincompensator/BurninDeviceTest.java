/*
 * Checks the device lookup that burn-in compensation relies on. A model name set on the
 * BurninDevice singleton decides the short name, screen resolution, vector type and vector size
 * that the static getters return. The support check also weighs the build's incremental version or
 * the panel nodes. BurninCompensatorContext's hex parser and node readers must return what the
 * checksum code expects. Each test sets a model before it reads, because every getter answers for
 * whatever model the singleton received last.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

/** The model table, vector types, support gate and panel-node reads that the compensation rests on. */
@RunWith(RobolectricTestRunner.class)
public class BurninDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stores the model on the shared instance, then reads the short name back; every later static
     * getter answers for this model until the next call.
     */
    private static String model(String name) {
        BurninDevice.getInstance().setModelName(name);
        return BurninDevice.getShortName();
    }

    @Test
    public void modelNamesMatchByPrefixInTableOrder() {
        assertEquals("S10e", model("SM-G970F"));
        assertEquals("S10", model("SM-G973F"));
        assertEquals("Note10+", model("SM-N975F"));
        assertEquals("S24U", model("SM-S928B"));
        // The resolution belongs to the model set last, so it has to be read before the next call
        // to model() replaces it.
        assertArrayEquals(new int[] {1440, 3120}, BurninDevice.getInstance().getScreenResolution());
        // A name that matches no prefix in the table is expected to give the same short name as
        // the model set just before it.
        assertEquals("S24U", model("SM-X200"));
        // Takes the name as an argument rather than reading the stored model; two names that
        // differ only in their suffix get opposite answers.
        assertTrue(BurninDevice.useShortFirstWrite("SM-G950FD"));
        assertFalse(BurninDevice.useShortFirstWrite("SM-G950U"));
    }

    @Test
    public void vectorTypeAndSizeFollowTheModel() {
        model("SM-G950F");
        assertEquals(BurninCompensatorContext.VECTORTYPE_MCA_OLD, BurninDevice.getVectorType());
        model("SM-G973F");
        assertEquals(BurninCompensatorContext.VECTORTYPE_MCA_FIRSTERASENEED, BurninDevice.getVectorType());
        assertEquals(551186, BurninDevice.getPOCVectorSize());
        model("SM-A505F");
        assertEquals(BurninCompensatorContext.VECTORTYPE_MCA_FIRSTERASENEED_NO_READ_FUNCTION, BurninDevice.getVectorType());
        model("SM-S938B");
        assertEquals(BurninCompensatorContext.VECTORTYPE_MAFPC, BurninDevice.getVectorType());
        // Models of this vector type report no fixed vector size and return -1.
        assertEquals(-1, BurninDevice.getPOCVectorSize());
    }

    @Test
    public void supportNeedsTheVersionSuffixOrThePanelNodes() {
        // ShadowBuild sets Build.VERSION.INCREMENTAL, which the check reads for this model: the
        // first string gives 0 and the second, which differs only at its end, gives 1.
        ShadowBuild.setVersionIncremental("G981BXXU1ATF9");
        model("SM-G981B");
        assertEquals(0, BurninDevice.checkSupportModel("SM-G981B"));
        ShadowBuild.setVersionIncremental("G981BXXU1ATGA");
        assertEquals(1, BurninDevice.checkSupportModel("SM-G981B"));
        model("SM-A515F");
        // -1 marks a model that the check does not support at all, as opposed to 0 for a supported
        // model whose conditions are not met.
        assertEquals(-1, BurninDevice.checkSupportModel("SM-A515F"));
        model("SM-G973F");
        assertEquals(0, BurninDevice.checkSupportModel("SM-G973F"));
        model("SM-S921B");
        assertEquals(1, BurninDevice.checkSupportModel("SM-S921B"));
    }

    @Test
    public void panelNodesReadAsTheChecksumRulesExpect() throws Exception {
        // Each pair of hex digits becomes one byte, in either letter case; FF comes out as the
        // signed byte -1.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x1b}, BurninCompensatorContext.hexStringToByteArray("0aFF1b"));

        File node = tmp.newFile("poc");
        Files.write(node.toPath(), " 1 0a1b \nsecond\n".getBytes());
        // The string reader keeps only the first line and trims its surrounding spaces.
        assertEquals("1 0a1b", BurninCompensatorContext.readFromPath(node.getPath()));
        assertNull(BurninCompensatorContext.readFromPath("unknown"));
        // Asking the sized reader for 32 bytes from this 16-byte file is expected to give null.
        assertNull(BurninCompensatorContext.readFromPath(node.getPath(), 32));
        // A path that does not exist gives a zero-filled array of the requested length, not null.
        assertArrayEquals(new byte[4], BurninCompensatorContext.readFromPath(new File(tmp.getRoot(), "none").getPath(), 4));
    }
}
