package station;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the burn-in measuring station (a measuring rig driven from a PC; not rebuilt). It talks to
 * the app over the two streams of the Bluetooth link, in the app's frames: a 4-byte little-endian
 * length, then a 32768-byte payload area. It answers the device's "ClientInfo_" greeting with
 * "ClientInfo_Received", asks for each patch and waits for the device's "Done" once the patch is on
 * screen, then takes the next of the readings that the test or the run set. The readings, one byte each,
 * go back as the compensation file: "FILESEND_size_name", then packets of a 4-byte big-endian offset and
 * data, each acknowledged with "Done". Last it asks the device to apply the file and waits for "Done".
 */
public class MeasuringStation {
    public static final int PAYLOAD_SIZE = 32 * 1024;

    private final InputStream mFromDevice;
    private final OutputStream mToDevice;
    /** Every message the device sent, in order. */
    public final List<String> received = new ArrayList<>();

    public MeasuringStation(InputStream fromDevice, OutputStream toDevice) {
        mFromDevice = fromDevice;
        mToDevice = toDevice;
    }

    /** Shows each patch, measures it, sends the readings as fileName and has the device apply them. */
    public byte[] run(List<String> patches, int[] readings, String fileName) throws IOException {
        waitFor("ClientInfo_");
        send("ClientInfo_Received");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < patches.size(); i++) {
            send(patches.get(i));
            waitFor("Done");
            data.write(readings[i % readings.length]);
        }
        sendFile(fileName, data.toByteArray());
        send("APPLY");
        waitFor("Done");
        return data.toByteArray();
    }

    public void sendFile(String name, byte[] content) throws IOException {
        send("FILESEND_" + content.length + "_" + name);
        waitFor("Done");
        int chunk = PAYLOAD_SIZE - 4;
        for (int offset = 0; offset < content.length; offset += chunk) {
            int length = Math.min(chunk, content.length - offset);
            byte[] packet = new byte[length + 4];
            packet[0] = (byte) (offset >>> 24);
            packet[1] = (byte) (offset >>> 16);
            packet[2] = (byte) (offset >>> 8);
            packet[3] = (byte) offset;
            System.arraycopy(content, offset, packet, 4, length);
            send(packet);
            waitFor("Done");
        }
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(byte[] payload) throws IOException {
        byte[] frame = new byte[PAYLOAD_SIZE + 4];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) (payload.length >>> 8);
        frame[2] = (byte) (payload.length >>> 16);
        frame[3] = (byte) (payload.length >>> 24);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mToDevice.write(frame);
        mToDevice.flush();
    }

    /** Reads the device's messages until one starts with prefix, and returns it. */
    public String waitFor(String prefix) throws IOException {
        while (true) {
            byte[] frame = new byte[PAYLOAD_SIZE + 4];
            int read = 0;
            while (read < frame.length) {
                int n = mFromDevice.read(frame, read, frame.length - read);
                if (n < 0) {
                    throw new IOException("link closed while waiting for " + prefix);
                }
                read += n;
            }
            int length = (frame[0] & 0xff) | (frame[1] & 0xff) << 8 | (frame[2] & 0xff) << 16 | (frame[3] & 0xff) << 24;
            String message = new String(frame, 4, length, StandardCharsets.UTF_8).trim();
            received.add(message);
            if (message.startsWith(prefix)) {
                return message;
            }
        }
    }
}
