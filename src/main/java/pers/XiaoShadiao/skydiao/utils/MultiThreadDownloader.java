/*
 * Downloads a URL into a target file on the shared ToolList executor and then checks the file's
 * MD5. A HEAD request decides between splitting the file into byte ranges fetched in parallel and
 * a single plain GET. The parts write into one preallocated file at their own offsets and add to a
 * shared byte counter. That counter drives an optional progress title. Callers start a task with
 * download and block on waitOrThrowThrowableIfFailed to get the result or the first failure.
 */
package pers.XiaoShadiao.skydiao.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import pers.XiaoShadiao.skydiao.hud.XSDHUD;

/** Downloads a file (in byte ranges on a few threads when the server allows) and checks its MD5. */
public final class MultiThreadDownloader {
    private static final int THREADS = 4;

    private MultiThreadDownloader() {
    }

    public static DownloadTask download(String url, File target, String md5) {
        DownloadTask task = new DownloadTask(url, target);
        // The task runs on the pool and its future is stored before the task is returned, so a
        // caller that waits always finds it set.
        task.future = ToolList.addThreadedTask(() -> task.run(md5)).future;
        return task;
    }

    public static final class DownloadTask {
        private final String url;
        private final File target;
        /**
         * Bytes written so far, summed over all parts; parts update it from different threads.
         */
        private final AtomicLong done = new AtomicLong();
        /**
         * Expected size: -1 until known, set from the HEAD length for ranged downloads or from the
         * GET's Content-Length otherwise.
         */
        private volatile long total = -1;
        private volatile boolean title;
        private volatile Future<Void> future;

        private DownloadTask(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public DownloadTask addToTitle() {
            title = true;
            showProgress();
            return this;
        }

        /**
         * Blocks until the whole download and MD5 check end; a failure in any part or in the check
         * is rethrown as its own exception.
         */
        public void waitOrThrowThrowableIfFailed() throws Throwable {
            try {
                future.get();
            } catch (ExecutionException e) {
                // a failed part arrives wrapped twice: by the part and by the whole
                Throwable cause = e;
                // A failed part gives run an ExecutionException, which run's own future wraps
                // again; peeling every layer leaves, for example, the part's IOException("HTTP
                // 500: ...").
                while (cause instanceof ExecutionException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                throw cause;
            }
        }

        private Void run(String md5) throws Exception {
            HttpURLConnection head = open("HEAD");
            // Any status but 200 leaves the length unknown (-1), which forces the single-request
            // path.
            long length = head.getResponseCode() == 200 ? head.getContentLengthLong() : -1;
            // Ranges are used only when the size is positive and the server says Accept-Ranges:
            // bytes.
            boolean ranged = length > 0 && "bytes".equals(head.getHeaderField("Accept-Ranges"));
            head.disconnect();
            try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                // Preallocating the full length lets every part seek to its offset and write
                // there. On the single-request path, length 0 truncates whatever the file held
                // before.
                file.setLength(ranged ? length : 0);
            }
            if (ranged) {
                total = length;
                // Rounds up so four parts cover everything: length 10 gives size 3 and the ranges
                // 0-2, 3-5, 6-8 and 9-9.
                long size = (length + THREADS - 1) / THREADS;
                List<Future<Void>> parts = new ArrayList<>();
                for (long from = 0; from < length; from += size) {
                    long start = from, end = Math.min(length, from + size) - 1;
                    // Parts go to the same cached pool as this task; that pool starts new threads
                    // when none are idle, so this task waiting does not keep its parts from
                    // running.
                    parts.add(ToolList.addThreadedTask(() -> fetch(start, end)).future);
                }
                // Joined in order; the first failed part's ExecutionException ends run right away.
                for (Future<Void> part : parts) {
                    part.get();
                }
            } else {
                fetch(0, -1);
            }
            // The check runs after every byte is written, so a short or corrupt file ends as an
            // IOException rather than as success.
            if (!ToolList.getInstance().verifyFileWithMD5(target, md5)) {
                throw new IOException("MD5 mismatch: " + url);
            }
            return null;
        }

        /** Writes bytes from..to of the file in place; to < from asks for the whole file in one request. */
        private Void fetch(long from, long to) throws IOException {
            HttpURLConnection connection = open("GET");
            // Only a real range gets a Range header; fetch(0, -1) asks for the whole body.
            if (to >= from) {
                connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
            }
            int status = connection.getResponseCode();
            // A ranged request must get 206 Partial Content and a whole-file request 200; anything
            // else fails the download.
            if (status != (to >= from ? 206 : 200)) {
                connection.disconnect();
                throw new IOException("HTTP " + status + ": " + url);
            }
            if (to < from) {
                // The whole-file path learns its size here; -1 or 0 makes the title show megabytes
                // instead of a percent.
                total = connection.getContentLengthLong();
            }
            try (InputStream in = connection.getInputStream(); RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.seek(from);
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream, which ends the loop; each chunk
                // updates the shared counter before the title is refreshed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done.addAndGet(n);
                    showProgress();
                }
            }
            return null;
        }

        private HttpURLConnection open(String method) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod(method);
            // A 15 s connect timeout and a 30 s read timeout make a stalled server fail the
            // download instead of hanging it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection;
        }

        // Synchronized and reading the count inside, so the last title written holds the latest count.
        private synchronized void showProgress() {
            // Example: 512000 of 2048000 bytes shows 25%; with total unknown, 3145728 bytes shows
            // 3.0 MB. The title is refreshed for 3000 ms each time.
            if (title) {
                long bytes = done.get(), all = total;
                XSDHUD.bigTitle.updateTitleMsg(all > 0 ? "§a下载中 §e" + bytes * 100 / all + "%"
                        : String.format("§a下载中 §e%.1f MB", bytes / 1048576.0), 3000L);
            }
        }
    }
}
