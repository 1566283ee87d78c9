/*
 * Plays a downloaded MP4 as a flat screen fixed at one spot in the world. A background task
 * fetches a small JSON holding the video's URL and MD5, and the file is downloaded into the config
 * folder when it is missing or fails the MD5 check. disabled() is the gatekeeper for both the tick
 * hook and the render hook: it checks the mode, the marker blocks and the download state, starts
 * the download or builds the Mp4Video as side effects, and returns false only when currentVideo
 * can be used. The volatile fields are written by worker tasks and read on the client thread.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.MultiThreadDownloader;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.renderutils.Mp4Video;

public class XiaoShadiaoIslandCosmetic extends AbstractListener {
    private final File videoFolder = ConfigManager.getCustomConfigFileName("videos");
    /**
     * Final location of the video: the download is moved here and genVideo opens it from here.
     */
    private final File videoFile = new File(videoFolder, "video.mp4");
    private Mp4Video currentVideo = null;
    private volatile String videoURL = null;
    private volatile String videoMD5 = null;
    private volatile boolean fileExist = false;

    @Override
    public String getListenerName() {
        return "XiaoShadiaoIslandCosmetic";
    }

    @Override
    public void registerListeners() {
        LevelRenderEvents.COLLECT_SUBMITS.register(this::onCollectSubmits);
        ClientTickEvents.START_CLIENT_TICK.register(this::onClientTick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register(this::onLevelChange);
        getVideoURL();
    }

    private void getVideoURL() {
        ToolList.addThreadedTask(() -> {
            // Once both values are set, later calls (one per level change) return early, so a
            // fetch that fails leaves them null and is retried on the next level change.
            if (videoURL != null && videoMD5 != null) return  null;
            // The JSON address comes from the skydiao.url.cosmetic system property, with a
            // built-in default.
            try (InputStream is = ToolList.getInstance().makeReqToURL(System.getProperty("skydiao.url.cosmetic", "https://assets.example/cosmetics/v.json"))) {
                JsonObject jo = JsonParser.parseReader(new InputStreamReader(is)).getAsJsonObject();
                videoURL = jo.get("video").getAsString();
                videoMD5 = jo.get("md5").getAsString();
            } catch (Exception e) {
                logger.catching(e);
            }
            return null;
        });
    }

    private void onLevelChange(Minecraft minecraft, ClientLevel clientLevel) {
        if (currentVideo != null) {
            currentVideo.close();
        }
        // Clearing failed lets a download that failed earlier be tried again in the new level.
        failed = false;
        getVideoURL();
        // checkFileExist reads videoURL, so if it runs before the fetch above has set it,
        // fileExist comes out false.
        checkFileExist();
    }

    private void onClientTick(Minecraft minecraft) {
        if (disabled()) {
            return;
        }
        // disabled() returning false means currentVideo is non-null, because disabled() calls
        // genVideo when the video is null or closed.
        currentVideo.keepPlaybackAlive();
    }

    private ToolList.ThreadedTask<Boolean> checkFileExist() {
        return ToolList.addThreadedTask(() ->
            fileExist = videoFile != null && videoURL != null && ToolList.getInstance().verifyFileWithMD5(videoFile, videoMD5));
    }

    private void onCollectSubmits(LevelRenderContext context) {
        if (disabled()) {
            return;
        }
        PoseStack poseStack = context.poseStack();
        Vec3 pos = new Vec3(-17, 117, -7);

        poseStack.pushPose();
        // Level rendering uses coordinates relative to the camera, so the camera position is
        // subtracted, and the 0.5 offsets centre the transform on the anchor block.
        poseStack.translate(-context.levelState().cameraRenderState.pos.x + pos.x() + 0.5, -context.levelState().cameraRenderState.pos.y + pos.y() + 0.5, -context.levelState().cameraRenderState.pos.z + pos.z() + 0.5);
        poseStack.rotateDegrees(Axis.YP, -90f);
        poseStack.rotateDegrees(Axis.XP, 0f);
        poseStack.translate(-0.5, -0.5, -0.5);
        poseStack.translate(1f, 1f, 0f);
        // Rotating 180° about Z flips local x and y, so the 16×9 quad extends toward negative x
        // and y from the point shifted by (1, 1).
        poseStack.rotateDegrees(Axis.ZP, 180);

        currentVideo.submitWorld(context, poseStack, (pose, vertexConsumer) -> {
            // 0.998046875 is 1 − 1/512, which puts the quad just short of the z = 1 face of the
            // unit block.
            float z = 0.998046875f;
            // A 16 by 9 quad with UVs covering the whole frame; 15728880 is Minecraft's packed
            // full-brightness light value.
            vertexConsumer.addVertex(pose, 0f, 9f, z).setColor(Color.WHITE.getRGB()).setUv(0f, 1f).setLight(15728880);
            vertexConsumer.addVertex(pose, 16f, 9f, z).setColor(Color.WHITE.getRGB()).setUv(1f, 1f).setLight(15728880);
            vertexConsumer.addVertex(pose, 16f, 0f, z).setColor(Color.WHITE.getRGB()).setUv(1f, 0f).setLight(15728880);
            vertexConsumer.addVertex(pose, 0f, 0f, z).setColor(Color.WHITE.getRGB()).setUv(0f, 0f).setLight(15728880);
        });
        poseStack.popPose();
    }

    private ToolList.ThreadedTask<?> downloadThread = null;
    private volatile boolean failed = false;

    private boolean disabled() {
        if (!"dynamic".equals(StatusManager.get().getMode())) return true;
        if (videoURL == null || videoMD5 == null) return true;
        if (mc.level == null) return true;
        if (failed) return true;
        // Both glowstone blocks must be present, or nothing is drawn.
        if (!mc.level.getBlockState(new BlockPos(-18, 118, -6)).is(Blocks.GLOWSTONE)
        || !mc.level.getBlockState(new BlockPos(-18, 118, -23)).is(Blocks.GLOWSTONE)) return true;
        // A download starts only when none is running, no video is ready and the file has not been
        // verified; the frame that starts it draws nothing.
        if ((
            ((downloadThread == null || downloadThread.future.isDone())
            && (currentVideo == null || !currentVideo.isReady())
        ) && !fileExist)) {
            downloadThread = ToolList.addThreadedTask(() -> {
                // fileExist is checked again on the worker because a verification task may have
                // set it since the check above was made.
                if (fileExist) {
                    return;
                }
                File tempFile = null;
                try {
                    tempFile = File.createTempFile("tmpVideo", ".mp4");
                    MultiThreadDownloader.download(videoURL, tempFile, videoMD5).addToTitle().waitOrThrowThrowableIfFailed();
                    videoFolder.mkdirs();
                    // Files.move without REPLACE_EXISTING throws if the target exists, so any old
                    // file is deleted first.
                    videoFile.delete();
                    Files.move(tempFile.toPath(), videoFile.toPath());
                    // Waits for re-verification so that fileExist is true before the old video is
                    // closed; closing it makes the next disabled() call rebuild from the new file.
                    checkFileExist().future.get();
                    mc.execute(() -> {
                        if (currentVideo != null) {
                            currentVideo.close();
                        }
                    });
                } catch (Throwable e) {
                    logger.catching(e);
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    // Stops all rendering and download attempts until the next level change clears
                    // the flag.
                    failed = true;
                }
            }, null);
            return true;
        }
        // Nothing is drawn while a download is still running.
        if (downloadThread != null && !downloadThread.future.isDone()) {
            return true;
        }

        if (currentVideo == null || currentVideo.isClosed()) {
            genVideo();
        }
        return false;
    }

    private void genVideo() {
        if (currentVideo != null) {
            currentVideo.close();
        }
        currentVideo = new Mp4Video(videoFile.toPath());
        currentVideo.setDistanceModeCenter(new Vec3(-18, 113, -14), 25);
    }
}
