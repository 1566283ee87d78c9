/*
 * Checks the outline drawn on the block the player aims at. It appears only while the player
 * sneaks holding ASPECT_OF_THE_VOID, drawn as a line box with the no-through-walls line pipeline.
 * It is coloured with the can-warp or the cannot-warp setting, each combined with its own alpha.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.renderutils.CustomRenderPipeline;

class EtherwarpPreviewerListenerTest {

    /**
     * Renders one frame and returns the vertices of the first world draw that uses that pipeline,
     * or an empty list when nothing was drawn with it.
     */
    private static List<MeshData.Vertex> preview(Minecraft mc) {
        mc.renderFrame();
        List<RenderSystem.WorldDraw> draws = RenderSystem.worldDraws().stream()
                .filter(d -> d.pipeline() == CustomRenderPipeline.NO_THROUGH_WALLS_LINE).toList();
        return draws.isEmpty() ? List.of() : draws.getFirst().vertices();
    }

    @Test
    void outlinesTheAimedBlockInTheConfiguredColourOnlyWhenSneakingWithTheWand() {
        Minecraft mc = TestHost.joinSkyblock("hub");
        TestHost.config("etherwarpCanWarpPreviewColor", 0x00FF00);
        TestHost.config("etherwarpCanWarpPreviewColorAlpha", 0.5);
        TestHost.config("etherwarpCannotWarpPreviewColor", 0xFF0000);
        TestHost.config("etherwarpCannotWarpPreviewColorAlpha", 3.0);
        mc.level.setBlock(new BlockPos(0, 65, 8), Blocks.STONE.defaultBlockState());
        mc.player.getInventory().setItem(0, TestHost.item(Items.DIAMOND_SWORD, "Aspect of the Void", "ASPECT_OF_THE_VOID"));

        assertEquals(List.of(), preview(mc));
        mc.player.setShiftKeyDown(true);
        List<MeshData.Vertex> box = preview(mc);
        // Twelve box edges with two end points each give 24 vertices.
        assertEquals(24, box.size());
        // camera-relative: the sneaking eye is at (0, 65.27, 0), the block spans x 0..1, y 65..66, z 8..9
        assertTrue(box.stream().allMatch(v -> v.x() >= 0 && v.x() <= 1 && v.z() >= 8 && v.z() <= 9 && v.y() >= -0.28 && v.y() <= 0.74));
        // An alpha of 0.5 becomes 0x7F (0.5 x 255 = 127.5, kept as 127) on top of the green
        // 0x00FF00.
        assertEquals(0x7F00FF00, box.getFirst().argb());

        // Stone two blocks above the target switches the outline to the cannot-warp colour; that
        // colour's alpha setting of 3.0 comes out as 0xFF, full opacity.
        mc.level.setBlock(new BlockPos(0, 67, 8), Blocks.STONE.defaultBlockState());
        assertEquals(0xFFFF0000, preview(mc).getFirst().argb());

        // A different sword id in the same slot removes the outline, even though the player is
        // still sneaking.
        mc.player.getInventory().setItem(0, TestHost.item(Items.DIAMOND_SWORD, "Aspect of the Dragons", "ASPECT_OF_THE_DRAGONS"));
        assertEquals(List.of(), preview(mc));
        // Sneaking is turned off again before the test ends.
        mc.player.setShiftKeyDown(false);
    }
}
