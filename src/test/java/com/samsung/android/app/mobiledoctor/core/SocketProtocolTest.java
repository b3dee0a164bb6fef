/*
 * Runs a real SocketManager server on a free local port for each test and talks to it over raw
 * sockets or through HostStandIn. A connection uses two sockets. The first, the request socket,
 * receives 0xEE from the server; the second announces itself as the notification channel by
 * writing 0xEF. A request frame is a 4-byte little-endian length followed by that many bytes. The
 * advance helper moves Robolectric's main looper in 100 ms steps so that scheduled heartbeats fire
 * while the socket threads get real time.
 */
package com.samsung.android.app.mobiledoctor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import host.HostStandIn;

/** The socket layer's rules: framing and its length limit, heartbeats and their failure code, reading a message. */
@RunWith(RobolectricTestRunner.class)
public class SocketProtocolTest {
    private SocketManager mSocketManager;
    private int mPort;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            mPort = free.getLocalPort();
        }
        mSocketManager = new SocketManager();
        mSocketManager.startServer(mPort);
    }

    @After
    public void tearDown() {
        mSocketManager.stopServerSocket();
        mSocketManager.stopServer();
    }

    @Test
    public void framesOutsideTheLengthLimitAreNotServed() throws Exception {
        // Two lengths are tried, 50,000,000 bytes and 0, and neither frame may be answered.
        for (int length : new int[] {50 * 1000 * 1000, 0}) {
            try (Socket request = connect(); Socket notification = new Socket("127.0.0.1", mPort)) {
                InputStream in = request.getInputStream();
                // Handshake: the server's 0xEE arrives on the request socket, then 0xEF written on
                // the second socket marks it as the notification channel.
                assertEquals(0xEE, in.read());
                notification.getOutputStream().write(0xEF);
                OutputStream out = request.getOutputStream();
                // The whole frame is sent, so only the length check keeps it from being answered.
                Thread writer = new Thread(() -> {
                    try {
                        // Little-endian length: 50,000,000 is 0x02FAF080, sent as 0x80, 0xF0,
                        // 0xFA, 0x02.
                        out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
                        out.write(new byte[length]);
                    } catch (Exception ignored) {
                    }
                });
                // Writing 50 MB can block once the socket buffers fill, so it runs on its own
                // thread; as a daemon, that thread cannot keep the JVM alive if the server never
                // reads.
                writer.setDaemon(true);
                writer.start();
                request.setSoTimeout(3000);
                int answer;
                try {
                    answer = in.read();
                } catch (java.net.SocketTimeoutException e) {
                    // -2 marks a 3-second timeout with no byte and -1 a closed socket; both count
                    // as not answered, while any byte of 0 or more fails the test.
                    answer = -2;
                }
                assertTrue("length " + length + " was answered", answer < 0);
            }
        }
    }

    @Test
    public void aRequestThatDoesNotParseIsNotAnsweredAsDone() throws Exception {
        try (Socket request = connect(); Socket notification = new Socket("127.0.0.1", mPort)) {
            InputStream in = request.getInputStream();
            assertEquals(0xEE, in.read());
            notification.getOutputStream().write(0xEF);
            // A 20-byte JSON object holding only CallType, which the server must not treat as a
            // request: it closes the socket instead of replying.
            byte[] json = "{\"CallType\":\"Async\"}".getBytes();
            // The body is shorter than 256 bytes, so the length fits in the low byte and the other
            // three bytes are 0.
            request.getOutputStream().write(new byte[] {(byte) json.length, 0, 0, 0});
            request.getOutputStream().write(json);
            request.setSoTimeout(3000);
            assertEquals(-1, in.read());
        }
    }

    /** The listener closes and binds again after each pair of connections: wait for it. */
    private Socket connect() throws Exception {
        // Retries refused connections every 50 ms for up to 5 seconds, then rethrows the last
        // refusal.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket("127.0.0.1", mPort);
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void heartbeatsAreAnsweredAndAWrongAnswerIsReported() throws Exception {
        try (HostStandIn host = new HostStandIn("127.0.0.1", mPort)) {
            host.connect(5000);
            assertEquals("Heartbeat", host.heartbeat());
            advance(6);
            // After 6 simulated seconds the host has received at least one heartbeat from the
            // server.
            assertTrue(host.heartbeats >= 1);
            assertEquals("Heartbeat", host.heartbeat());

            // From here HostStandIn replies with an empty string. After 6 more seconds a heartbeat
            // is answered with the error name, and hasErrorNow reports true.
            host.heartbeatReply = "";
            advance(6);
            assertEquals("HeartbeatErrorDetectedInClientChannel", host.heartbeat());
            assertTrue(mSocketManager.hasErrorNow());
        }
    }

    @Test
    public void versionTwoCarriesBinaryAttachments() throws Exception {
        try (HostStandIn host = new HostStandIn("127.0.0.1", mPort)) {
            host.connect(5000);
            // Channel version 2 is agreed first. The 70,000-byte array has a 7 at its last index,
            // so the check below shows the attachment arrived to its end.
            assertEquals(2, host.getAppServerChannelVersion(2));
            byte[] data = new byte[70000];
            data[69999] = 7;
            mSocketManager.sendNotification("ZZ7", new GDNotiBundle("BINARY").putByteArray("KEY8", data));
            HostStandIn.Notification n = null;
            // Polls up to 500 times at 10 ms, about 5 seconds, for a ZZ7 notification of type
            // BINARY.
            for (int i = 0; i < 500 && (n = host.find("ZZ7", "BINARY", 0)) == null; i++) {
                Thread.sleep(10);
            }
            assertNotNull(n);
            assertEquals(7, n.binary.get("KEY8")[69999]);
        }
    }

    @Test
    public void hostMessageNumbersBooleansAndArraysAreReadAsSent() {
        // Values are read from under the GdHostMessage key: the number as an int, true as a
        // boolean, and the array as a list of strings.
        GDHostMessage msg = new GDHostMessage(
                "{\"GdHostMessage\":{\"WHAT\":\"X\",\"N\":3,\"B\":true,\"L\":[\"a\",\"b\"]}}", 0, null);
        assertEquals(3, msg.getInt("N", 0));
        assertTrue(msg.getBoolean("B", false));
        assertEquals(java.util.Arrays.asList("a", "b"), msg.getList("L"));
    }

    /**
     * Each step idles the main looper for 100 ms of fake time, then sleeps 20 ms of real time for
     * the socket threads. For example, 6 seconds is 60 steps, about 1.2 real seconds.
     */
    private static void advance(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
