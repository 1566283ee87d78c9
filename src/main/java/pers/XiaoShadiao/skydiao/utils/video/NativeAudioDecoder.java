/*
 * Wraps a handle to a native audio decoding session. open starts a session for a file, the getters
 * and decode read from it, seek moves it and close frees it. Every method checks the handle first,
 * so after close or a failed open they return 0, false or -1 without calling native code. open
 * always closes any earlier session first. Availability follows NativeVideoDecoder, whose library
 * holds these functions.
 */
package pers.XiaoShadiao.skydiao.utils.video;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.lwjgl.system.MemoryUtil;

/** JNI bridge to the audio track decoder of the same native library as NativeVideoDecoder */
public final class NativeAudioDecoder implements AutoCloseable {
    /**
     * 0 means no open session. A nonzero handle belongs to this object until close.
     */
    private long handle;

    public static boolean isAvailable() {
        return NativeVideoDecoder.isAvailable();
    }

    public boolean open(Path file) {
        close();
        if (!isAvailable()) {
            return false;
        }
        handle = nativeAudioOpen(file.toAbsolutePath().toString());
        return handle != 0L;
    }

    public int sampleRate() {
        return handle == 0L ? 0 : nativeAudioSampleRate(handle);
    }

    public int channels() {
        return handle == 0L ? 0 : nativeAudioChannels(handle);
    }

    public long durationMicros() {
        return handle == 0L ? 0L : nativeAudioDurationMicros(handle);
    }

    /** 16-bit interleaved PCM from the buffer's position on: bytes written, 0 at the end, -2 on a format change, -1 on error. */
    public int decode(ByteBuffer target, int maxBytes) {
        if (handle == 0L || target == null || !target.isDirect()) {
            return -1;
        }
        // The bytes are capped at what fits between the position and the capacity, not the limit,
        // and the position is not moved here. Example: capacity 8192, position 4096 and maxBytes
        // 16384 allow at most 4096 bytes.
        return nativeAudioDecode(handle, MemoryUtil.memAddress(target), Math.min(maxBytes, target.capacity() - target.position()));
    }

    /** Timestamp of the first sample of the last chunk decode() returned. */
    public long timestampMicros() {
        return handle == 0L ? 0L : nativeAudioTimestampMicros(handle);
    }

    public boolean seek(long positionMicros) {
        return handle != 0L && nativeAudioSeek(handle, positionMicros);
    }

    @Override
    public void close() {
        if (handle != 0L) {
            nativeAudioClose(handle);
            // Reset so that a second close does nothing.
            handle = 0L;
        }
    }

    private static native long nativeAudioOpen(String path);

    private static native int nativeAudioSampleRate(long handle);

    private static native int nativeAudioChannels(long handle);

    private static native long nativeAudioDurationMicros(long handle);

    private static native int nativeAudioDecode(long handle, long address, int maxBytes);

    private static native long nativeAudioTimestampMicros(long handle);

    private static native boolean nativeAudioSeek(long handle, long positionMicros);

    private static native void nativeAudioClose(long handle);
}
