/*
 * Checks the island video cosmetic. The test writes a generated mp4, and a v.json giving its URL
 * and MD5, into the test data server's cosmetics folder. It then expects the client to download
 * the video into its config videos folder, check it, and draw it as a textured quad between two
 * glowstone markers. The quad must disappear once a marker is removed, and the test is skipped
 * when the native decoder is unavailable.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.RenderSystem.WorldDraw;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.TestMedia;
import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.video.NativeVideoDecoder;

class XiaoShadiaoIslandCosmeticTest {

    /** One tick and frame: the quad drawn with a video texture, or null. */
    private static WorldDraw videoQuad(Minecraft mc) throws InterruptedException {
        // One tick and one frame, followed by a 50 ms sleep, give the download and the decoding
        // time to progress between polls.
        mc.tick();
        mc.renderFrame();
        Thread.sleep(50);
        // String.valueOf also copes with draws whose texture is null.
        return RenderSystem.worldDraws().stream().filter(draw -> String.valueOf(draw.texture()).startsWith("skydiao:video/")).findFirst().orElse(null);
    }

    @Test
    void dynamicModeDownloadsTheVideoAndShowsItBetweenTheMarkers() throws Exception {
        Minecraft mc = TestHost.mc();
        assumeTrue(NativeVideoDecoder.isAvailable());
        Path served = Path.of(TestHost.class.getResource("/dataserver/").toURI()).resolve("cosmetics");
        byte[] video = Files.readAllBytes(TestMedia.mp4(served.resolve("island.mp4")));
        // The MD5 is taken over the exact bytes written and formatted as lower-case hex, so the
        // client can compare the downloaded file against it.
        Files.writeString(served.resolve("v.json"), "{\"video\":\"" + TestHost.DATA.baseUrl() + "cosmetics/island.mp4\",\"md5\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(video)) + "\"}");
        Path file = ConfigManager.getCustomConfigFileName("videos/video.mp4").toPath();
        // Deleting any saved copy makes the client download the video rather than reuse an earlier
        // file.
        Files.deleteIfExists(file);
        try {
            TestHost.joinSkyblock("dynamic");
            BlockPos marker = new BlockPos(-18, 118, -6);
            mc.level.setBlock(marker, Blocks.GLOWSTONE.defaultBlockState());
            mc.level.setBlock(new BlockPos(-18, 118, -23), Blocks.GLOWSTONE.defaultBlockState());
            WorldDraw quad = videoQuad(mc);
            // black until downloaded, checked and a frame uploaded
            for (int i = 0; i < 300 && (quad == null || quad.texture().getPath().endsWith("black")); i++) {
                // Up to 300 polls of at least 50 ms each allow 15 s or more before the asserts
                // below fail.
                quad = videoQuad(mc);
            }
            assertNotEquals("video/black", quad.texture().getPath());
            // The saved file must be identical, byte for byte, to the served video.
            assertArrayEquals(video, Files.readAllBytes(file));
            // the 16 x 9 screen on the x = -17 plane, z from -6 to -22, y from 118 down to 109
            Vec3 eye = mc.player.getEyePosition(1);
            // Vertices are relative to the camera, so adding the eye position and rounding gives
            // world block coordinates, listed in draw order.
            assertEquals(List.of("-17 109 -6", "-17 109 -22", "-17 118 -22", "-17 118 -6"), quad.vertices().stream()
                    .map(v -> Math.round(v.x() + eye.x) + " " + Math.round(v.y() + eye.y) + " " + Math.round(v.z() + eye.z)).toList());
            mc.level.setBlock(marker, Blocks.AIR.defaultBlockState());
            // Removing one marker is enough to stop the quad being drawn.
            assertNull(videoQuad(mc));
        } finally {
            // v.json is removed even when the test fails, while island.mp4 is left in place.
            Files.delete(served.resolve("v.json"));
        }
    }
}
