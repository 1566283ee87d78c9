/*
 * Checks the boxes-room puzzle. RoomMatcher must recognise the room from its marker blocks under
 * each of four rotations, and the listener solves the board off-thread, drawing the route as line
 * vertices at y 64 and a filled marker at y 65. room builds a fresh world from the marker blocks
 * listed for boxes-room in the mod's rooms.json, places them through at, and then adds planks as
 * boxes at y 65. drawn turns camera-relative vertices back into block positions, and nextPath
 * polls frames until the solver's result changes.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.dungeon.RoomMatcher;
import pers.XiaoShadiao.skydiao.utils.renderutils.CustomRenderPipeline;

class DungeonPuzzleListenerTest {
    // The room's cell: x -64..-33, z 96..127
    private static final int OX = -64;
    private static final int OZ = 96;

    /** Room-relative (x, y, z) in the cell under rotation r: r quarter turns clockwise seen from above. */
    private static BlockPos at(int r, int x, int y, int z) {
        // Each row maps (x, z) for one rotation. For example, r = 1 sends (18, 6) to (31 - 6, 18)
        // = (25, 18), which is world x -39, z 114.
        int[][] xz = {{x, z}, {31 - z, x}, {31 - x, 31 - z}, {z, 31 - x}};
        return new BlockPos(OX + xz[r][0], y, OZ + xz[r][1]);
    }

    /** A fresh dungeon world with boxes-room built from the mod's rooms.json, planks at the (x, z) boxes. */
    private static Minecraft room(int r, int... boxes) {
        Minecraft mc = TestHost.joinSkyblock("dungeon");
        // Each entry of the boxes-room object maps an "x,y,z" key to a block id, and that block is
        // placed at the rotated position.
        var markers = JsonParser.parseReader(new InputStreamReader(RoomMatcher.class.getResourceAsStream("/assets/skydiao/dungeon/rooms.json")))
                .getAsJsonObject().getAsJsonObject("boxes-room").asMap();
        markers.forEach((pos, id) -> {
            String[] p = pos.split(",");
            mc.level.setBlock(at(r, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])),
                    BuiltInRegistries.BLOCK.getValue(Identifier.parse(id.getAsString())).defaultBlockState());
        });
        // Boxes come as (x, z) pairs in the varargs, all placed at y 65.
        for (int i = 0; i < boxes.length; i += 2) {
            mc.level.setBlock(at(r, boxes[i], 65, boxes[i + 1]), Blocks.BIRCH_PLANKS.defaultBlockState());
        }
        // The centre of the cell, so the player stands inside the room and the listener treats it
        // as current.
        mc.player.setPos(OX + 16, 70, OZ + 16);
        return mc;
    }

    /** World positions of the vertices drawn in the last frame with the pipeline (the camera is at the player's eyes). */
    private static List<BlockPos> drawn(Minecraft mc, RenderPipeline pipeline) {
        Vec3 camera = mc.player.getEyePosition(1F);
        // Vertices are relative to the camera, so the eye position is added back before
        // BlockPos.containing floors each axis.
        return RenderSystem.worldDraws().stream().filter(draw -> draw.pipeline() == pipeline).flatMap(draw -> draw.vertices().stream())
                .map(v -> BlockPos.containing(v.x() + camera.x, v.y() + camera.y, v.z() + camera.z)).toList();
    }

    /** The cells the drawn path runs through, in order: line vertices one block below the board. */
    private static List<BlockPos> path(Minecraft mc) {
        // Consecutive segments share end points, so distinct reduces them to one entry per cell
        // while keeping the order of the route.
        return drawn(mc, CustomRenderPipeline.THROUGH_WALLS_LINE).stream().filter(pos -> pos.getY() == 64).distinct().toList();
    }

    /** Ticks until the drawn path differs from before (the solve runs off-thread). */
    private static List<BlockPos> nextPath(Minecraft mc, List<BlockPos> before) throws InterruptedException {
        List<BlockPos> path = before;
        // At most 500 tries 10 ms apart, about five seconds; after that the unchanged path is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 500 && path.equals(before); i++) {
            Thread.sleep(10);
            mc.tick();
            mc.renderFrame();
            path = path(mc);
        }
        return path;
    }

    private static List<BlockPos> cells(int r, int... xz) {
        return IntStream.range(0, xz.length / 2).mapToObj(i -> at(r, xz[2 * i], 64, xz[2 * i + 1])).toList();
    }

    @Test
    void roomIsMatchedUnderEachRotationInThePlayersCell() {
        for (int r = 0; r < 4; r++) {
            Minecraft mc = room(r);
            // OX + 0.2, OZ + 31.9 lies near a corner of the cell yet still finds the room. OX -
            // 0.1 falls in the neighbouring cell and finds nothing.
            RoomMatcher.Match match = RoomMatcher.match(mc.level, OX + 0.2, OZ + 31.9);
            assertEquals("boxes-room", match.roomName());
            // relativeToActual must apply the same rotation that at uses.
            assertEquals(at(r, 1, 70, 2), match.relativeToActual(new BlockPos(1, 70, 2)));
            assertNull(RoomMatcher.match(mc.level, OX - 0.1, OZ + 16));
            // Removing a single marker block is enough to make the match fail.
            mc.level.setBlock(at(r, 15, 64, 6), Blocks.AIR.defaultBlockState());
            assertNull(RoomMatcher.match(mc.level, OX + 16, OZ + 16));
        }
    }

    @Test
    void boulderPathAndButtonAreDrawnSolvedAgainAndClearedOnWorldChange() throws InterruptedException {
        // Rows x = 15, 12, 9 are shut by box pairs at z = 12 and 15: the best way is straight along x = 18.
        int[] board = {15, 12, 15, 15, 12, 12, 12, 15, 9, 12, 9, 15};
        Minecraft mc = room(1, board);
        List<BlockPos> path = nextPath(mc, List.of());
        // Seven cells along x 18, from z 6 to z 24 in steps of 3.
        assertEquals(cells(1, 18, 6, 18, 9, 18, 12, 18, 15, 18, 18, 18, 21, 18, 24), path);
        // The only filled draw is one block, the start cell at y 65.
        assertEquals(List.of(at(1, 18, 65, 6)), drawn(mc, CustomRenderPipeline.THROUGH_WALLS_FILL).stream().distinct().toList());

        // A box at (18, 15) costs pushes: straight along x = 21 is now best.
        mc.level.setBlock(at(1, 18, 65, 15), Blocks.JUNGLE_PLANKS.defaultBlockState());
        List<BlockPos> second = cells(1, 21, 6, 21, 9, 21, 12, 21, 15, 21, 18, 21, 21, 21, 24);
        assertEquals(second, nextPath(mc, path));

        // The same room in a new world: nothing is drawn until its own solve lands.
        mc = room(1, board);
        mc.level.setBlock(at(1, 18, 65, 15), Blocks.JUNGLE_PLANKS.defaultBlockState());
        mc.tick();
        mc.renderFrame();
        // Straight after the new world nothing is drawn, so the earlier result is not carried
        // over.
        assertTrue(RenderSystem.worldDraws().isEmpty());
        assertEquals(second, nextPath(mc, List.of()));

        // Two full rows of boxes: no way across, so the drawing goes.
        for (int x = 6; x <= 24; x += 3) {
            mc.level.setBlock(at(1, x, 65, 12), Blocks.BIRCH_PLANKS.defaultBlockState());
            mc.level.setBlock(at(1, x, 65, 15), Blocks.BIRCH_PLANKS.defaultBlockState());
        }
        assertEquals(List.of(), nextPath(mc, second));
        assertTrue(RenderSystem.worldDraws().isEmpty());
    }

    @Test
    void nothingIsDrawnOutsideTheRoomOrOutsideADungeon() throws InterruptedException {
        Minecraft mc = room(0);
        // Seven path cells, as in the straight routes above.
        assertEquals(7, nextPath(mc, List.of()).size());
        // OX + 40 is outside the 32-block cell, so the frame draws nothing.
        mc.player.setPos(OX + 40, 70, OZ + 16);
        mc.tick();
        mc.renderFrame();
        assertTrue(RenderSystem.worldDraws().isEmpty());

        mc.player.setPos(OX + 16, 70, OZ + 16);
        mc.tick();
        mc.renderFrame();
        assertEquals(7, path(mc).size());
        // A location reply with mode dynamic takes the player out of the dungeon, and drawing
        // stops on the next frame.
        mc.receiveChat(Component.literal("{\"server\":\"mini1A\",\"gametype\":\"SKYBLOCK\",\"mode\":\"dynamic\"}"), false);
        mc.tick();
        mc.renderFrame();
        assertTrue(RenderSystem.worldDraws().isEmpty());
    }
}
