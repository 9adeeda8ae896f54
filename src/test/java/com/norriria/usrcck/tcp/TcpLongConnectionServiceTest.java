/*
 * Exercises the TcpLongConnectionService singleton against a ServerSocket on the loopback address.
 * Sent messages must arrive as lines in send order, and text the server writes must reach the init
 * listener on the main thread. Bad settings or payloads are refused, and a send after the peer
 * closed must reconnect. Send results are collected by one shared callback. Since getInstance
 * hands out a shared service, close stops it after every test so the next init starts from a
 * stopped state.
 */
package com.norriria.usrcck.tcp;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TcpLongConnectionServiceTest {

    /**
     * Obtained through getInstance rather than constructed, so state from an earlier test is ended
     * only by the stop call in close.
     */
    private final TcpLongConnectionService tcp = TcpLongConnectionService.getInstance();
    /** Each send's result, false too when it did not arrive on the main thread. */
    private final List<Boolean> results = new ArrayList<>();
    /**
     * A success counts as true only when the callback runs on the main looper; a success reported
     * from any other thread is recorded as false.
     */
    private final TcpSendCallback onSent = ok -> results.add(ok && Looper.myLooper() == Looper.getMainLooper());
    private ServerSocket server;

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Bounds accept to 10 seconds, so a connection that never comes fails the test with a
        // timeout instead of hanging it.
        server.setSoTimeout(10_000);
    }

    @After
    public void close() throws Exception {
        tcp.stop();
        server.close();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so callbacks posted there can
     * run; the final assert turns a timeout into a failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static BufferedReader lines(Socket peer) throws Exception {
        peer.setSoTimeout(10_000);
        return new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void linesGoOutInOrderAndWhatTheServerWritesComesBack() throws Exception {
        StringBuilder received = new StringBuilder();
        tcp.init("127.0.0.1", server.getLocalPort(), message -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                received.append(message);
            }
        });
        // accept returns before any send, so init itself must open the connection.
        Socket peer = server.accept();
        assertTrue(tcp.sendMessage("héllo", onSent));
        assertTrue(tcp.sendMessage("second", onSent));
        BufferedReader in = lines(peer);
        assertEquals("héllo", in.readLine());
        assertEquals("second", in.readLine());
        // Reading the lines does not prove the callbacks ran; they count as true only once they
        // have run on the main looper, which await idles.
        await(() -> results.size() == 2);
        assertEquals(List.of(true, true), results);

        // The listener's pieces, joined, must equal this text exactly, including the multi-byte
        // UTF-8 characters and the trailing newline.
        peer.getOutputStream().write("from server 服务\n".getBytes(StandardCharsets.UTF_8));
        await(() -> received.toString().equals("from server 服务\n"));

        tcp.stop();
        assertFalse(tcp.isRunning());
        // After stop, sendMessage returns false and still reports false through the callback,
        // which gives the third result.
        assertFalse(tcp.sendMessage("late", onSent));
        assertEquals(List.of(true, true, false), results);
    }

    @Test
    public void badSettingsAndMessagesAreRefused() {
        // An empty host, port 0 and port 65536 (just outside 1 to 65535) must each leave the
        // service not running.
        tcp.init("", server.getLocalPort(), null);
        assertFalse(tcp.isRunning());
        tcp.init("127.0.0.1", 0, null);
        assertFalse(tcp.isRunning());
        tcp.init("127.0.0.1", 65536, null);
        assertFalse(tcp.isRunning());
        assertFalse(tcp.sendMessage("while stopped", onSent));

        tcp.init("127.0.0.1", server.getLocalPort(), null);
        assertTrue(tcp.isRunning());
        // The cast selects the String overload; a null string and an empty byte array are both
        // refused, and together with the stopped send they make three false results.
        assertFalse(tcp.sendMessage((String) null, onSent));
        assertFalse(tcp.sendMessage(new byte[0], onSent));
        assertEquals(List.of(false, false, false), results);
    }

    @Test
    public void aSendAfterTheServerDroppedTheConnectionReconnects() throws Exception {
        tcp.init("127.0.0.1", server.getLocalPort(), null);
        // The first connection is accepted and closed at once; await then waits until the service
        // reports it is no longer connected.
        server.accept().close();
        await(() -> !tcp.isConnected());
        // sendMessage still returns true while disconnected, and the line must arrive on a second
        // accepted connection.
        assertTrue(tcp.sendMessage("again", onSent));
        assertEquals("again", lines(server.accept()).readLine());
        await(() -> results.size() == 1);
        assertEquals(List.of(true), results);
    }
}
