/*
 * Checks that AccessoryCatalog loads from the server and writes its cache file, and that a newly
 * loaded copy then reads the same data from that cache. TestHost.fresh gives a separate copy of
 * the class each time, so its static state starts empty, and every call goes through reflection.
 */
package pers.XiaoShadiao.skydiao.utils.accessory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class AccessoryCatalogTest {

    private static List<Object> lookups(Class<?> catalog) throws ReflectiveOperationException {
        // Collects the RING_3 entry as text, RING's highest tier and the updatedAt value, so both
        // copies can be compared as one list.
        return List.of(catalog.getMethod("get", String.class).invoke(null, "RING_3").toString(),
                catalog.getMethod("maxTier", String.class).invoke(null, "RING"), catalog.getMethod("updatedAt").invoke(null));
    }

    @Test
    void catalogLoadsFromTheServerSavesItsCacheAndLoadsItAgainWithoutTheServer() throws Exception {
        TestHost.mc();
        // Deleting the cache first forces the first copy to fetch from the server.
        Files.deleteIfExists(AccessoryCatalog.cachePath());
        Class<?> online = TestHost.fresh(AccessoryCatalog.class);
        online.getMethod("init").invoke(null);
        // init returns before loading ends. The cache file appearing marks the end, and the test
        // waits at most ten seconds for it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (!Files.exists(AccessoryCatalog.cachePath())) Thread.sleep(50);
        });
        List<Object> expected = List.of("Entry[family=RING, tier=3, origin=null]", 4, "2025-12-15");
        assertEquals(expected, lookups(online));

        Class<?> offline = TestHost.fresh(AccessoryCatalog.class);
        // The second copy has only the cache written above to load from.
        offline.getMethod("ensureLoaded").invoke(null);
        assertEquals(expected, lookups(offline));
    }
}
