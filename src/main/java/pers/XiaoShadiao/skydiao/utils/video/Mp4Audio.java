/*
 * Decodes a media file's audio track on its own daemon thread and plays it through an OpenAL
 * device, optionally following a video clock. The constructor starts the thread at once. run()
 * opens the decoder and device, waits briefly for the first video frame, then loops: it decodes
 * 16-bit PCM chunks and writes them to the device. The loop honours the active flag, pending seeks
 * and loop restarts, and resyncs whenever audio falls behind the clock. Other threads talk to it
 * only through volatile and atomic fields (seek requests, volume, status, position), and close()
 * stops the loop by setting the closed flag and interrupting the thread.
 */
package pers.XiaoShadiao.skydiao.utils.video;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.lwjgl.system.MemoryUtil;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.musicplayer.OpenAlAudioDevice;

/**
 * MP4 音频通道：独立线程解码音轨并交给 OpenAL 播放，
 * 可按 timestampSupplier 提供的视频时钟对齐。
 */
public final class Mp4Audio implements AutoCloseable {
    /**
     * Size of one decode call: 16384 bytes, which is 8192 16-bit samples. At 44100 Hz stereo
     * (176400 bytes/s) that is about 92.9 ms of sound.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * While inactive, the loop sleeps 50 ms between checks of the active flag.
     */
    private static final long INACTIVE_POLL_NANOS = 50_000_000L;
    private static final long LOOP_POLL_NANOS = 20_000_000L;
    /** 音频已解码位置落后视频时钟超过该阈值时重新对齐 */
    private static final long RESYNC_LAG_THRESHOLD_MICROS = 50_000L;
    /**
     * Clock comparisons in maybeResync run at most once every 250 ms.
     */
    private static final long RESYNC_CHECK_INTERVAL_NANOS = 250_000_000L;

    private final Path path;
    private final boolean loop;
    private final BooleanSupplier activeSupplier;
    private final LongSupplier timestampSupplier;
    /** 视频侧首帧就绪信号；音频首次出声前等待它。 */
    private final CountDownLatch videoFrameReady;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * -1 means no seek is pending. requestSeek clamps to 0 or more, so any non-negative value is a
     * request.
     */
    private final AtomicLong pendingSeekMicros = new AtomicLong(-1);
    /**
     * Released once, either after the first chunk is written or in run()'s finally. Callers of
     * awaitReady therefore don't block past a failure.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile boolean failed;
    private volatile boolean started;
    private volatile float appliedVolume = 1.0F;
    private volatile int sampleRate;
    private volatile int channels;
    private volatile OpenAlAudioDevice device;
    private Thread thread;
    /**
     * End time of the last chunk handed to the device, not what is currently audible.
     * positionMillis reports it, and it is the audio side of the resync lag.
     */
    private volatile long audioDecodedEndMicros;
    /**
     * Touched only by the audio thread. A value of 0 means no reference time is set yet.
     */
    private long lastResyncCheckNanos;

    private long bytesPerSecond;
    private volatile long durationMicros;
    private volatile boolean finished;

    /**
     * Without suppliers or a latch, audio is always active, never resyncs and never waits for a
     * video frame.
     */
    public Mp4Audio(Path path, boolean loop) {
        this(path, loop, null, null, null);
    }

    /**
     * Any of the three sync arguments may be null, which disables that feature. The decode thread
     * starts before the constructor returns.
     */
    public Mp4Audio(Path path, boolean loop, BooleanSupplier activeSupplier, LongSupplier timestampSupplier, CountDownLatch videoFrameReady) {
        this.path = path;
        this.loop = loop;
        this.activeSupplier = activeSupplier;
        this.timestampSupplier = timestampSupplier;
        this.videoFrameReady = videoFrameReady;
        this.thread = new Thread(this::run, "skydiao-mp4-audio");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY + 1);
        this.thread.start();
    }

    private void run() {
        NativeAudioDecoder decoder = new NativeAudioDecoder();
        ByteBuffer decodeBuffer = null;
        OpenAlAudioDevice openAlDevice = null;
        try {
            if (!decoder.open(path)) {
                failed = true;
                return;
            }
            sampleRate = decoder.sampleRate();
            channels = decoder.channels();
            // Only mono or stereo with a positive rate is accepted; anything else marks the
            // channel failed.
            if (sampleRate <= 0 || (channels != 1 && channels != 2)) {
                failed = true;
                return;
            }
            // Bytes per second of 16-bit PCM. For example, 48000 Hz stereo gives 48000 * 2 * 2 =
            // 192000.
            bytesPerSecond = sampleRate * (long) channels * 2L;
            durationMicros = Math.max(0L, decoder.durationMicros());
            openAlDevice = new OpenAlAudioDevice(sampleRate, channels);
            // Applies a volume that setVolume may have stored before the device existed.
            openAlDevice.setVolume(appliedVolume);
            openAlDevice.open();
            // Published only after open(), so setVolume never reaches a device that isn't open
            // yet.
            device = openAlDevice;
            decodeBuffer = MemoryUtil.memAlloc(MAX_BYTES);
            // Sized to take a full decode buffer of samples.
            short[] shorts = new short[MAX_BYTES / 2];
            // 首次出声前等待视频首帧就绪
            awaitFirstFrame();
            boolean playing = false;
            boolean waitingForLoop = false;

            while (!closed.get()) {
                boolean active = activeSupplier == null || activeSupplier.getAsBoolean();
                if (!active) {
                    // Clears queued audio, so resuming later restarts from the video clock instead
                    // of stale sound.
                    if (playing) {
                        openAlDevice.pauseAndClear();
                        playing = false;
                    }
                    LockSupport.parkNanos(INACTIVE_POLL_NANOS);
                    continue;
                }
                // getAndSet consumes the request, so each seek is applied once and only the newest
                // request survives.
                long pendingSeek = pendingSeekMicros.getAndSet(-1L);
                if (pendingSeek >= 0) {
                    // 处理挂起的 seek；目标为 0 且视频时钟已前进时以视频时钟为准
                    long clockTarget = timestampSupplier == null ? 0L : Math.max(0L, timestampSupplier.getAsLong());
                    // Example: requestSeek(0) while the clock reads 3_000_000 seeks to 3 s. With
                    // the clock at 0, or with no supplier, it seeks to 0.
                    long target = pendingSeek == 0L && clockTarget > 0L ? clockTarget : pendingSeek;
                    openAlDevice.pauseAndClear();
                    decoder.seek(target);
                    // Discards decoded chunks up to the target, so playback starts near it rather
                    // than at the earlier point the seek landed on.
                    alignAfterSeek(decoder, decodeBuffer, target);
                    audioDecodedEndMicros = target;
                    lastResyncCheckNanos = System.nanoTime();
                    playing = true;
                    waitingForLoop = false;
                }
                // After the track ends in loop mode, nothing is decoded until a seek request
                // arrives.
                if (waitingForLoop) {
                    LockSupport.parkNanos(LOOP_POLL_NANOS);
                    continue;
                }
                // Runs on first play and after an inactive spell, placing audio at the current
                // video clock.
                if (!playing) {
                    if (!started) {
                        awaitFirstFrame();
                    }
                    // 恢复播放时跳到当前视频时钟
                    long resumePos = timestampSupplier == null ? 0L : Math.max(0L, timestampSupplier.getAsLong());
                    if (resumePos > 0L) {
                        decoder.seek(resumePos);
                        alignAfterSeek(decoder, decodeBuffer, resumePos);
                    }
                    audioDecodedEndMicros = resumePos;
                    lastResyncCheckNanos = System.nanoTime();
                    playing = true;
                }

                // Return codes: positive is a byte count, -2 a format change, 0 end of track, and
                // any other negative value an error.
                int bytes = decoder.decode(decodeBuffer, MAX_BYTES);
                // -2：输出格式变化
                if (bytes == -2) {
                    // A format change is tolerated only when rate and channel count stay the same,
                    // since the device was opened for them.
                    if (decoder.sampleRate() != sampleRate || decoder.channels() != channels) {
                        failed = true;
                        break;
                    }
                    continue;
                }
                // 0：音轨结束
                if (bytes == 0) {
                    if (loop) {
                        // 循环播放：播完已排队的尾音，等待下一次 seek 请求后再继续
                        openAlDevice.flush();
                        playing = false;
                        waitingForLoop = true;
                        continue;
                    }
                    // End of track without looping ends the loop normally; the tail is flushed
                    // below.
                    finished = true;
                    break;
                }
                if (bytes < 0) {
                    failed = true;
                    break;
                }

                long timestamp = decoder.timestampMicros();
                int count = bytes / 2;
                // Resets the position to 0 and limits the view to the decoded bytes, so the short
                // view covers exactly count samples.
                decodeBuffer.clear();
                decodeBuffer.limit(bytes);
                decodeBuffer.asShortBuffer().get(shorts, 0, count);
                openAlDevice.write(shorts, 0, count);

                // Example: a chunk at 1_000_000 µs of 16384 bytes at 176400 bytes/s adds 92_879
                // µs, giving 1_092_879.
                audioDecodedEndMicros = timestamp + (long) bytes * 1_000_000L / bytesPerSecond;
                // The first written chunk marks the channel started and releases awaitReady
                // callers.
                if (!started) {
                    started = true;
                    lastResyncCheckNanos = System.nanoTime();
                    ready.countDown();
                }
                maybeResync(decoder, decodeBuffer, openAlDevice);
            }
            // Flushes the tail on a natural exit; skipped when close() requested the stop.
            if (!closed.get()) {
                openAlDevice.flush();
            }
        } catch (Throwable throwable) {
            failed = true;
            ToolList.getInstance().log.error("MP4 音频解码失败: " + this.path);
            ToolList.getInstance().log.catching(throwable);
        } finally {
            finished = true;
            ready.countDown();
            if (decodeBuffer != null) {
                MemoryUtil.memFree(decodeBuffer);
            }
            decoder.close();
            if (openAlDevice != null) {
                openAlDevice.close();
            }
            // Cleared so setVolume stops touching a closed device.
            device = null;
        }
    }

    /** 等待视频侧首帧就绪；最多等待 500 毫秒，避免视频卡住拖住音频。 */
    private void awaitFirstFrame() {
        if (videoFrameReady == null) {
            return;
        }
        try {
            // The result is ignored: after the 500 ms timeout audio proceeds without the frame.
            videoFrameReady.await(500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, so the caller's loop still sees the close.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 周期性比较音频已解码位置与视频时钟，
     * 落后超过阈值时清空播放队列并重新对齐。
     */
    private void maybeResync(NativeAudioDecoder decoder, ByteBuffer decodeBuffer, OpenAlAudioDevice openAlDevice) {
        // Needs a clock and at least one written chunk; after close nothing is done.
        if (timestampSupplier == null || !started || closed.get()) {
            return;
        }
        long now = System.nanoTime();
        long lastCheckedAt = lastResyncCheckNanos;
        if (lastCheckedAt == 0L) {
            lastResyncCheckNanos = now;
            return;
        }
        if (now - lastCheckedAt < RESYNC_CHECK_INTERVAL_NANOS) {
            return;
        }
        lastResyncCheckNanos = now;
        long clock = Math.max(0L, timestampSupplier.getAsLong());
        if (clock <= 0L) {
            return;
        }
        // Example: clock 2_000_000 and audio end 1_900_000 give a lag of 100_000, above 50_000, so
        // it resyncs. Audio ahead of the clock gives a negative lag and is left alone.
        long lag = clock - audioDecodedEndMicros;
        if (lag <= RESYNC_LAG_THRESHOLD_MICROS) {
            return;
        }
        openAlDevice.pauseAndClear();
        // If the seek fails, decoding continues from wherever the decoder is, with the queue
        // already cleared.
        if (!decoder.seek(clock)) {
            return;
        }
        alignAfterSeek(decoder, decodeBuffer, clock);
        audioDecodedEndMicros = clock;
    }

    /**
     * Decodes and drops up to 500 chunks, about 46 s at 92.9 ms each, until one reaches the
     * target. Example: target 5_000_000 and a chunk at 4_950_000 lasting 92_879 µs ends at
     * 5_042_879, so the loop stops and that chunk is discarded too.
     */
    private void alignAfterSeek(NativeAudioDecoder decoder, ByteBuffer decodeBuffer, long targetMicros) {
        if (targetMicros <= 0L || sampleRate <= 0 || channels <= 0) {
            return;
        }
        for (int i = 0; i < 500; i++) {
            int bytes = decoder.decode(decodeBuffer, MAX_BYTES);
            // End of track, a format change or an error all end the alignment early.
            if (bytes <= 0) {
                return;
            }
            long timestamp = decoder.timestampMicros();
            long chunkMicros = (long) bytes * 1_000_000L / bytesPerSecond;
            if (timestamp + chunkMicros >= targetMicros) {
                return;
            }
        }
    }

    /**
     * Negative positions become 0, and a newer request overwrites one not yet consumed.
     */
    public void requestSeek(long positionMicros) {
        pendingSeekMicros.set(Math.max(0L, positionMicros));
    }

    /**
     * Returns true once the first chunk played or the thread ended (check isFailed to tell which).
     * Returns false on timeout or interrupt.
     */
    public boolean awaitReady(long timeoutMillis) {
        try {
            return ready.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Runs ahead of what is audible by the audio still queued in the device.
     */
    public long positionMillis() {
        return Math.max(0L, audioDecodedEndMicros) / 1000L;
    }

    public long durationMillis() {
        return Math.max(0L, durationMicros) / 1000L;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void setVolume(float volume) {
        // Clamped to 0..1 and stored even with no device, so open() applies it later.
        appliedVolume = Math.max(0.0F, Math.min(1.0F, volume));
        OpenAlAudioDevice openAlDevice = device;
        if (openAlDevice != null) {
            openAlDevice.setVolume(appliedVolume);
        }
    }

    @Override
    public void close() {
        // Only the first call does anything; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Thread currentThread = thread;
        if (currentThread != null) {
            // The interrupt wakes parkNanos or await calls, and the join waits up to 2 s for
            // run()'s cleanup.
            currentThread.interrupt();
            try {
                currentThread.join(2_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
