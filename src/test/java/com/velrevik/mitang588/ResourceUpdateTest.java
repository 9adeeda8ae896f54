/*
 * Runs the page's checkUpdata call against a com.sun HttpServer on the loopback address, which
 * serves version.json and res.zip under /android_update/. The app receives the server's address
 * through the gameUrlPort extra. Each test sets servedVersion and servedZip before starting, then
 * watches the page's messages until startGame arrives; zipDownloads counts the archive requests.
 * The cases are: the same version (no download), a newer one (download, unpack into the preload
 * folder, then found current), an entry leading outside that folder, and failures that must still
 * start the game.
 */
package com.velrevik.mitang588;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's checkUpdata against a resource server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

    private Thread.UncaughtExceptionHandler handler;
    private HttpServer server;
    /**
     * volatile because the server's handler threads read these while the test thread sets them.
     */
    private volatile String servedVersion;
    private volatile byte[] servedZip;
    /**
     * Counts every res.zip request, including those answered with 404.
     */
    private final AtomicInteger zipDownloads = new AtomicInteger();

    @Before
    public void serve() throws IOException {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No version gives an empty, unreadable version file; no archive gives 404.
        server.createContext("/android_update/version.json", exchange -> reply(exchange, servedVersion == null ? new byte[0]
                : ("{\"packageVersion\":\"" + servedVersion + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/android_update/res.zip", exchange -> {
            zipDownloads.incrementAndGet();
            if (servedZip == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply(exchange, servedZip);
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // For an empty body this passes 0, which HttpServer takes as a chunked body of any length;
        // the client still reads nothing.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Name, content, name, content, ... */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
            // the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private String urlPort() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private File preloadDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "http/127.0.0.1#0A" + server.getAddress().getPort());
    }

    /** Starts the app pointed at the local server and has the page ask for the update check. */
    private EgretNativeAndroid startAndCheck() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("gameUrlPort", urlPort());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling first runs the startup work posted to the main looper, so current() returns this
        // activity's runtime before checkUpdata is played.
        shadowOf(Looper.getMainLooper()).idle();
        EgretNativeAndroid page = EgretNativeAndroid.current();
        page.callNative("checkUpdata", "");
        return page;
    }

    /**
     * Polls up to millis, idling the main looper each round, and returns the final check rather
     * than asserting, so callers choose what to assert.
     */
    private static boolean sentWithin(EgretNativeAndroid page, String sent, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!page.sentToPage().contains(sent) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return page.sentToPage().contains(sent);
    }

    /** The page hears that the update failed, never that it completed, and the game starts. */
    private static void assertToldFailedAndStarted(EgretNativeAndroid page) throws InterruptedException {
        assertTrue(sentWithin(page, "startGame:startgame", 10_000));
        assertTrue(page.sentToPage().contains("updateContent:资源更新失败"));
        assertFalse(page.sentToPage().contains("updateContent:资源更新完成"));
    }

    @Test
    public void sameVersionAsTheAppStartsTheGameWithoutDownloading() throws Exception {
        servedVersion = "1.0.0";
        EgretNativeAndroid page = startAndCheck();
        assertTrue(sentWithin(page, "startGame:startgame", 10_000));
        assertTrue(page.sentToPage().contains("updateContent:资源检测已完成,不需要更新"));
        assertEquals(0, zipDownloads.get());
    }

    @Test
    public void newerVersionIsDownloadedUnpackedAndThenFoundCurrent() throws Exception {
        // Seed 7 makes the bytes the same every run, and random bytes barely compress, so the
        // archive stays near 300,000 bytes; the test expects at least one progress message.
        byte[] big = new byte[300_000];
        new Random(7).nextBytes(big);
        servedVersion = "2.0.0";
        servedZip = zip("version.json", "{\"packageVersion\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8), "js/big.bin", big);
        // Left over from an interrupted download.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "res.zip").toPath(), new byte[] {1, 2, 3});
        EgretNativeAndroid page = startAndCheck();
        assertTrue(sentWithin(page, "startGame:startgame", 10_000));
        assertTrue(page.sentToPage().contains("updateContent:正在为您下载更新资源..."));
        assertTrue(page.sentToPage().stream().anyMatch(sent -> sent.startsWith("updateContent:资源下载的剩余进度:")));
        assertTrue(page.sentToPage().contains("updateContent:资源更新完成"));
        // The entry must be unpacked byte for byte under the preload folder, keeping its js/
        // subfolder.
        assertArrayEquals(big, Files.readAllBytes(new File(preloadDir(), "js/big.bin").toPath()));
        assertTrue(Files.readString(new File(preloadDir(), "version.json").toPath()).contains("2.0.0"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "res.zip").exists());

        // The second start asks the same server again; the unpacked version.json now says 2.0.0,
        // so no new download is made and zipDownloads stays at 1.
        EgretNativeAndroid later = startAndCheck();
        assertTrue(sentWithin(later, "startGame:startgame", 10_000));
        assertTrue(later.sentToPage().contains("updateContent:资源检测已完成,不需要更新"));
        assertEquals(1, zipDownloads.get());
    }

    @Test
    public void entryPointingOutsideThePreloadFolderIsRefused() throws Exception {
        servedVersion = "2.0.0";
        // "../x" would resolve to a file beside the preload folder; the update must report failure
        // after the parsing message and leave no x in the parent folder.
        servedZip = zip("ok.txt", new byte[] {1}, "../x", new byte[] {2});
        EgretNativeAndroid page = startAndCheck();
        assertTrue(sentWithin(page, "updateContent:更新包下载完成，正在解析资源", 10_000));
        assertTrue(sentWithin(page, "updateContent:资源更新失败", 10_000));
        assertFalse(new File(preloadDir().getParentFile(), "x").exists());
        assertFalse(page.sentToPage().contains("updateContent:资源更新完成"));
    }

    @Test
    public void failedUpdateIsToldAndTheGameStartsWithTheResourcesInPlace() throws Exception {
        // servedVersion is still null, so the version file is empty and the update fails without
        // requesting the archive.
        EgretNativeAndroid unreadableVersion = startAndCheck();
        assertToldFailedAndStarted(unreadableVersion);

        servedVersion = "2.0.0";
        // Version 2.0.0 with no archive: the res.zip request gets 404, which counts as the first
        // download.
        EgretNativeAndroid noArchive = startAndCheck();
        assertToldFailedAndStarted(noArchive);

        byte[] big = new byte[300_000];
        new Random(7).nextBytes(big);
        byte[] whole = zip("js/big.bin", big);
        // Serving half the archive gives an archive cut short, which must fail. res.zip must then
        // be deleted, and zipDownloads reaches 2 (the 404 plus this one).
        servedZip = Arrays.copyOf(whole, whole.length / 2);
        EgretNativeAndroid cutShort = startAndCheck();
        assertToldFailedAndStarted(cutShort);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "res.zip").exists());
        assertEquals(2, zipDownloads.get());
    }
}
