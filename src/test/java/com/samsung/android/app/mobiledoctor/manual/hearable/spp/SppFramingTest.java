/*
 * Tests the two buds wire formats. Popcorn frames are built by hand with the helper, and single
 * packets are checked for marker, length and CRC validation. Byte streams are then fed to the
 * parsers, split into chunks. Parsers post Messages to a main-looper Handler that records copies,
 * so each parser test follows the same order: set the DeviceConfig model, create the parser,
 * insert the bytes, idle the looper, then assert on mPosted. Friday frames are built by
 * FridaySppMessage and decoded back, and RequestMsgInfo is checked for the message ids and payload
 * bytes it derives from a MessageType and a GDBundle.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday.FridaySppMessage;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday.FridaySppPacketParser;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn.PopcornSppPacket;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn.PopcornSppPacketParser;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Framing and parsing rules of the two buds protocols: markers, lengths, CRC, message ids. */
@RunWith(RobolectricTestRunner.class)
public class SppFramingTest {
    /**
     * Copies of the messages the handler receives, in delivery order; it is never cleared within a
     * test, so later assertions index past earlier entries.
     */
    private final List<Message> mPosted = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles the original after handleMessage returns, which
            // would wipe what, arg1 and obj before the asserts read them.
            mPosted.add(Message.obtain(msg));
        }
    };

    /** A Popcorn packet as the buds send it: SOM, header, id, payload, CRC, EOM. */
    private static byte[] popcorn(boolean response, int id, byte[] payload) {
        // One SOM byte, two header bytes, one id byte, the payload, two CRC bytes and one EOM
        // byte: payload plus 7.
        byte[] p = new byte[payload.length + 7];
        // The low bits carry the id, payload and CRC count (payload + 3) and bit 0x1000 marks a
        // response, e.g. a two-byte response payload gives 0x1005.
        int header = (response ? 0x1000 : 0) | (payload.length + 3);
        p[0] = DeviceConfig.SOM;
        // Header stored low byte first: 0x1005 becomes 0x05 then 0x10.
        p[1] = (byte) header;
        p[2] = (byte) (header >> 8);
        p[3] = (byte) id;
        System.arraycopy(payload, 0, p, 4, payload.length);
        // Computed while the CRC slots are still zero, then stored low byte first like the header.
        int crc = PopcornSppPacket.crc16_ccitt(p, 3, p.length - 3);
        p[p.length - 3] = (byte) crc;
        p[p.length - 2] = (byte) (crc >> 8);
        p[p.length - 1] = DeviceConfig.EOM;
        return p;
    }

    @Test
    public void popcornPacketChecksMarkersLengthAndCrc() {
        // DeviceConfig is a shared singleton, so each test sets the model it exercises instead of
        // relying on what an earlier test left.
        DeviceConfig.instance().setModelName(ModelName.Buds2);
        // Pins the CRC variant: the nine ASCII digits must give 0x31C3, so a change of polynomial,
        // seed or bit order fails here first.
        assertEquals(0x31C3, PopcornSppPacket.crc16_ccitt("123456789".getBytes(), 0, 9));

        byte[] good = popcorn(true, 0x29, "AB".getBytes());
        PopcornSppPacket packet = new PopcornSppPacket(good, good.length);
        assertTrue(packet.isInitiated());
        assertEquals(0x29, packet.getMsgId());
        // Type 1 comes from the 0x1000 response bit set by the helper.
        assertEquals(1, packet.getMsgType());
        // The header's length field, not the payload size: id 1 + payload 2 + CRC 2 = 5.
        assertEquals(5, packet.getpyldLen());
        assertArrayEquals("AB".getBytes(), packet.getDataArray());

        byte[] badCrc = good.clone();
        // Flipping a payload bit leaves markers and length intact, so only the CRC check can
        // reject this copy.
        badCrc[4] ^= 1;
        assertFalse(new PopcornSppPacket(badCrc, badCrc.length).isInitiated());
        byte[] badLength = good.clone();
        // Length field 5 becomes 6, one more than the bytes present.
        badLength[1]++;
        assertFalse(new PopcornSppPacket(badLength, badLength.length).isInitiated());
        byte[] badEom = good.clone();
        badEom[badEom.length - 1] = 0;
        assertFalse(new PopcornSppPacket(badEom, badEom.length).isInitiated());
    }

    @Test
    public void popcornParserJoinsChunksAndRoutesByMessageId() {
        DeviceConfig.instance().setModelName(ModelName.Buds2);
        PopcornSppPacketParser parser = new PopcornSppPacketParser(mHandler);
        byte[] serial = popcorn(true, 0x29, "L1R1".getBytes());
        byte[] status = popcorn(false, 0x61, new byte[]{50, 60, 1, 70});
        byte[] corrupt = popcorn(true, 0x22, "SKU".getBytes());
        // Index 5 is the second payload byte, so only the CRC breaks; the expected count of two
        // shows the bad frame is dropped without a post.
        corrupt[5] ^= 1;
        byte[] stream = concat(serial, status, corrupt);
        // The first read ends after SOM, header, id and one payload byte, so the parser must hold
        // a partial frame until the rest arrives.
        parser.insertRawRecvData(Arrays.copyOf(stream, 5), 5);
        parser.insertRawRecvData(Arrays.copyOfRange(stream, 5, stream.length), stream.length - 5);
        // Runs everything queued on the main looper so mPosted is complete before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, mPosted.size());
        // The serial-number id 0x29 is routed as what 107 with arg1 carrying the payload length, 4
        // here.
        assertEquals(107, mPosted.get(0).what);
        assertEquals(4, mPosted.get(0).arg1);
        assertArrayEquals("L1R1".getBytes(), (byte[]) mPosted.get(0).obj);
        // The request-type status frame with id 0x61 is routed as what 12, payload unchanged.
        assertEquals(12, mPosted.get(1).what);
        assertArrayEquals(new byte[]{50, 60, 1, 70}, (byte[]) mPosted.get(1).obj);

        // the next read may start with a payload byte of the start marker's value
        byte[] marked = popcorn(true, 0x29, new byte[]{'L', DeviceConfig.SOM, 'R'});
        // Index 5 is the SOM-valued payload byte, so the second read begins exactly on it.
        parser.insertRawRecvData(Arrays.copyOf(marked, 5), 5);
        parser.insertRawRecvData(Arrays.copyOfRange(marked, 5, marked.length), marked.length - 5);
        shadowOf(Looper.getMainLooper()).idle();
        // Three, because the two posts from the first stream are still in the list.
        assertEquals(3, mPosted.size());
        assertArrayEquals(new byte[]{'L', DeviceConfig.SOM, 'R'}, (byte[]) mPosted.get(2).obj);
    }

    @Test
    public void fridayMessageEncodesBothFrameTypesAndRejectsBadLength() {
        DeviceConfig.instance().setModelName(ModelName.Buds);
        // A byte-array payload yields the short frame: SOM, id, one length byte, parameters, EOM,
        // with no CRC.
        FridaySppMessage simple = FridaySppMessage.createReqMessage((byte) 0x29, new byte[]{1, 2, 3});
        simple.encodeToByteBuffer();
        byte[] frame = simple.getByteBuffer();
        assertArrayEquals(new byte[]{DeviceConfig.SOM, 0x29, 3, 1, 2, 3, DeviceConfig.EOM}, frame);

        // A string payload yields the extended frame with a two-byte length, high byte first (0,
        // 4).
        FridaySppMessage extended = FridaySppMessage.createReqMessage((byte) 0x13, "TEST");
        extended.encodeToByteBuffer();
        byte[] ext = extended.getByteBuffer();
        // The frame type is read from the id byte, and 0x13 must read as type 1, the same type
        // passed to decodeToMessage below.
        assertEquals(1, FridaySppMessage.checkFrameType(ext[1]));
        assertArrayEquals(new byte[]{DeviceConfig.SOM, 0x13, 0, 4, 'T', 'E', 'S', 'T', DeviceConfig.EOM}, ext);
        FridaySppMessage decoded = new FridaySppMessage(ext, ext.length);
        assertTrue(decoded.decodeToMessage(1));
        assertEquals(0x13, decoded.getMessageID());
        assertArrayEquals("TEST".getBytes(), decoded.getParameters());

        byte[] shortFrame = frame.clone();
        // Declares 4 parameter bytes where only 3 follow, so decoding must fail rather than read
        // into the EOM.
        shortFrame[2] = 4;
        assertFalse(new FridaySppMessage(shortFrame, shortFrame.length).decodeToMessage(0));
    }

    @Test
    public void fridayParserPostsSerialNumberOnly() {
        DeviceConfig.instance().setModelName(ModelName.Buds);
        FridaySppPacketParser parser = new FridaySppPacketParser(mHandler);
        // A 0x28 frame is valid but must not be posted; only the 0x29 frame that follows reaches
        // the handler.
        byte[] build = {DeviceConfig.SOM, 0x28, 1, 9, DeviceConfig.EOM};
        byte[] serial = {DeviceConfig.SOM, 0x29, 2, 'L', 'R', DeviceConfig.EOM};
        parser.insertRawRecvData(build, build.length);
        parser.insertRawRecvData(serial, serial.length);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mPosted.size());
        assertEquals(107, mPosted.get(0).what);
        assertArrayEquals("LR".getBytes(), (byte[]) mPosted.get(0).obj);
    }

    @Test
    public void requestsCarryTheirMessageIdsAndPayloads() {
        // Reads without parameters take a null bundle; the cycle read maps to id 0xCE.
        assertEquals((byte) 0xCE, RequestMsgInfo.createMsgInfo(MessageType.BATTERY_CYCLE_READ, null).sppMsgId);
        assertNull(RequestMsgInfo.createMsgInfo(MessageType.SERIAL_NUMBER, null).data);
        RequestMsgInfo hidden = RequestMsgInfo.createMsgInfo(MessageType.FACTORY_HIDDEN_MODE_ON,
                new GDBundle(null).putString("HIDDEN_MODE_OPTION", "05"));
        // The option string "05" arrives as the single byte 5.
        assertArrayEquals(new byte[]{5}, hidden.data);
        RequestMsgInfo trace = RequestMsgInfo.createMsgInfo(MessageType.LOG_TRACE_DATA,
                new GDBundle(null).putInt("OFFSET", 0x102).putInt("SIZE", 3));
        assertEquals(53, trace.sppMsgId);
        // OFFSET 0x102 and SIZE 3 are packed as two four-byte little-endian ints: 02 01 00 00 then
        // 03 00 00 00.
        assertArrayEquals(new byte[]{2, 1, 0, 0, 3, 0, 0, 0}, trace.data);
    }

    /**
     * Joins the arrays in argument order; the first pass sizes the output so the copy loop never
     * grows it.
     */
    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] out = new byte[len];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }
}
