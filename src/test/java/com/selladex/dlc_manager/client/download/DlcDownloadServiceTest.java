/*
 * Tests DlcDownloadService end to end against local HTTP servers: a segmented download reached
 * through a redirect, a cancel raised from the progress callback, and a server that advertises
 * byte ranges but ignores them. Each test writes a fixed random payload, calls download with the
 * shared SEGMENTED settings, and then lists the target folder. A successful download must leave
 * exactly the finished file there, and a failed or canceled one must leave nothing.
 */
package com.selladex.dlc_manager.client.download;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandIn;

class DlcDownloadServiceTest {
    /**
     * Shared by all three tests, and planSegments is checked against it, so changing these values
     * changes the expected segment counts.
     */
    private static final DlcDownloadService.Settings SEGMENTED = new DlcDownloadService.Settings(4, 256 * 1024, 2, 5000, 5000);

    @TempDir
    Path temp;
    private WebStandIn web;
    private byte[] data;

    @BeforeEach
    void setUp() throws IOException {
        // 900 KiB plus 17 bytes, so the size is not a multiple of 256 KiB and the last piece is
        // short; seed 7 gives the same bytes on every run.
        data = new byte[900 * 1024 + 17];
        new Random(7).nextBytes(data);
        Files.createDirectories(temp.resolve("web/packs"));
        // The name has a non-ASCII letter and a space, so the URLs below must carry it
        // percent-encoded as UTF-8 (%C3%AF and %20).
        Files.write(temp.resolve("web/packs/na\u00efve pack.zip"), data);
        web = WebStandIn.start(temp.resolve("web"), 0);
    }

    @AfterEach
    void tearDown() {
        web.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + web.port() + path;
    }

    @Test
    void segmentedDownloadFollowsRedirectAndReassemblesTheFile() throws IOException {
        // With range support, 921617 bytes are planned as three segments, where a plain ceiling of
        // size over 256 KiB would give four; without ranges the file comes down in one piece.
        assertEquals(3, DlcDownloadService.planSegments(data.length, true, SEGMENTED));
        assertEquals(1, DlcDownloadService.planSegments(data.length, false, SEGMENTED));
        AtomicLong last = new AtomicLong();
        Path out = DlcDownloadService.download(url("/redirect/packs/na%C3%AFve%20pack.zip"), temp.resolve("out"), "pack.zip",
                (done, total) -> last.set(done), null, SEGMENTED);
        assertEquals(temp.resolve("out/pack.zip"), out);
        assertArrayEquals(data, Files.readAllBytes(out));
        // The last progress report must carry the full byte count.
        assertEquals(data.length, last.get());
        // Files.list throws on a missing folder, so this count also shows the target folder was
        // created.
        assertEquals(1, countFiles(temp.resolve("out")), "no part files are left");
        // The suggested name is the decoded last path segment of the requested URL, not the
        // redirect target.
        assertEquals("na\u00efve pack.zip", DlcDownloadService.suggestFileName(url("/redirect/packs/na%C3%AFve%20pack.zip")));
    }

    @Test
    void canceledDownloadThrowsAndLeavesNothing() throws IOException {
        AtomicLong calls = new AtomicLong();
        // The cancel check turns true once the first progress report has arrived, so the download
        // stops partway through.
        assertThrows(DlcDownloadService.DownloadCanceledException.class, () -> DlcDownloadService.download(
                url("/files/packs/na%C3%AFve%20pack.zip"), temp.resolve("out"), "pack.zip", (done, total) -> calls.incrementAndGet(),
                () -> calls.get() > 0, SEGMENTED));
        assertEquals(0, countFiles(temp.resolve("out")));
    }

    @Test
    void serverIgnoringRangesFailsAsSegmentError() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // Answers every request, ranged or not, with 200 and the whole body instead of 206
            // partial content.
            ex.sendResponseHeaders(200, data.length);
            try (var out = ex.getResponseBody()) {
                out.write(data);
            } catch (IOException ignored) {
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.zip";
            assertThrows(DlcDownloadService.SegmentDownloadException.class,
                    () -> DlcDownloadService.download(url, temp.resolve("out"), null, null, null, SEGMENTED));
            assertEquals(0, countFiles(temp.resolve("out")));
        } finally {
            server.stop(0);
        }
    }

    private static long countFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }
}
