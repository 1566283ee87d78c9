/*
 * Finds the native decoder library for the current OS and architecture among the mod's resources,
 * copies it to disk and loads it with System.load. The result is cached once for the whole JVM.
 * Android tries several directories and checks each load by calling a native method. Each instance
 * holds one native handle: open() creates it, the query, decode and seek calls pass it along, and
 * close() releases it. A handle of 0 makes every call return a default or error value.
 */
package pers.XiaoShadiao.skydiao.utils.video;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryUtil;

import pers.XiaoShadiao.skydiao.utils.ToolList;

/** JNI bridge to the bundled native video decoder library */
public final class NativeVideoDecoder implements AutoCloseable {
    /**
     * Negative codes returned by decode. ERROR is also produced on the Java side when no file is
     * open or the buffer is not direct.
     */
    public static final long EOF = -1L;
    public static final long ERROR = -2L;
    public static final long FORMAT_CHANGED = -3L;

    private static final String WINDOWS_RESOURCE = "/assets/skydiao/native/win64/skydiao_mfvideo.dll";
    private static final String LINUX_RESOURCE = "/assets/skydiao/native/linux64/libskydiao_video.so";
    private static final String ANDROID_ARM64_RESOURCE = "/assets/skydiao/native/android-arm64/libskydiao_video.so";

    /**
     * null means loading hasn't been tried. Once set, the result, including false, is reused and
     * never retried.
     */
    private static Boolean available;
    /**
     * Keeps the platform, missing-resource and load errors from being logged more than once.
     */
    private static boolean loadErrorLogged;

    /**
     * 0 means no file is open.
     */
    private long handle;

    public static synchronized boolean isAvailable() {
        if (available == null) {
            available = tryLoad();
        }
        return available;
    }

    private static boolean tryLoad() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            boolean windows = os.contains("win");
            boolean linux = os.contains("linux");
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
            boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");

            String resource;
            String fileName;
            if (windows && x64) {
                resource = WINDOWS_RESOURCE;
                fileName = "skydiao_mfvideo.dll";
            } else if (arm64 && isAndroid()) {
                resource = ANDROID_ARM64_RESOURCE;
                fileName = "libskydiao_video.so";
            } else if (linux && x64) {
                resource = LINUX_RESOURCE;
                fileName = "libskydiao_video.so";
            } else {
                if (!loadErrorLogged) {
                    loadErrorLogged = true;
                    ToolList.getInstance().log.info("视频解码器不支持当前平台: " + os + " " + arch + "（支持 Windows x64、Linux x64、Android arm64）");
                }
                return false;
            }

            // Needs the game instance for its directory; a null instance is cached as unavailable
            // like any other failure.
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return false;
            }

            if (arm64 && isAndroid()) {
                return loadAndroid(resource, fileName);
            }

            // Windows extracts to a subfolder of the temp directory; Linux uses skydiao/native
            // under the game directory.
            Path dir = windows
                    ? Path.of(System.getProperty("java.io.tmpdir", "."), "skydiao-native")
                    : mc.gameDirectory.toPath().resolve("skydiao").resolve("native");

            Path library = dir.resolve(fileName);
            if (!extractLibrary(resource, library)) {
                return false;
            }

            // System.load needs an absolute path.
            System.load(library.toAbsolutePath().toString());
            ToolList.getInstance().log.info("视频解码器已加载: " + library + " (" + library.toFile().length() + " 字节)");
            return true;
        } catch (Throwable throwable) {
            if (!loadErrorLogged) {
                loadErrorLogged = true;
                ToolList.getInstance().log.error("无法加载视频解码器");
                ToolList.getInstance().log.catching(throwable);
            }
            return false;
        }
    }

    /**
     * Extracts, loads and probes in each candidate directory in turn; the first directory where
     * the probe succeeds wins. Extraction failures skip the directory quietly, while load errors
     * are logged and remembered.
     */
    private static boolean loadAndroid(String resource, String fileName) {
        Throwable lastError = null;
        for (Path dir : androidCandidateDirs()) {
            Path library = dir.resolve(fileName);
            if (!extractLibrary(resource, library)) {
                continue;
            }
            try {
                System.load(library.toAbsolutePath().toString());
                ToolList.getInstance().log.info("视频解码器已加载: " + library + " (" + library.toFile().length() + " 字节)");
                // A load can succeed while the native methods still can't be linked; calling one
                // reveals that, and the next directory is tried.
                if (!probeNative()) {
                    ToolList.getInstance().log.warn("native 方法不可用，尝试下一个目录: " + dir);
                    continue;
                }
                ToolList.getInstance().log.info("native 探测成功: " + library);
                return true;
            } catch (Throwable throwable) {
                lastError = throwable;
                ToolList.getInstance().log.warn("加载视频解码器失败: " + library);
                ToolList.getInstance().log.catching(throwable);
            }
        }
        ToolList.getInstance().log.error("视频解码器加载失败: 没有可用的原生库目录");
        if (lastError != null) {
            ToolList.getInstance().log.catching(lastError);
        }
        return false;
    }

    private static boolean extractLibrary(String resource, Path library) {
        try (InputStream in = NativeVideoDecoder.class.getResourceAsStream(resource)) {
            if (in == null) {
                if (!loadErrorLogged) {
                    loadErrorLogged = true;
                    ToolList.getInstance().log.error("mod 内缺少视频解码器资源: " + resource);
                }
                return false;
            }
            byte[] data = in.readAllBytes();
            Files.createDirectories(library.getParent());
            // Checks the size before reading the file, and leaves an identical copy untouched.
            boolean unchanged = Files.isRegularFile(library)
                    && Files.size(library) == data.length
                    && Arrays.equals(Files.readAllBytes(library), data);
            if (!unchanged) {
                // Written only when missing or different.
                Files.write(library, data);
            }
            return true;
        } catch (Throwable throwable) {
            ToolList.getInstance().log.warn("写入视频解码器失败: " + library);
            ToolList.getInstance().log.catching(throwable);
            return false;
        }
    }

    private static boolean probeNative() {
        try {
            // Any throwable, such as a missing link, counts as unusable.
            nativeLastError();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Android: 按顺序列出加载 native 库的候选目录。
     * 1. {@code java.library.path} 中同时包含 lwjgl 与 natives 的目录；
     * 2. {@code java.library.path} 中以 app_runtime_mod 结尾的目录；
     * 3. {@link #androidNativeDir()} 给出的回退目录（若有）。
     */
    private static List<Path> androidCandidateDirs() {
        List<Path> dirs = new ArrayList<>();
        String libPath = System.getProperty("java.library.path", "");
        for (String entry : libPath.split(File.pathSeparator)) {
            String lower = entry.toLowerCase(Locale.ROOT);
            if (lower.contains("lwjgl") && lower.contains("natives")) {
                dirs.add(Path.of(entry));
            }
        }
        // An entry matching both filters is added twice and is then simply tried again.
        for (String entry : libPath.split(File.pathSeparator)) {
            if (entry.endsWith("app_runtime_mod")) {
                dirs.add(Path.of(entry));
            }
        }
        Path runtime = androidNativeDir();
        if (runtime != null) {
            dirs.add(runtime);
        }
        return dirs;
    }

    private static boolean isAndroid() {
        // Either marker is enough.
        return new File("/system/build.prop").isFile()
                || System.getenv("ANDROID_ROOT") != null;
    }

    private static Path androidNativeDir() {
        String home = System.getProperty("java.home", "");
        // Prefers a folder under an app-private java.home. Otherwise it uses the temp directory
        // unless that is empty or under /storage, and with neither it adds no fallback.
        if (home.startsWith("/data/data/") || home.startsWith("/data/user/0/")) {
            return Path.of(home, "skydiao-native");
        }
        String tmp = System.getProperty("java.io.tmpdir", "");
        if (!tmp.isEmpty() && !tmp.startsWith("/storage")) {
            return Path.of(tmp, "skydiao-native");
        }
        return null;
    }

    public boolean open(Path file) {
        // Releases any earlier file first, so a failed open leaves the instance closed.
        close();
        if (!isAvailable()) {
            return false;
        }
        handle = nativeOpen(file.toAbsolutePath().toString());
        // The native side returns 0 on failure; lastError() may tell why.
        return handle != 0L;
    }

    public boolean isOpen() {
        return handle != 0L;
    }

    public int width() {
        // 0 while no file is open; height and duration work the same way.
        return handle == 0L ? 0 : nativeWidth(handle);
    }

    public int height() {
        return handle == 0L ? 0 : nativeHeight(handle);
    }

    public long durationMicros() {
        return handle == 0L ? 0L : nativeDurationMicros(handle);
    }

    public long decode(ByteBuffer target) {
        // The native side writes through the buffer's raw address, so only direct buffers are
        // accepted. The capacity isn't checked here.
        if (handle == 0L || target == null || !target.isDirect()) {
            return ERROR;
        }
        return nativeDecode(handle, MemoryUtil.memAddress(target));
    }

    public boolean seek(long positionMicros) {
        return handle != 0L && nativeSeek(handle, positionMicros);
    }

    @Override
    public void close() {
        if (handle != 0L) {
            nativeClose(handle);
            // Zeroing the handle makes close repeatable and turns later calls into their defaults.
            handle = 0L;
        }
    }

    public static String lastError() {
        try {
            // Returns null when the library isn't loaded or the call fails.
            return nativeLastError();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static native long nativeOpen(String path);

    private static native int nativeWidth(long handle);

    private static native int nativeHeight(long handle);

    private static native long nativeDurationMicros(long handle);

    private static native long nativeDecode(long handle, long rgbaAddress);

    private static native boolean nativeSeek(long handle, long positionMicros);

    private static native String nativeLastError();

    private static native void nativeClose(long handle);
}
