/*
 * Downloads a URL into a folder. download picks a name, creates a temporary .part file beside the
 * target and opens a first GET through openWithRetry. planSegments then chooses between
 * downloadSingle, one stream resumed with a Range after breaks, and downloadSegments, a thread
 * pool of downloadSegment workers writing their byte ranges at their own offsets through one
 * shared FileChannel. The finished part is size-checked and moved over the target, and on any
 * exception (cancel included) the part file is deleted. suggestFileName probes a name, and getJson
 * fetches JSON with the configured timeouts.
 */
package com.selladex.dlc_manager.client.download;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * HTTP downloads with progress, cancel, retries and segmented range requests. A first GET (redirects
 * followed, {@code User-Agent: DLC-Manager}) learns the length; when the server accepts byte ranges
 * and the file is at least two {@code minSegmentBytes} long, it is fetched in up to
 * {@code maxSegmentsPerFile} parallel ranges, otherwise in one stream that resumes with a range after
 * a broken connection. Data goes to a temporary {@code <name>.<random>.part} file in the target
 * folder, which replaces {@code <dir>/<fileName>} once complete; that path is returned.
 * Retries ({@code maxRetryCount}), connect and read timeouts come from DlcPathConfig.
 */
public final class DlcDownloadService {
    private static final String USER_AGENT = "DLC-Manager";
    /**
     * Shared by every download in the process, so segment thread names stay unique across
     * concurrent downloads.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    private DlcDownloadService() {
    }

    /** Receives (bytes done, total bytes); total is -1 while unknown. */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * Called only on the thread that called download, never from segment workers. In segmented
         * mode it fires about every 100 ms while waiting on the workers.
         */
        void onProgress(long done, long total);
    }

    /** Thrown when the cancel check turned true; the partial file is gone. */
    public static class DownloadCanceledException extends IOException {
        public DownloadCanceledException(String message) {
            super(message);
        }
    }

    /** A ranged segment could not be fetched (range refused or retries used up); the source should be given up. */
    public static class SegmentDownloadException extends IOException {
        public SegmentDownloadException(String message) {
            super(message);
        }

        public SegmentDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * One snapshot of the limits per download, so every worker sees the same values. maxRetry
     * counts total attempts, not extra ones: maxRetryCount 3 allows three attempts, and 0 is
     * raised to a single attempt. A non-positive minimum segment becomes 1 MiB, and non-positive
     * timeouts fall back to 10 s connect and 60 s read.
     */
    static final class Settings {
        final int maxSegments;
        final long minSegmentBytes;
        final int maxRetry;
        final int connectTimeoutMs;
        final int readTimeoutMs;

        Settings(int maxSegments, long minSegmentBytes, int maxRetry, int connectTimeoutMs, int readTimeoutMs) {
            this.maxSegments = Math.max(1, maxSegments);
            this.minSegmentBytes = minSegmentBytes > 0 ? minSegmentBytes : 1024L * 1024L;
            this.maxRetry = Math.max(1, maxRetry);
            this.connectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : 10000;
            this.readTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs : 60000;
        }

        /**
         * The task timeout becomes the socket read timeout, so it bounds each blocking read rather
         * than the whole download.
         */
        static Settings fromConfig() {
            return new Settings(DlcPathConfig.getMaxSegmentsPerFile(), DlcPathConfig.getMinSegmentBytes(),
                    DlcPathConfig.getMaxRetryCount(), DlcPathConfig.getConnectTimeoutMs(), DlcPathConfig.getTaskTimeoutMs());
        }
    }

    public static Path download(String url, Path dir, String fileName, ProgressListener onProgress, BooleanSupplier cancel) throws IOException {
        return download(url, dir, fileName, onProgress, cancel, Settings.fromConfig());
    }

    static Path download(String url, Path dir, String fileName, ProgressListener onProgress, BooleanSupplier cancel, Settings settings) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("missing download url");
        }
        if (dir == null) {
            throw new IOException("missing target folder");
        }
        // Name order: the caller's name, then the last URL segment, then download.bin; each
        // candidate must survive sanitizeFileName.
        String name = DlcDownloadUtil.sanitizeFileName(fileName);
        if (name == null) {
            name = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (name == null) {
            name = "download.bin";
        }
        ProgressListener progress = onProgress == null ? (done, total) -> { } : onProgress;
        BooleanSupplier canceled = cancel == null ? () -> false : cancel;
        Files.createDirectories(dir);
        Path target = dir.resolve(name);
        // The temp file sits in the target folder, so the final move stays on the same file system
        // and can usually be atomic.
        Path part = Files.createTempFile(dir, name + ".", ".part");
        try {
            checkCancel(canceled);
            HttpURLConnection conn = openWithRetry(url.trim(), 0L, -1L, settings, canceled);
            // The length is trusted only on a plain 200; getContentLengthLong gives -1 when the
            // server sends none, which disables segmenting and the size check.
            long length = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLengthLong() : -1L;
            boolean ranges = "bytes".equalsIgnoreCase(trim(conn.getHeaderField("Accept-Ranges")));
            // The URL after redirects, so later range requests go straight to the resolved
            // location.
            String finalUrl = conn.getURL().toString();
            int segments = planSegments(length, ranges, settings);
            if (segments > 1) {
                // The first response is dropped unread; each segment opens its own ranged
                // connection.
                conn.disconnect();
                downloadSegments(finalUrl, part, length, segments, settings, progress, canceled);
            } else {
                downloadSingle(conn, finalUrl, part, length, ranges, settings, progress, canceled);
            }
            // Example: a declared length of 1000 with 900 bytes on disk throws, and the catch
            // below deletes the part file.
            if (length >= 0 && Files.size(part) != length) {
                throw new IOException("size mismatch");
            }
            moveReplacing(part, target);
            // A final report with done equal to total, also when the length was unknown.
            progress.onProgress(Files.size(target), Files.size(target));
            return target;
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(part);
            throw e;
        }
    }

    /**
     * The name the server offers for this URL (Content-Disposition of a HEAD request, or of a
     * one-byte GET when HEAD is refused), else the last segment of the URL after redirects when it
     * looks like a file name; null when neither gives one.
     */
    public static String suggestFileName(String url) throws IOException {
        if (url == null || url.isBlank()) {
            return null;
        }
        Settings settings = Settings.fromConfig();
        HttpURLConnection conn = open(url.trim(), "HEAD", 0L, -1L, settings);
        try {
            if (conn.getResponseCode() >= 400) {
                conn.disconnect();
                // Range bytes=0-0 asks for a single byte, only to read the response headers.
                conn = open(url.trim(), "GET", 0L, 0L, settings);
                if (conn.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
            }
            String name = DlcDownloadHeaderUtil.extractFileNameFromHeaders(conn);
            if (name != null) {
                return name;
            }
            String fromUrl = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(conn.getURL().toString()));
            return DlcDownloadUtil.isLikelyFileName(fromUrl) ? fromUrl : null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Example with minSegmentBytes 4 MiB and maxSegments 4: 7 MiB is under 8 MiB and gives 1; 10
     * MiB gives 10/4 = 2; 20 MiB gives min(4, 5) = 4.
     */
    static int planSegments(long length, boolean ranges, Settings settings) {
        if (!ranges || length <= 0 || settings.maxSegments <= 1 || length < settings.minSegmentBytes * 2) {
            return 1;
        }
        long bySize = length / settings.minSegmentBytes;
        return (int) Math.max(1, Math.min(settings.maxSegments, bySize));
    }

    /**
     * Writes at explicit offsets tracked by done. Any IOException other than a cancel closes the
     * connection, counts one failure and reopens. Failures accumulate over the whole download and
     * are never reset by progress. A resumed request starts at done; any other reopen restarts
     * from byte 0.
     */
    private static void downloadSingle(HttpURLConnection first, String url, Path part, long length, boolean ranges,
                                       Settings settings, ProgressListener progress, BooleanSupplier canceled) throws IOException {
        HttpURLConnection conn = first;
        long done = 0;
        int failures = 0;
        byte[] buffer = new byte[64 * 1024];
        try (FileChannel channel = FileChannel.open(part, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            while (true) {
                try (InputStream in = conn.getInputStream()) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        checkCancel(canceled);
                        channel.write(ByteBuffer.wrap(buffer, 0, read), done);
                        done += read;
                        progress.onProgress(done, length);
                    }
                    checkCancel(canceled);
                    // With an unknown length, any clean end of stream counts as complete.
                    if (length < 0 || done >= length) {
                        return;
                    }
                    // Handled by the IOException catch below, so a short body is retried like a
                    // dropped connection.
                    throw new EOFException("connection closed after " + done + " of " + length + " bytes");
                } catch (DownloadCanceledException e) {
                    throw e;
                } catch (IOException e) {
                    conn.disconnect();
                    failures++;
                    if (failures >= settings.maxRetry) {
                        throw e;
                    }
                    checkCancel(canceled);
                    // Resuming needs a range-capable server, a known length and some bytes already
                    // written.
                    boolean resume = ranges && done > 0 && length > 0;
                    conn = openWithRetry(url, resume ? done : 0L, -1L, settings, canceled);
                    // If the server ignores the range and answers 200 with the full body,
                    // everything written is discarded. The truncate keeps old bytes beyond the new
                    // writes from surviving.
                    if (!resume || conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        done = 0;
                        channel.truncate(0);
                    }
                }
            }
        } finally {
            // Closes whichever connection is current, which after a retry is no longer the first
            // one.
            conn.disconnect();
        }
    }

    /**
     * Splits the file into equal chunks, with the last chunk taking the remainder. Example: length
     * 10 in 3 segments gives chunk 3 and ranges 0-2, 3-5 and 6-9. Daemon threads do not keep the
     * JVM alive. The calling thread polls each future every 100 ms to check cancel and report the
     * shared byte count.
     */
    private static void downloadSegments(String url, Path part, long length, int segments, Settings settings,
                                         ProgressListener progress, BooleanSupplier canceled) throws IOException {
        AtomicLong done = new AtomicLong();
        AtomicBoolean abort = new AtomicBoolean();
        ExecutorService pool = Executors.newFixedThreadPool(segments, runnable -> {
            Thread thread = new Thread(runnable, "dlc-download-segment-" + THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        try (FileChannel channel = FileChannel.open(part, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            long chunk = length / segments;
            List<Future<Void>> futures = new ArrayList<>();
            for (int i = 0; i < segments; i++) {
                long start = i * chunk;
                long end = i == segments - 1 ? length - 1 : start + chunk - 1;
                int index = i;
                futures.add(pool.submit(() -> {
                    downloadSegment(url, channel, index, start, end, settings, done, abort);
                    return null;
                }));
            }
            // Futures are awaited in submission order, so a failure in a later segment surfaces
            // once the futures before it have completed.
            for (Future<Void> future : futures) {
                while (true) {
                    if (canceled.getAsBoolean()) {
                        abort.set(true);
                        throw new DownloadCanceledException("canceled");
                    }
                    progress.onProgress(done.get(), length);
                    try {
                        future.get(100, TimeUnit.MILLISECONDS);
                        break;
                    } catch (TimeoutException ignored) {
                    } catch (InterruptedException e) {
                        abort.set(true);
                        Thread.currentThread().interrupt();
                        throw new DownloadCanceledException("interrupted");
                    } catch (ExecutionException e) {
                        // Setting abort makes the other workers stop at their next loop check.
                        abort.set(true);
                        Throwable cause = e.getCause();
                        if (cause instanceof SegmentDownloadException segment) {
                            throw segment;
                        }
                        // Failures other than SegmentDownloadException are wrapped, so callers
                        // always see a SegmentDownloadException for a failed segment.
                        throw new SegmentDownloadException("segment failed: " + cause, cause);
                    }
                }
            }
            progress.onProgress(done.get(), length);
        } finally {
            // Runs on success as well. shutdownNow interrupts any worker still running, and the
            // wait of up to 5 s lets them finish; the interrupt flag is restored if that wait is
            // interrupted.
            abort.set(true);
            pool.shutdownNow();
            try {
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Each attempt requests position to end and accepts only a 206 whose Content-Range starts at
     * bytes position-. Anything else throws SegmentDownloadException at once, without retry. Other
     * I/O failures are retried from the current position until maxRetry failures have been counted
     * for this segment.
     */
    private static void downloadSegment(String url, FileChannel channel, int index, long start, long end, Settings settings,
                                        AtomicLong done, AtomicBoolean abort) throws IOException {
        long position = start;
        int failures = 0;
        byte[] buffer = new byte[64 * 1024];
        while (position <= end && !abort.get()) {
            HttpURLConnection conn = null;
            try {
                conn = open(url, "GET", position, end, settings);
                int code = conn.getResponseCode();
                String range = conn.getHeaderField("Content-Range");
                if (code != HttpURLConnection.HTTP_PARTIAL || range == null
                        || !range.trim().toLowerCase(Locale.ROOT).startsWith("bytes " + position + "-")) {
                    throw new SegmentDownloadException("segment " + index + ": range not served (HTTP " + code + ")");
                }
                try (InputStream in = conn.getInputStream()) {
                    int read;
                    // Reads are capped at the bytes left in the range: with 100 bytes left only
                    // 100 are read, so extra data from the server never spills into the next
                    // segment.
                    while (position <= end && !abort.get() && (read = in.read(buffer, 0, (int) Math.min(buffer.length, end - position + 1))) > 0) {
                        ByteBuffer data = ByteBuffer.wrap(buffer, 0, read);
                        long at = position;
                        // A positional write may take only part of the buffer, so it repeats until
                        // the buffer is drained.
                        while (data.hasRemaining()) {
                            at += channel.write(data, at);
                        }
                        position += read;
                        done.addAndGet(read);
                    }
                }
                // A stream that ends before the range is complete counts as one failure, and the
                // next attempt requests only the missing tail.
                if (position <= end && !abort.get()) {
                    throw new EOFException("segment " + index + " ended early");
                }
            } catch (SegmentDownloadException e) {
                throw e;
            } catch (IOException e) {
                failures++;
                if (failures >= settings.maxRetry) {
                    throw new SegmentDownloadException("segment " + index + " failed: " + e.getMessage(), e);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Returns the first response below 400; redirects are already followed by open. Connection
     * errors, 5xx, 408 and 429 are retried up to maxRetry attempts in total, while other 4xx codes
     * are thrown at once. After the last attempt, the last failure is thrown.
     */
    private static HttpURLConnection openWithRetry(String url, long from, long to, Settings settings, BooleanSupplier canceled) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < settings.maxRetry; attempt++) {
            checkCancel(canceled);
            HttpURLConnection conn;
            int code;
            try {
                conn = open(url, "GET", from, to, settings);
            } catch (IOException e) {
                last = e;
                continue;
            }
            try {
                code = conn.getResponseCode();
            } catch (IOException e) {
                conn.disconnect();
                last = e;
                continue;
            }
            if (code < 400) {
                return conn;
            }
            conn.disconnect();
            last = new IOException("HTTP " + code);
            if (code < 500 && code != 408 && code != 429) {
                throw last;
            }
        }
        throw last == null ? new IOException("download failed") : last;
    }

    /**
     * Range header examples: (0, -1) sends none, (500, -1) sends bytes=500-, (0, 0) sends
     * bytes=0-0. A malformed URL string becomes an IOException instead of a runtime exception.
     */
    private static HttpURLConnection open(String url, String method, long from, long to, Settings settings) throws IOException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid url: " + url, e);
        }
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(settings.connectTimeoutMs);
        conn.setReadTimeout(settings.readTimeoutMs);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        if (from > 0 || to >= 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? Long.toString(to) : ""));
        }
        // Connecting here makes connect errors surface inside open, where openWithRetry counts
        // them.
        conn.connect();
        return conn;
    }

    /** GET of a JSON answer (redirects followed, DlcPathConfig timeouts); null for 404, IOException for other failures. */
    public static JsonElement getJson(String url, String accept, String service) throws IOException {
        // Timeouts read straight from DlcPathConfig, each raised to at least 1000 ms.
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(Math.max(1000, DlcPathConfig.getConnectTimeoutMs()));
        conn.setReadTimeout(Math.max(1000, DlcPathConfig.getTaskTimeoutMs()));
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", accept);
        try {
            int code = conn.getResponseCode();
            // 404 yields null, letting callers tell an absent resource from a failed request.
            if (code == 404) {
                return null;
            }
            if (code < 200 || code >= 300) {
                throw new IOException(service + " answered HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                throw new IOException(service + " sent malformed JSON", e);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Falls back to a non-atomic replacing move when the file system cannot move atomically.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Polled between reads and before every request, so a cancel takes effect within one buffer or
     * one connection attempt.
     */
    private static void checkCancel(BooleanSupplier canceled) throws DownloadCanceledException {
        if (canceled.getAsBoolean()) {
            throw new DownloadCanceledException("canceled");
        }
    }

    /**
     * Null-safe, since a missing Accept-Ranges header arrives as null.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
