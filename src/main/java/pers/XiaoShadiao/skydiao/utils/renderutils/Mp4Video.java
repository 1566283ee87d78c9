/*
 * Plays an MP4 file into a texture. A daemon thread opens a native video decoder, paces the
 * decoded RGBA frames against the wall clock, and swaps each finished frame from a back buffer
 * into a front buffer under frameLock. On the render thread, the front buffer is uploaded into a
 * GPU texture whenever a new frame is flagged, then drawn either as a GUI blit or as a quad on a
 * block face. Decoding advances only while render or keepPlaybackAlive calls arrive within one
 * second, and after a pause it seeks to the estimated media time. An optional audio track shares
 * that activity check and media clock, with its volume scaled by distance.
 */
package pers.XiaoShadiao.skydiao.utils.renderutils;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.video.Mp4Audio;
import pers.XiaoShadiao.skydiao.utils.video.NativeAudioDecoder;
import pers.XiaoShadiao.skydiao.utils.video.NativeVideoDecoder;

/**
 * MP4 video renderer backed by a native decoder.
 *
 * <p>Two ByteBuffers (front/back) are swapped between the decode thread and the
 * render thread to prevent tearing and avoid per-frame allocations.  When the
 * decoder reports a different resolution, the decode thread resets both buffers
 * to match the new size.
 */
public final class Mp4Video implements AutoCloseable {
    /**
     * ARGB fill used for GUI placeholders and for the single pixel of the shared fallback texture.
     */
    private static final int BLACK = 0xFF000000;
    /**
     * A render call or keep-alive within this window counts as active playback; beyond it the
     * decode thread parks, and the same check is handed to the audio track.
     */
    private static final long PLAYBACK_ACTIVE_TIMEOUT_NANOS = 1_000_000_000L;

    /**
     * Shared by all instances so each video gets its own texture identifier and thread name; the
     * first video gets "video/1".
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);
    private final Identifier textureId;
    private final Path path;
    private final boolean loop;
    private final boolean audioEnabled;
    /**
     * Volatile because it is assigned on the decode thread but read by volume updates and close on
     * other threads; stays null when audio is disabled or its native decoder is unavailable.
     */
    private volatile Mp4Audio audio;

    /**
     * Guards front, back, frameReady, uploaded and buffer reallocation between the decode thread
     * and the render thread.
     */
    private final Object frameLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Counted down at the first frame swap or when the decode thread exits, so the audio track
     * that receives it is never left waiting on a failed video.
     */
    private final CountDownLatch firstFrameReady = new CountDownLatch(1);
    private volatile boolean failed;
    private volatile boolean ready;
    private volatile int width;
    private volatile int height;
    private volatile long durationMicros;
    private volatile float volume = 0.1778f;
    /**
     * NaN makes the first updateAudioVolume call always push a volume to the audio track.
     */
    private volatile float lastAppliedVolume = Float.NaN;
    private volatile Vec3 distanceCenter;
    private volatile int distanceMaxDistance;
    /**
     * System.nanoTime stamps where 0 means the event never happened.
     */
    private volatile long lastRenderNanos;
    private volatile long lastPlaybackKeepAliveNanos;
    /**
     * Media position of the last swapped frame and when it was swapped; estimatedMediaTimeMicros
     * extrapolates from this pair.
     */
    private volatile long currentTimestampMicros;
    private volatile long lastFrameSwapNanos;

    // Double-buffered frame data — swapped between render/submit thread and decode thread.
    private ByteBuffer front;
    /**
     * The decode thread fills this buffer outside the lock; only the swap and reallocation happen
     * under frameLock.
     */
    private ByteBuffer back;
    /**
     * Set on each swap and cleared after upload, so every swapped frame is uploaded at most once.
     */
    private boolean frameReady;
    /**
     * True once any frame has reached the current texture; until then both render paths draw
     * black. Reset when the buffers are resized.
     */
    private boolean uploaded;
    private VideoTexture texture;

    private Thread decodeThread;

    public Mp4Video(Path path) {
        this(path, true, true);
    }

    public Mp4Video(Path path, boolean loop) {
        this(path, loop, true);
    }

    public Mp4Video(Path path, boolean loop, boolean audioEnabled) {
        this.path = path;
        this.loop = loop;
        this.audioEnabled = audioEnabled;
        this.textureId = Identifier.fromNamespaceAndPath("skydiao",
                "video/" + Long.toHexString(NEXT_ID.getAndIncrement()));

        // Without a native decoder no thread starts, so decodeThread stays null and close skips
        // the join.
        if (!NativeVideoDecoder.isAvailable()) {
            this.failed = true;
            ToolList.getInstance().log.error("MP4 视频解码器不可用: " + path);
            return;
        }
        this.decodeThread = new Thread(this::decodeLoop, "skydiao-mp4-" + this.textureId.getPath());
        // Daemon so the decode thread never keeps the JVM alive.
        this.decodeThread.setDaemon(true);
        this.decodeThread.setPriority(Thread.MIN_PRIORITY + 1);
        this.decodeThread.start();
    }

    /**
     * Runs on the decode thread until close, end of a non-looping file, or an error; every failure
     * path sets failed so render paths switch to black.
     */
    private void decodeLoop() {
        NativeVideoDecoder decoder = new NativeVideoDecoder();
        try {
            if (!decoder.open(path)) {
                this.failed = true;
                String error = NativeVideoDecoder.lastError();
                ToolList.getInstance().log.error("MP4 视频打开失败: " + path + (error == null ? "" : "，原因: " + error));
                return;
            }
            int videoWidth = decoder.width();
            int videoHeight = decoder.height();
            if (videoWidth <= 0 || videoHeight <= 0) {
                this.failed = true;
                ToolList.getInstance().log.error("MP4 视频尺寸无效: " + path + " (" + videoWidth + "x" + videoHeight + ")");
                return;
            }
            this.durationMicros = decoder.durationMicros();
            // Each buffer holds width*height*4 bytes of RGBA, e.g. 1920x1080 needs 8,294,400
            // bytes. Allocating under the lock keeps the dimensions and buffers consistent for the
            // render thread.
            synchronized (this.frameLock) {
                this.width = videoWidth;
                this.height = videoHeight;
                this.front = MemoryUtil.memAlloc(videoWidth * videoHeight * 4);
                this.back = MemoryUtil.memAlloc(videoWidth * videoHeight * 4);
            }
            // Set only after the buffers exist, so render paths never create a texture before the
            // size is known.
            this.ready = true;
            // Audio is built once the video has opened, and only if close has not already run.
            if (this.audioEnabled && NativeAudioDecoder.isAvailable() && !this.closed.get()) {
                this.audio = new Mp4Audio(this.path, this.loop, this::isPlaybackActive, this::estimatedMediaTimeMicros, this.firstFrameReady);
                this.updateAudioVolume();
            }

            // firstTimestampMicros and playbackStartNanos anchor media time to wall-clock time;
            // pendingSeekMicros marks frames to drop after a seek.
            long firstTimestampMicros = -1L;
            long playbackStartNanos = 0L;
            long pendingSeekMicros = -1L;
            boolean waitingForPlayback = false;
            while (!this.closed.get()) {
                // While nothing renders, poll every 50 ms instead of decoding.
                if (!this.isPlaybackActive()) {
                    waitingForPlayback = true;
                    LockSupport.parkNanos(50_000_000L);
                    continue;
                }
                // On resuming, jump to where playback would be now. At first start nothing has
                // been swapped, so the estimate is 0 and no seek is issued.
                if (waitingForPlayback) {
                    waitingForPlayback = false;
                    long targetMicros = this.estimatedMediaTimeMicros();
                    // A non-looping video that would already have ended stops the thread here.
                    if (!this.loop && this.durationMicros > 0L && targetMicros >= this.durationMicros) {
                        return;
                    }
                    if (targetMicros > 0L && !decoder.seek(targetMicros)) {
                        this.failed = true;
                        String error = NativeVideoDecoder.lastError();
                        ToolList.getInstance().log.error("MP4 视频恢复播放时 seek 失败: " + path + "，目标 " + targetMicros + "us" + (error == null ? "" : "，原因: " + error));
                        return;
                    }
                    // Clearing the anchors makes the first kept frame after the seek the new
                    // pacing origin, and the clock fields keep the estimate continuous meanwhile.
                    pendingSeekMicros = targetMicros;
                    firstTimestampMicros = -1L;
                    playbackStartNanos = 0L;
                    this.currentTimestampMicros = targetMicros;
                    this.lastFrameSwapNanos = System.nanoTime();
                }
                // The return value is the frame timestamp in microseconds, or a negative status
                // code.
                long timestampMicros = decoder.decode(this.back);
                // On a resolution change, reallocate the buffers and decode again without pacing.
                if (timestampMicros == NativeVideoDecoder.FORMAT_CHANGED) {
                    if (!this.resizeBuffers(decoder)) {
                        this.failed = true;
                        ToolList.getInstance().log.error("MP4 视频分辨率切换失败: " + path);
                        return;
                    }
                    continue;
                }
                // At end of file a looping video resets its clock, asks the audio to seek to 0 and
                // restarts the decoder; otherwise the thread exits.
                if (timestampMicros == NativeVideoDecoder.EOF) {
                    if (!this.loop) {
                        return;
                    }
                    this.currentTimestampMicros = 0L;
                    this.lastFrameSwapNanos = System.nanoTime();
                    pendingSeekMicros = -1L;
                    if (this.audio != null) {
                        this.audio.requestSeek(0L);
                    }
                    if (!decoder.seek(0L)) {
                        this.failed = true;
                        String error = NativeVideoDecoder.lastError();
                        ToolList.getInstance().log.error("MP4 视频循环时 seek 到 0 失败: " + path + (error == null ? "" : "，原因: " + error));
                        return;
                    }
                    firstTimestampMicros = -1L;
                    continue;
                }

                // Any other negative code is fatal.
                if (timestampMicros < 0L) {
                    this.failed = true;
                    String error = NativeVideoDecoder.lastError();
                    ToolList.getInstance().log.error("MP4 视频解码失败: " + path + "，返回码 " + timestampMicros + (error == null ? "" : "，原因: " + error));
                    return;
                }
                // After a seek, frames before the target are dropped unpaced. For example, with a
                // target of 5,000,000 us, a frame at 4,960,000 us is skipped.
                if (pendingSeekMicros >= 0L && timestampMicros < pendingSeekMicros) {
                    continue;
                }
                pendingSeekMicros = -1L;
                if (firstTimestampMicros < 0L) {
                    firstTimestampMicros = timestampMicros;
                    playbackStartNanos = System.nanoTime();
                }
                // With a first frame at 1,000,000 us anchored at S, a frame at 1,040,000 us is due
                // at S + 40,000,000 ns.
                long targetNanos = playbackStartNanos + (timestampMicros - firstTimestampMicros) * 1_000L;
                long sleepNanos = targetNanos - System.nanoTime();
                // Sleep until the frame is due; close interrupts the thread, which ends the park
                // early, so closed is rechecked.
                if (sleepNanos > 0L) {
                    LockSupport.parkNanos(sleepNanos);
                    if (this.closed.get()) {
                        return;
                    }
                } else if (sleepNanos < -250_000_000L) {
                    playbackStartNanos = System.nanoTime() - (timestampMicros - firstTimestampMicros) * 1_000L;
                }

                // Swapping under the lock means the render thread, which reads front under the
                // same lock, never sees a half-written frame.
                synchronized (this.frameLock) {
                    ByteBuffer tmp = this.front;
                    this.front = this.back;
                    this.back = tmp;
                    this.frameReady = true;
                    this.currentTimestampMicros = timestampMicros;
                    this.lastFrameSwapNanos = System.nanoTime();
                    this.firstFrameReady.countDown();
                }
            }
        } catch (Throwable t) {
            this.failed = true;
            ToolList.getInstance().log.error("MP4 解码失败: " + path);
            ToolList.getInstance().log.catching(t);
        } finally {
            // Released again on every exit; extra countDown calls do nothing.
            this.firstFrameReady.countDown();
            decoder.close();
            // The audio track is closed on failure or close, but left alone when a non-looping
            // video simply ends.
            if (this.audio != null && (this.failed || this.closed.get())) {
                this.audio.close();
            }
        }
    }

    /**
     * Returns false for an invalid size. An unchanged size keeps the buffers. Otherwise frameReady
     * and uploaded are reset so render paths show black until a frame of the new size is swapped,
     * and ensureTexture recreates the texture when it sees the new dimensions.
     */
    private boolean resizeBuffers(NativeVideoDecoder decoder) {
        int w = decoder.width();
        int h = decoder.height();
        if (w <= 0 || h <= 0) return false;

        synchronized (this.frameLock) {
            if (w == this.width && h == this.height) return true;
            if (this.front != null) MemoryUtil.memFree(this.front);
            if (this.back != null) MemoryUtil.memFree(this.back);
            this.width = w;
            this.height = h;
            this.front = MemoryUtil.memAlloc(w * h * 4);
            this.back = MemoryUtil.memAlloc(w * h * 4);
            this.frameReady = false;
            this.uploaded = false;
            return true;
        }
    }

    /**
     * Runs on the render thread. It recreates the texture under the same identifier whenever its
     * size no longer matches the video, releasing the old one first.
     */
    private void ensureTexture() {
        int w = this.width;
        int h = this.height;
        if (w <= 0 || h <= 0) return;

        VideoTexture current = this.texture;
        if (current != null && current.width == w && current.height == h) return;

        Minecraft mc = Minecraft.getInstance();
        if (current != null) {
            mc.getTextureManager().release(this.textureId);
            this.texture = null;
        }
        current = new VideoTexture("skydiao-video-" + this.textureId.getPath(), w, h);
        mc.getTextureManager().register(this.textureId, current);
        this.texture = current;
    }

    /**
     * Marks itself as rendered first, so playback keeps advancing even while black is drawn.
     */
    public void render(GuiGraphicsExtractor graphics, int x, int y, int renderWidth, int renderHeight) {
        this.markRendered();
        if (this.failed || this.closed.get() || !this.ready) {
            graphics.fill(x, y, x + renderWidth, y + renderHeight, BLACK);
            return;
        }
        this.ensureTexture();
        VideoTexture current = this.texture;
        if (current == null) {
            graphics.fill(x, y, x + renderWidth, y + renderHeight, BLACK);
            return;
        }
        // Stays false until some frame has been uploaded into the current texture.
        if (!this.uploadIfNeeded()) {
            graphics.fill(x, y, x + renderWidth, y + renderHeight, BLACK);
            return;
        }
        int texWidth = this.width;
        int texHeight = this.height;
        // The whole texture is scaled into renderWidth x renderHeight without keeping the aspect
        // ratio.
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                this.textureId,
                x, y,
                0.0f, 0.0f,
                renderWidth,
                renderHeight,
                texWidth,
                texHeight,
                texWidth,
                texHeight,
                0xFFFFFFFF);
    }

    public Identifier textureId() {
        return this.textureId;
    }

    /**
     * vertexWriter supplies the geometry in pose space, drawn with a text render type over either
     * the video texture or the black fallback. Nothing is submitted if no texture identifier can
     * be produced.
     */
    public void submitWorld(
        LevelRenderContext context,
        PoseStack poseStack,
        BiConsumer<PoseStack.Pose, VertexConsumer> vertexWriter
    ) {
        this.markRendered();
        Identifier texture = this.prepareRenderTexture();
        if (texture == null) {
            return;
        }

        RenderType renderType = RenderTypes.text(texture);
        context.submitNodeCollector().submitCustomGeometry(
            poseStack,
            renderType,
            (pose, buffer) -> vertexWriter.accept(pose, buffer)
        );
    }

    /**
     * The pose pushed by pushBlockSideTransform is popped right after submission, so pushes and
     * pops stay balanced.
     */
    public void renderWorld(
        LevelRenderContext context,
        Vec3 blockPos,
        RenderUtils.SideDirection side,
        RenderUtils.TopMode topMode,
        BiConsumer<PoseStack.Pose, VertexConsumer> vertexWriter
    ) {
        PoseStack poseStack = pushBlockSideTransform(context, blockPos, side, topMode);
        this.submitWorld(context, poseStack, vertexWriter);
        poseStack.popPose();
    }

    /**
     * Fits the video inside a unit square on the chosen face.
     */
    public void renderWorld(LevelRenderContext context, Vec3 blockPos, RenderUtils.SideDirection side, RenderUtils.TopMode topMode) {
        this.renderAspectFittedQuad(context, blockPos, 1.0f, 1.0f, side, topMode);
    }

    public void renderWorld(LevelRenderContext context, Vec3 blockPos,
                            float quadWidth, float quadHeight,
                            RenderUtils.SideDirection side, RenderUtils.TopMode topMode) {
        this.renderAspectFittedQuad(context, blockPos, quadWidth, quadHeight, side, topMode);
    }

    /**
     * 以给定宽高拉伸铺满（允许变形，不按视频比例保持）。
     */
    public void renderWorldStretch(LevelRenderContext context, Vec3 blockPos,
                                   float quadWidth, float quadHeight,
                                   RenderUtils.SideDirection side, RenderUtils.TopMode topMode) {
        // Non-positive sizes fall back to 1.
        float w = quadWidth > 0.0f ? quadWidth : 1.0f;
        float h = quadHeight > 0.0f ? quadHeight : 1.0f;
        this.renderWorld(
            context,
            blockPos,
            side,
            topMode,
            (pose, buffer) -> {
                // The quad is centred on the unit face; w = 2 gives x from -0.5 to 1.5.
                float x0 = (1.0f - w) * 0.5f;
                float y0 = (1.0f - h) * 0.5f;
                writeTexturedQuad(pose, buffer, x0, y0, x0 + w, y0 + h);
            });
    }

    /**
     * Shrinks one side of the requested box to match the video's aspect ratio. For 1920x1080 in a
     * 1x1 box the aspect is about 1.778, so the height becomes 0.5625, centred from y = 0.21875.
     */
    private void renderAspectFittedQuad(
        LevelRenderContext context,
        Vec3 blockPos,
        float quadWidth,
        float quadHeight,
        RenderUtils.SideDirection side,
        RenderUtils.TopMode topMode
    ) {
        float localWidth = quadWidth > 0.0f ? quadWidth : 1.0f;
        float localHeight = quadHeight > 0.0f ? quadHeight : 1.0f;
        int videoWidth = this.width;
        int videoHeight = this.height;
        // Before the decoder reports a size, the box is used as given.
        if (videoWidth > 0 && videoHeight > 0) {
            float videoAspect = (float) videoWidth / videoHeight;
            float targetAspect = localWidth / localHeight;
            if (videoAspect >= targetAspect) {
                localHeight = localWidth / videoAspect;
            } else {
                localWidth = localHeight * videoAspect;
            }
        }

        final float finalWidth = localWidth;
        final float finalHeight = localHeight;
        this.renderWorld(
            context,
            blockPos,
            side,
            topMode,
            (pose, buffer) -> {
                float localX0 = (1.0f - finalWidth) * 0.5f;
                float localY0 = (1.0f - finalHeight) * 0.5f;
                writeTexturedQuad(pose, buffer, localX0, localY0, localX0 + finalWidth, localY0 + finalHeight);
            }
        );
    }

    /**
     * Maps the full texture onto the rectangle, with u running 0 to 1 from x0 to x1 and v running
     * 0 to 1 from y0 to y1. Every vertex gets a white colour and the same light value.
     */
    private static void writeTexturedQuad(PoseStack.Pose pose, VertexConsumer buffer,
                                          float x0, float y0, float x1, float y1) {
        float z = 0.9980469f;
        buffer.addVertex(pose, x0, y1, z).setColor(0xFFFFFFFF).setUv(0.0f, 1.0f).setLight(0x00F000F0);
        buffer.addVertex(pose, x1, y1, z).setColor(0xFFFFFFFF).setUv(1.0f, 1.0f).setLight(0x00F000F0);
        buffer.addVertex(pose, x1, y0, z).setColor(0xFFFFFFFF).setUv(1.0f, 0.0f).setLight(0x00F000F0);
        buffer.addVertex(pose, x0, y0, z).setColor(0xFFFFFFFF).setUv(0.0f, 0.0f).setLight(0x00F000F0);
    }

    /**
     * Moves the origin to the block centre relative to the camera, rotates by the side angle about
     * Y and then the top-mode angle about X, and returns to the block corner. The final translate
     * and 180° Z rotation map a local point (x, y) to (1 - x, 1 - y). The caller must pop the
     * pose.
     */
    private static PoseStack pushBlockSideTransform(
        LevelRenderContext context,
        Vec3 blockPos,
        RenderUtils.SideDirection side,
        RenderUtils.TopMode topMode
    ) {
        PoseStack poseStack = context.poseStack();
        Vec3 cameraPos = context.levelState().cameraRenderState.pos;

        poseStack.pushPose();
        poseStack.translate(
            -cameraPos.x + blockPos.x + 0.5,
            -cameraPos.y + blockPos.y + 0.5,
            -cameraPos.z + blockPos.z + 0.5
        );
        poseStack.rotateDegrees(Axis.YP, side.getAngle());
        poseStack.rotateDegrees(Axis.XP, topMode.getAngle());
        poseStack.translate(-0.5, -0.5, -0.5);
        poseStack.translate(1.0f, 1.0f, 0.0f);
        poseStack.rotateDegrees(Axis.ZP, 180.0f);
        return poseStack;
    }

    /**
     * Returns the video texture only once a frame is on it, and the black texture otherwise; it
     * returns null only if the black texture cannot be created.
     */
    private Identifier prepareRenderTexture() {
        if (this.failed || this.closed.get() || !this.ready) {
            return blackTextureId();
        }

        this.ensureTexture();
        if (this.texture == null || !this.uploadIfNeeded()) {
            return blackTextureId();
        }
        return this.textureId;
    }

    /**
     * Created on first need and shared by every instance.
     */
    private static Identifier blackTextureId;

    private static Identifier blackTextureId() {
        if (blackTextureId != null) return blackTextureId;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;
        NativeImage image = new NativeImage(1, 1, false);
        image.setPixel(0, 0, BLACK);
        Identifier id = Identifier.fromNamespaceAndPath("skydiao", "video/black");
        mc.getTextureManager().register(id, new DynamicTexture(() -> "skydiao-video-black", image));
        blackTextureId = id;
        return id;
    }

    /**
     * Holding the lock keeps the decode thread from swapping or reallocating during upload.
     * Returns whether the texture holds any frame, not just a new one.
     */
    private boolean uploadIfNeeded() {
        synchronized (this.frameLock) {
            VideoTexture current = this.texture;
            if (this.frameReady && this.front != null && current != null) {
                current.upload(this.front);
                this.frameReady = false;
                this.uploaded = true;
            }
            return this.uploaded;
        }
    }

    public boolean isFailed() {
        return this.failed;
    }

    public boolean isClosed() {
        return this.closed.get();
    }

    public boolean isReady() {
        return this.ready && !this.failed;
    }

    public int videoWidth() {
        return this.width;
    }

    public int videoHeight() {
        return this.height;
    }

    public long durationMicros() {
        return this.durationMicros;
    }

    /**
     * Clamped to [0, 1], so 1.5 becomes 1.0.
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
        this.updateAudioVolume();
    }

    public float getVolume() {
        return this.volume;
    }

    /**
     * Keeps decoding for up to one second without drawing, so callers must repeat it.
     */
    public void keepPlaybackAlive() {
        this.lastPlaybackKeepAliveNanos = System.nanoTime();
        this.updateAudioVolume();
    }

    public boolean isAudioAvailable() {
        return this.audio != null && !this.audio.isFailed();
    }

    /**
     * 设置按距离衰减时的中心点和最大距离。
     * center=null 或 maxDistance<=0 表示关闭按距离调整。
     */
    public void setDistanceModeCenter(Vec3 center, int maxDistance) {
        if (center == null || maxDistance <= 0) {
            this.distanceCenter = null;
            this.distanceMaxDistance = 0;
        } else {
            this.distanceCenter = center;
            this.distanceMaxDistance = maxDistance;
        }
        this.updateAudioVolume();
    }

    /**
     * Effective volume is the user volume times the distance factor, clamped to [0, 1]. It is
     * pushed only when it changes, and it is recomputed on every render so distance fading follows
     * the player.
     */
    private void updateAudioVolume() {
        if (this.audio == null) {
            return;
        }
        float effective = this.volume * (float) distanceVolumeFactor();
        effective = Math.max(0.0f, Math.min(1.0f, effective));
        float last = this.lastAppliedVolume;
        if (Float.isNaN(last) || Math.abs(effective - last) > 0.00000001f) {
            this.lastAppliedVolume = effective;
            this.audio.setVolume(effective);
        }
    }

    /**
     * Active if either stamp is nonzero and at most one second old.
     */
    private boolean isPlaybackActive() {
        long now = System.nanoTime();
        long renderedAt = this.lastRenderNanos;
        if (renderedAt != 0L && now - renderedAt <= PLAYBACK_ACTIVE_TIMEOUT_NANOS) {
            return true;
        }

        long keepAliveAt = this.lastPlaybackKeepAliveNanos;
        return keepAliveAt != 0L && now - keepAliveAt <= PLAYBACK_ACTIVE_TIMEOUT_NANOS;
    }

    /**
     * Last swapped timestamp plus wall time since the swap. With a duration of 10,000,000 us,
     * 9,800,000 us plus 500 ms gives 10,300,000, which wraps to 300,000 when looping or clamps to
     * 10,000,000 when not.
     */
    private long estimatedMediaTimeMicros() {
        long captured = this.currentTimestampMicros;
        long capturedAt = this.lastFrameSwapNanos;
        if (capturedAt == 0L) {
            return Math.max(0L, captured);
        }

        long elapsedMicros = Math.max(0L, (System.nanoTime() - capturedAt) / 1_000L);
        long estimated = captured + elapsedMicros;
        long duration = this.durationMicros;
        if (duration > 0L) {
            if (this.loop) {
                estimated %= duration;
            } else if (estimated > duration) {
                estimated = duration;
            }
        }
        return Math.max(0L, estimated);
    }

    /**
     * Full volume within maxDistance/6, silence at or beyond maxDistance, and linear in between.
     * With maxDistance 60 the ramp starts at 10, so a distance of 35 gives 25/50 = 0.5. With no
     * player the factor is 0.
     */
    private double distanceVolumeFactor() {
        Vec3 center = this.distanceCenter;
        int maxDistance = this.distanceMaxDistance;
        if (center == null || maxDistance <= 0) {
            return 1.0;
        }
        if (ToolList.mc.player == null) {
            return 0.0;
        }
        double distance = ToolList.mc.player.position().distanceTo(center);
        double start = maxDistance / 6.0;
        if (distance <= start) {
            return 1.0;
        }
        if (distance >= maxDistance) {
            return 0.0;
        }
        return (maxDistance - distance) / (maxDistance - start);
    }

    private void markRendered() {
        this.lastRenderNanos = System.nanoTime();
        this.updateAudioVolume();
    }

    /**
     * Only the first call acts. The interrupt wakes the parked decode thread, and buffers are
     * freed only if it exits within 2 s, since it may still be writing into them. Texture release
     * and freeing are queued onto the client thread, which owns the texture.
     */
    @Override
    public void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        if (this.audio != null) {
            this.audio.close();
        }
        Thread thread = this.decodeThread;
        boolean canFreeBuffers = true;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            canFreeBuffers = !thread.isAlive();
        }
        final boolean allowBufferFree = canFreeBuffers;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        mc.execute(() -> {
            if (this.texture != null) {
                mc.getTextureManager().release(this.textureId);
                this.texture = null;
            }
            if (allowBufferFree) {
                synchronized (this.frameLock) {
                    if (this.front != null) {
                        MemoryUtil.memFree(this.front);
                        this.front = null;
                    }
                    if (this.back != null) {
                        MemoryUtil.memFree(this.back);
                        this.back = null;
                    }
                    this.frameReady = false;
                }
            }
        });
    }

    /**
     * Fixed-size RGBA8 GPU texture with linear clamp-to-edge sampling; its width and height let
     * ensureTexture detect a size change.
     */
    private static final class VideoTexture extends AbstractTexture {
        private final int width;
        private final int height;

        private VideoTexture(String label, int width, int height) {
            this.width = width;
            this.height = height;
            GpuDevice device = RenderSystem.getDevice();
            this.texture = device.createTexture(
                label,
                5,
                GpuFormat.RGBA8_UNORM,
                width,
                height,
                1,
                1
            );
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            this.textureView = device.createTextureView(this.texture);
        }

        /**
         * clear resets position and limit so the whole buffer is read, which must hold
         * width*height*4 bytes for the full-region write.
         */
        private void upload(ByteBuffer pixels) {
            pixels.clear();
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.texture, pixels, 0, 0, 0, 0, this.width, this.height);
        }
    }
}
