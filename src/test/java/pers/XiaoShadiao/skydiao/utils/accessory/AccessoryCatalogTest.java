package pers.XiaoShadiao.skydiao.utils.accessory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class AccessoryCatalogTest {

    /** AccessoryCatalog loaded anew, as at the next game start (its state is static and init() runs once). */
    private static Class<?> freshCatalog() throws ClassNotFoundException {
        String name = AccessoryCatalog.class.getName();
        ClassLoader parent = AccessoryCatalog.class.getClassLoader();
        return Class.forName(name, true, new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.startsWith(name)) return super.loadClass(className, resolve);
                Class<?> loaded = findLoadedClass(className);
                if (loaded != null) return loaded;
                try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        });
    }

    private static List<Object> lookups(Class<?> catalog) throws ReflectiveOperationException {
        return List.of(catalog.getMethod("get", String.class).invoke(null, "RING_3").toString(),
                catalog.getMethod("maxTier", String.class).invoke(null, "RING"), catalog.getMethod("updatedAt").invoke(null));
    }

    @Test
    void catalogLoadsFromTheServerSavesItsCacheAndLoadsItAgainWithoutTheServer() throws Exception {
        TestHost.mc();
        Files.deleteIfExists(AccessoryCatalog.cachePath());
        Class<?> online = freshCatalog();
        online.getMethod("init").invoke(null);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (!Files.exists(AccessoryCatalog.cachePath())) Thread.sleep(50);
        });
        List<Object> expected = List.of("Entry[family=RING, tier=3, origin=null]", 4, "2025-12-15");
        assertEquals(expected, lookups(online));

        Class<?> offline = freshCatalog();
        offline.getMethod("ensureLoaded").invoke(null);
        assertEquals(expected, lookups(offline));
    }
}
