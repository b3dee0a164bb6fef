/*
 * Runs NetworkSender and NetworkReceiver against an in-memory NetworkNode that records every
 * outgoing message and takes incoming packets from a queue. A file goes out as a FILESEND header
 * followed by data packets, and each one is acknowledged with "Done". The captured data packets
 * are then replayed into a receiver, first reversed and then with one of them repeated, and the
 * receiver must rebuild the same bytes both times. Further tests check that a name leading outside
 * the target folder is refused and that SendAndWait gives up after its retry limit.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The station link's file packets and acknowledgements, over a link that keeps what is sent. */
@RunWith(RobolectricTestRunner.class)
public class StationLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps each message the app sends; received packets come from a queue; "Done" answers at once when told to. */
    static class Link extends NetworkNode {
        final List<byte[]> sent = new ArrayList<>();
        final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
        boolean answerDone;

        Link(int deadlineMillis) {
            mInstance = this;
            MSEC_DEADLINE = deadlineMillis;
        }

        @Override public void start() { }
        @Override public void stop() { }

        @Override
        public void send(byte[] data) {
            sent.add(data);
            if (answerDone) {
                // Clearing the wait flag during the send acts as an instant acknowledgement, so
                // the sender never waits out the deadline.
                setWaitForComplete(false);
            }
        }

        @Override
        public void send(byte[] data, int timeOutMillis) {
            send(data);
        }

        @Override
        public int receive(byte[] buffer) {
            // poll gives null once the queue is empty and the copy would then throw, so each test
            // must queue every packet the receiver will read.
            byte[] packet = incoming.poll();
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }

        String text(int i) {
            // Trims the message so that any whitespace around the text does not affect the
            // comparison.
            return new String(sent.get(i)).trim();
        }
    }

    /** As on the link's receiving thread, where "Done" goes out before the next packet is read. */
    private static void offMainThread(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        thread.join();
    }

    @Test
    public void whatFileSendSendsReceiveFileRebuildsInAnyPacketOrder() throws Exception {
        // 80000 bytes following the pattern i*7 wrapped to a byte, so a packet written at the
        // wrong offset would change the file.
        byte[] content = new byte[80000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File source = tmp.newFile("mdnie_block");
        Files.write(source.toPath(), content);

        Link sender = new Link(500);
        sender.answerDone = true;
        assertTrue(new NetworkSender().fileSend(source.getPath()));
        assertEquals("FILESEND_80000_mdnie_block", sender.text(0));
        // One header and three data packets are expected for 80000 bytes.
        assertEquals(4, sender.sent.size());

        Link receiver = new Link(500);
        // Skips the header at index 0; reversing the packets means the rebuilt file cannot depend
        // on the order they arrive in.
        List<byte[]> packets = new ArrayList<>(sender.sent.subList(1, 4));
        Collections.reverse(packets);
        receiver.incoming.addAll(packets);
        receiver.targetFolder = tmp.getRoot().getPath() + "/in/";
        // Passes the length and name that the header would have carried, on a separate thread as
        // the comment on offMainThread explains.
        offMainThread(() -> new NetworkReceiver().receiveFile(content.length, "mdnie_block"));

        assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "in/mdnie_block").toPath()));
        // One "Done" goes out for each data packet received.
        assertEquals(Arrays.asList("Done", "Done", "Done"), Arrays.asList(receiver.text(0), receiver.text(1), receiver.text(2)));

        // a packet resent after its acknowledgement timed out arrives twice and counts once
        receiver.incoming.addAll(Arrays.asList(packets.get(0), packets.get(1), packets.get(1), packets.get(2)));
        // Four packets arrive with one of them duplicated; the file must still equal the original,
        // byte for byte.
        offMainThread(() -> new NetworkReceiver().receiveFile(content.length, "mdnie_block"));
        assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "in/mdnie_block").toPath()));
    }

    @Test
    public void aFileNamedOutsideTheTargetFolderIsRefused() throws Exception {
        Link receiver = new Link(500);
        receiver.targetFolder = tmp.getRoot().getPath() + "/in/";
        // A packet is queued, so the missing file shows that the name was refused, not that the
        // data never arrived.
        receiver.incoming.add(new byte[] {0, 0, 0, 0, 1, 2});
        offMainThread(() -> new NetworkReceiver().receiveFile(2, "../escaped"));
        assertFalse(new File(tmp.getRoot(), "escaped").exists());
        // No acknowledgement is sent for a refused file.
        assertTrue(receiver.sent.isEmpty());
    }

    @Test
    public void anUnansweredMessageIsRetriedFortyTimesThenGivenUp() {
        // A 1 ms deadline and answerDone left false, so every try times out at once.
        Link link = new Link(1);
        assertFalse(new NetworkSender().SendAndWait("POCBackupCompleted"));
        // The first send plus SEND_TRY_COUNT retries, and the last message sent is still the same
        // text.
        assertEquals(NetworkSender.SEND_TRY_COUNT + 1, link.sent.size());
        assertEquals("POCBackupCompleted", link.text(NetworkSender.SEND_TRY_COUNT));
    }
}
