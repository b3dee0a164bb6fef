package earbuds;

import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday.FridaySppMessage;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn.PopcornSppPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stand-in for a pair of earbuds (not rebuilt): the far end of the SPP link, speaking the frame
 * format of the connected model (FridaySppMessage for the first Buds, PopcornSppPacket for the
 * others). A Popcorn peer announces its status and version when started; both answer the
 * requests the app sends with the values in its public fields, which the test or the start command
 * sets. The buds' factory commands go out with empty payloads, so factory data requests are
 * answered with the texts queued in factoryReplies, in order.
 */
public class EarbudPeer extends Thread {
    public String serialLeft = "RFAP0001L";
    public String serialRight = "RFAP0001R";
    /** Version fields of each side as MsgVersionInfo2 reads them: type, OS level, year, month, revision. */
    public String versionLeft = "UAVC1";
    public String versionRight = "UAVC1";
    public String sku = "SKU-EUR";
    public int batteryLeft = 80;
    public int batteryRight = 80;
    public int batteryCase = 60;
    public boolean coupled = true;
    public int cycleLeft = 100;
    public int cycleRight = 100;
    /** Failure bits of the self test, 0 = all items pass. */
    public int selfTestFailBits = 0;
    public String logLeft = "";
    public String logRight = "";
    public final Deque<String> factoryReplies = new ArrayDeque<>();
    /** Buds that answer each line of a factory reply in a frame of its own, one per side. */
    public boolean separateSides = false;
    /** Reply to a battery cycle reset; any other value than 0 refuses it and keeps the cycles. */
    public int cycleResetReply = 0;
    /** Run when the app asks the buds to reboot, before they drop the link: where the next link comes from. */
    public Runnable onReboot;

    private final InputStream mIn;
    private final OutputStream mOut;
    private volatile boolean mRunning = true;
    private int mHiddenMode = 0;
    private boolean mLeftSide = true;
    /** The factory data request that reboots the buds, as RequestMsgInfo builds it. */
    private static final byte[] REBOOT = "9999".getBytes();

    public EarbudPeer(InputStream fromApp, OutputStream toApp) {
        super("EarbudPeer");
        setDaemon(true);
        mIn = fromApp;
        mOut = toApp;
    }

    public void shutdown() {
        mRunning = false;
        interrupt();
    }

    public int getHiddenMode() {
        return mHiddenMode;
    }

    private boolean isFriday() {
        return DeviceConfig.SOM == (byte) 0xFE;
    }

    @Override
    public void run() {
        if (isFriday()) {
            while (mRunning) {
                try {
                    FridaySppMessage msg = readFrame();
                    if (msg != null) {
                        answer(msg.getMessageID(), msg.getParameters());
                    }
                } catch (IOException e) {
                    pause();
                }
            }
            return;
        }
        send(0, 97, new byte[]{(byte) batteryLeft, (byte) batteryRight, (byte) (coupled ? 1 : 0), (byte) batteryCase});
        byte[] version = new byte[44];
        putVersion(version, 0, versionLeft);
        putVersion(version, 20, versionRight);
        send(0, 104, version);
        while (mRunning) {
            try {
                PopcornSppPacket packet = readPacket();
                if (packet != null && packet.getMsgType() == 0) {
                    answer(packet.getMsgId(), packet.getDataArray());
                }
            } catch (IOException e) {
                pause();
            }
        }
    }

    /** The app's writer thread may come and go; waits for the next write. */
    private void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            mRunning = false;
        }
    }

    private FridaySppMessage readFrame() throws IOException {
        waitForSom();
        byte[] buf = new byte[0x10000 + 5];
        buf[0] = DeviceConfig.SOM;
        readFully(buf, 1, 2);
        int type = FridaySppMessage.checkFrameType(buf[1]);
        int header = 3;
        int len = buf[2] & 0xFF;
        if (type == 1) {
            readFully(buf, 3, 1);
            len = (len << 8) | (buf[3] & 0xFF);
            header = 4;
        }
        readFully(buf, header, len + 1);
        FridaySppMessage msg = new FridaySppMessage(buf, header + len + 1);
        return msg.decodeToMessage(type) ? msg : null;
    }

    private void waitForSom() throws IOException {
        int b;
        while ((b = mIn.read()) != (DeviceConfig.SOM & 0xFF)) {
            if (b < 0) {
                throw new IOException("closed");
            }
        }
    }

    private static void putVersion(byte[] buf, int offset, String fields) {
        buf[offset + 8] = (byte) fields.charAt(0);
        for (int i = 1; i < 5; i++) {
            buf[offset + 9 + i] = (byte) fields.charAt(i);
        }
    }

    private PopcornSppPacket readPacket() throws IOException {
        waitForSom();
        byte[] buf = new byte[1024 + 4];
        buf[0] = DeviceConfig.SOM;
        readFully(buf, 1, 2);
        int len = 4 + ((((buf[2] & 0xFF) << 8) | (buf[1] & 0xFF)) & 0x3FF);
        readFully(buf, 3, len - 3);
        PopcornSppPacket packet = new PopcornSppPacket(buf, len);
        return packet.isInitiated() ? packet : null;
    }

    private void readFully(byte[] buf, int offset, int len) throws IOException {
        while (len > 0) {
            int n = mIn.read(buf, offset, len);
            if (n < 0) {
                throw new IOException("closed");
            }
            offset += n;
            len -= n;
        }
    }

    private void answer(byte msgId, byte[] data) {
        switch (msgId & 0xFF) {
            case 0x29: // serial number: two equal halves, NUL padded
                int width = Math.max(serialLeft.length(), serialRight.length());
                send(1, msgId, (pad(serialLeft, width) + pad(serialRight, width)).getBytes());
                break;
            case 0x22: // SKU
                send(1, msgId, sku.getBytes());
                break;
            case 0x12: // factory hidden mode
                mHiddenMode = data.length > 0 ? data[0] : 0;
                send(1, msgId, new byte[]{(byte) mHiddenMode});
                break;
            case 0x13: // factory hidden data
                if (Arrays.equals(data, REBOOT)) {
                    reboot();
                    break;
                }
                String reply = factoryReplies.poll();
                for (String part : reply == null ? new String[0] : separateSides ? reply.split("(?<=\r\n)") : new String[]{reply}) {
                    send(1, msgId, part.getBytes());
                }
                break;
            case 0xAB: // self test
                send(1, msgId, ByteBuffer.allocate(4).putInt(selfTestFailBits).array());
                break;
            case 0xCE: // battery cycles, raw value = cycles * 10000
                send(1, msgId, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(cycleLeft * 10000).putInt(cycleRight * 10000).array());
                break;
            case 0xCF: // battery cycle reset
                cycleLeft = (data[0] == 0 || cycleResetReply != 0) ? cycleLeft : 0;
                cycleRight = (data[0] == 1 || cycleResetReply != 0) ? cycleRight : 0;
                send(1, msgId, new byte[]{(byte) cycleResetReply});
                break;
            case 0x23: // water detection history: 20 empty slots
                send(1, msgId, new byte[180]);
                break;
            case 0x34: // log trace start: size, chunk size, side, coupled
                byte[] log = currentLog();
                send(1, msgId, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(log.length)
                        .putShort((short) 100).put((byte) (mLeftSide ? 1 : 0)).put((byte) (coupled ? 1 : 0)).array());
                break;
            case 0x35: // log trace data from offset
                sendLogData(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            case 0x37: // role switch: the other bud sends next
                mLeftSide = !mLeftSide;
                send(1, msgId, new byte[]{0});
                break;
            case 0x3A: case 0x3B: case 0x36: // session open/close, trace complete
                send(1, msgId, new byte[]{0});
                break;
            default:
                break;
        }
    }

    /** The buds restart: the link drops and this peer stops. */
    private void reboot() {
        if (onReboot != null) {
            onReboot.run();
        }
        shutdown();
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] currentLog() {
        return (mLeftSide ? logLeft : logRight).getBytes();
    }

    private void sendLogData(int offset) {
        byte[] log = currentLog();
        for (int pos = offset; pos < log.length; pos += 100) {
            int size = Math.min(100, log.length - pos);
            ByteBuffer chunk = ByteBuffer.allocate(6 + size).order(ByteOrder.LITTLE_ENDIAN);
            chunk.putInt(pos).putShort((short) size).put(log, pos, size);
            send(1, (byte) 0x35, chunk.array());
        }
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append('\0');
        }
        return sb.toString();
    }

    /**
     * Frames one message: a Friday frame, or a Popcorn packet (SOM, header, MSG ID, payload, CRC of
     * MSG ID and payload, EOM) of the given type.
     */
    public synchronized void send(int msgType, int msgId, byte[] payload) {
        if (isFriday()) {
            FridaySppMessage msg = FridaySppMessage.createReqMessage((byte) msgId, payload);
            msg.encodeToByteBuffer();
            write(msg.getByteBuffer());
            return;
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int header = (msgType == 1 ? 0x1000 : 0) | ((payload.length + 3) & 0x3FF);
        packet.write(DeviceConfig.SOM);
        packet.write(header);
        packet.write(header >> 8);
        packet.write(msgId);
        packet.write(payload, 0, payload.length);
        byte[] body = packet.toByteArray();
        int crc = PopcornSppPacket.crc16_ccitt(body, 3, body.length);
        packet.write(crc);
        packet.write(crc >> 8);
        packet.write(DeviceConfig.EOM);
        write(packet.toByteArray());
    }

    private void write(byte[] frame) {
        try {
            mOut.write(frame);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
