/*
 * Tests the FileDownloader service against a local HTTP server. Each test builds a request intent,
 * runs it through TestSupport.handle, and checks the recorded broadcasts and the written file. The
 * nested Server reads the body size, an error or a held body from the first path segment. A held
 * body stops after its first chunk until the test releases a semaphore, so the cancel test can
 * reach the service while its worker is in the middle of a transfer. A new Server is started for
 * each test, and tearDown stops it, which also frees any response still held.
 */
package com.nordeto.taeyeonmusicofalbum;

import static com.nordeto.taeyeonmusicofalbum.TestSupport.handle;
import static com.nordeto.taeyeonmusicofalbum.TestSupport.record;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * EXTRA prefixes the extras of both requests and broadcasts. SENT prefixes the broadcast
     * actions, and actions() strips everything up to the last dot.
     */
    static final String EXTRA = "com.nordeto.taeyeonmusicofalbum.extra.";
    static final String SENT = "com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * The server listens on a port the system picks, so tests must build addresses through url()
     * and never hard-code one.
     */
    private Server server;
    /**
     * setUp only names this file and does not create it, so the tests that assert it does not
     * exist depend on that.
     */
    private File track;

    @Before
    public void setUp() throws IOException {
        server = new Server();
        track = new File(folder.getRoot(), "track.mp3");
    }

    @After
    public void tearDown() {
        // stop releases every held response before stopping, so a serving thread does not sit out
        // its 10-second wait.
        server.stop();
    }

    /** A request as AudioCacheService sends it, with an extra of the caller's own. */
    private Intent request(String path, File to) {
        // The unacceptable type text/html is exactly what Server sends for names ending in .html,
        // so a request for page.html takes the rejection path.
        return new Intent(TestSupport.context(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url(path))
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "first.cache");
    }

    @Test
    public void downloadBroadcastsProgressAndWritesTheBytes() throws IOException {
        // Recording starts before handle runs, so every broadcast sent during the download is
        // caught.
        List<Intent> received = record(SENT + "DOWNLOADING", SENT + "PROGRESS", SENT + "DOWNLOADED");
        handle(FileDownloader.class, request("/1000/track.mp3", track));
        // 1000 bytes is far below the 2 MiB minimum step, so the only PROGRESS is the one sent at
        // the end.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        for (Intent intent : received) {
            assertEquals("first.cache", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertEquals(track.getPath(), intent.getStringExtra(EXTRA + "TO_PATH"));
        }
        // Index 1 is the PROGRESS broadcast, given the order asserted above.
        assertEquals(1000, received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(1000, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // serve writes the first 1000 bytes of bytes(16384), which are the same as bytes(1000).
        assertArrayEquals(bytes(1000), Files.readAllBytes(track.toPath()));
        // Exactly one request was made, and its Accept header is ACCEPT_HEADER. serve would record
        // "null" if the header were missing.
        assertEquals(List.of("audio/*"), server.accepts);
    }

    @Test
    public void folderDestinationIsNamedFromTheUrl() throws IOException {
        List<Intent> received = record(SENT + "DOWNLOADED");
        File songs = folder.newFolder("songs");
        // TO_PATH names a folder here, so the file takes the last segment of the URL, track.mp3.
        handle(FileDownloader.class, request("/1000/track.mp3", songs));
        File file = new File(songs, "track.mp3");
        assertEquals(file.getPath(), received.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1000, file.length());
    }

    @Test
    public void existingFileWithoutOverwriteIsNotFetched() throws IOException {
        List<Intent> received = record(SENT + "DOWNLOADED");
        assertTrue(track.createNewFile());
        // With an existing empty file and OVERWRITE false, only DOWNLOADED is sent and the file
        // stays at 0 bytes.
        handle(FileDownloader.class, request("/1000/track.mp3", track).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(List.of("DOWNLOADED"), actions(received));
        assertEquals(0, track.length());
    }

    @Test
    public void unacceptableTypeIsAnErrorAndLeavesNoFile() {
        List<Intent> received = record(SENT + "ERROR", SENT + "DOWNLOADED");
        // page.html is served as text/html, which the request lists as unacceptable.
        handle(FileDownloader.class, request("/1000/page.html", track));
        assertEquals(List.of("ERROR"), actions(received));
        assertFalse(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
        assertFalse(track.exists());
    }

    @Test
    public void missingUriOrPathIsAnError() {
        List<Intent> received = record(SENT + "ERROR");
        Intent request = request("/1000/track.mp3", track);
        // Each case copies the request, so only one extra is nulled at a time.
        handle(FileDownloader.class, new Intent(request).putExtra(EXTRA + "FROM_URI", (String) null));
        handle(FileDownloader.class, new Intent(request).putExtra(EXTRA + "TO_PATH", (String) null));
        // The expected message is read from resources, so the check holds whatever the string's
        // text is.
        String invalid = TestSupport.context().getString(R.string.error_invalid_parameters);
        assertEquals(2, received.size());
        received.forEach(intent -> assertEquals(invalid, intent.getStringExtra(EXTRA + "ERROR_MESSAGE")));
    }

    @Test
    public void cancelStopsTheDownloadUnlessItIsOlder() throws Exception {
        List<Intent> received = record(SENT + "CANCELLED", SENT + "DOWNLOADED", SENT + "ERROR");
        // The download carries TIMESTAMP 2000. Each CANCEL below is compared against it.
        Intent download = request("/held/track.mp3", track).putExtra(EXTRA + "TIMESTAMP", 2000L);
        Intent cancel = new Intent("com.nordeto.taeyeonmusicofalbum.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", download.getStringExtra(EXTRA + "FROM_URI"));
        // The service is only created, and onStartCommand is called directly, so the requests
        // queue on its worker in the order they are sent.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // hold returns once the first 16 KiB has been flushed, so the download is known to be in
        // progress.
        server.hold(downloader.get(), download);
        // This CANCEL is stamped 1000, older than the download's 2000, so the download is expected
        // to finish.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1000L), 0, 2);
        // Lets serve send the held second half.
        server.release.release();
        // Only the download's own broadcasts carry TO_PATH.
        BooleanSupplier ended = () -> received.stream().anyMatch(intent -> intent.hasExtra(EXTRA + "TO_PATH"));
        // Waits until a broadcast carrying TO_PATH shows that the download ended one way or the
        // other.
        TestSupport.await(ended);
        assertEquals(List.of("DOWNLOADED"), actions(received));
        assertTrue(track.exists());
        received.clear();
        // Requests run in turn: the older CANCEL, passed over without an ERROR, is done once this
        // download runs.
        server.hold(downloader.get(), download);
        // This CANCEL is stamped 2000, no older than the download, so it stops the transfer.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 2000L), 0, 4);
        // Android destroys a service after its stopSelf, dropping the queued requests.
        downloader.destroy();
        server.release.release();
        TestSupport.await(ended);
        assertEquals(List.of("CANCELLED"), actions(received));
        // A cancelled download leaves no file behind.
        assertFalse(track.exists());
    }

    @Test
    public void progressStepIsFivePercentAndAtLeastTwoMebibytes() {
        List<Intent> received = record(SENT + "PROGRESS");
        // 3 MiB: at 2 MiB and at the end. 48 MiB: every 2.4 MiB (20 times) and at the end.
        for (int[] sizeAndCount : new int[][] {{3 << 20, 2}, {48 << 20, 21}}) {
            received.clear();
            handle(FileDownloader.class, request("/" + sizeAndCount[0] + "/track.mp3", track));
            // For 3 MiB, 5% is about 0.15 MiB, so the 2 MiB floor applies: one broadcast at 2 MiB
            // plus one at the end makes 2.
            assertEquals(sizeAndCount[1], received.size());
            // The last PROGRESS always reports the full size.
            assertEquals(sizeAndCount[0], received.get(received.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        }
    }

    /**
     * Keeps the part after the last dot, so "…broadcast.DOWNLOADED" becomes "DOWNLOADED".
     */
    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        intents.forEach(intent -> actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)));
        return actions;
    }

    /**
     * The cast wraps each index modulo 256; for example, index 300 holds 44.
     */
    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /** /SIZE/NAME: SIZE bytes (text/html for NAME.html); /error/NAME: 500; /held/NAME: 32 KiB, half held back. */
    static final class Server {
        /**
         * Written by the server's thread and read by the test thread, hence a copy-on-write list.
         */
        final List<String> accepts = new CopyOnWriteArrayList<>();
        /**
         * serve releases this after flushing the first chunk of a held body, and hold waits on it.
         */
        final Semaphore halfSent = new Semaphore(0);
        /**
         * The test releases this to let a held body finish. stop releases 100 permits so that no
         * held body stays blocked.
         */
        final Semaphore release = new Semaphore(0);
        private final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system choose a free port on the loopback address. A backlog of 0
            // means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::serve);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            release.release(100);
            http.stop(0);
        }

        /** Starts a /held/ download on the downloader's worker thread, as Android does. */
        void hold(FileDownloader downloader, Intent download) throws InterruptedException {
            // startId 1 is reused each time hold is called. The cancel test then sends 2 or 4.
            downloader.onStartCommand(download, 0, 1);
            // Fails the test if the first chunk is not flushed within 10 seconds.
            assertTrue(halfSent.tryAcquire(10, TimeUnit.SECONDS));
        }

        private void serve(HttpExchange exchange) throws IOException {
            accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            // "/1000/track.mp3" splits into "", "1000" and "track.mp3", so parts[1] picks the size
            // or mode and parts[2] is the name.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            boolean held = parts[1].equals("held");
            // 32768 is two 16 KiB chunks, so holding after the first chunk keeps back exactly
            // half.
            int size = held ? 32768 : parts[1].equals("error") ? -1 : Integer.parseInt(parts[1]);
            exchange.getResponseHeaders().set("Content-Type", parts[2].endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 means no body, so a 500 response sends headers only, and the loop
            // below never runs for it.
            exchange.sendResponseHeaders(size < 0 ? 500 : 200, size);
            byte[] chunk = bytes(16384);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < size; sent += chunk.length) {
                    // The last write is cut to what remains; a 1000-byte body is a single write of
                    // 1000.
                    out.write(chunk, 0, Math.min(chunk.length, size - sent));
                    // Only the first chunk of a held body pauses.
                    if (held && sent == 0) {
                        out.flush();
                        halfSent.release();
                        // The result of tryAcquire is ignored, so after 10 seconds the rest is
                        // sent anyway.
                        release.tryAcquire(10, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException e) {
                // Wrapped because serve may only throw IOException.
                throw new IOException(e);
            }
        }
    }
}
