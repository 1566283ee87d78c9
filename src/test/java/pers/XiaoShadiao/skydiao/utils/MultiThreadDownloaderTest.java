/*
 * Checks MultiThreadDownloader against a DataServer serving a temp directory. A 300,000-byte
 * random file must arrive intact over several Range requests, and the progress title must reach
 * 100%. The returned handle must rethrow an IOException for an MD5 mismatch and for a 404.
 */
package pers.XiaoShadiao.skydiao.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pers.XiaoShadiao.skydiao.TestHost;
import standin.DataServer;

class MultiThreadDownloaderTest {

    @Test
    void downloadsInRangesShowsProgressAndFailsOnWrongMd5OrMissingFile(@TempDir Path dir) throws Throwable {
        byte[] data = new byte[300_000];
        // The fixed seed 4 gives the same bytes on every run.
        new Random(4).nextBytes(data);
        Files.write(dir.resolve("video.mp4"), data);
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        DataServer server = DataServer.start(dir, 0);
        try {
            String url = server.baseUrl() + "video.mp4";
            File target = dir.resolve("out.mp4").toFile();
            MultiThreadDownloader.download(url, target, md5).addToTitle().waitOrThrowThrowableIfFailed();
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
            // More than one GET, each with a Range header, shows that the file was split into
            // ranges.
            List<String> ranges = server.requests().stream().filter(r -> r.method().equals("GET")).map(r -> r.headers().getFirst("Range")).toList();
            assertTrue(ranges.size() > 1 && !ranges.contains(null), ranges::toString);
            // addToTitle shows progress as on-screen text, which reads 100% once done.
            assertTrue(TestHost.mc().renderFrame().draws().stream().anyMatch(d -> "§a下载中 §e100%".equals(d.text())));

            // A wrong hash fails after the download, with a message naming the URL.
            IOException e = assertThrows(IOException.class, () -> MultiThreadDownloader.download(url, target, "00").waitOrThrowThrowableIfFailed());
            assertEquals("MD5 mismatch: " + url, e.getMessage());
            e = assertThrows(IOException.class, () -> MultiThreadDownloader.download(url + "x", target, md5).waitOrThrowThrowableIfFailed());
            assertEquals("HTTP 404: " + url + "x", e.getMessage());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }
}
