/*
 * Identifies which known dungeon room occupies the 32x32 cell around a position by testing the
 * room's marker blocks in the client level. The marker table is read once from the bundled
 * rooms.json when the class loads. match tries every room under all four rotations. A Match
 * records the winning cell origin and rotation, and relativeToActual turns any room-relative
 * position into a world position.
 */
package pers.XiaoShadiao.skydiao.utils.dungeon;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Rooms sit in 32x32 cells with origin (floor(x/32)*32, floor(z/32)*32). rooms.json maps a room name
 * to its marker blocks, "x,y,z": block id, with x and z (0..31) relative to the cell origin and y as
 * is. Rotation r turns the room r quarter turns clockwise seen from above: relative (x, z) lies at
 * (x, z), (31-z, x), (31-x, 31-z) or (z, 31-x) in the cell.
 */
public final class RoomMatcher {
    private static final Logger LOGGER = LogManager.getLogger("XSD RoomMatcher");
    /**
     * Loaded once in the static initialiser; if reading fails the map keeps whatever rooms were
     * read before the error and may be empty.
     */
    private static final Map<String, Map<BlockPos, Block>> ROOMS = load();

    private RoomMatcher() {
    }

    /** The room whose markers all stand in the cell holding (x, z) under some rotation, else null. */
    @Nullable
    public static Match match(ClientLevel level, double x, double z) {
        // & -32 rounds down to a multiple of 32, below zero too
        BlockPos origin = new BlockPos((int) Math.floor(x) & -32, 0, (int) Math.floor(z) & -32);
        // The first room and rotation whose markers all match wins. The map has no fixed order, so
        // overlapping marker sets could match differently between runs.
        for (Map.Entry<String, Map<BlockPos, Block>> room : ROOMS.entrySet()) {
            for (int rotation = 0; rotation < 4; rotation++) {
                Match match = new Match(room.getKey(), origin, rotation);
                // allMatch on an empty marker set is true, so a room with no markers would match
                // any cell at rotation 0.
                if (room.getValue().entrySet().stream()
                        .allMatch(marker -> level.getBlockState(match.relativeToActual(marker.getKey())).is(marker.getValue()))) {
                    return match;
                }
            }
        }
        return null;
    }

    private static Map<String, Map<BlockPos, Block>> load() {
        Map<String, Map<BlockPos, Block>> rooms = new HashMap<>();
        // A missing resource makes the reader fail; that is caught below and logged, like any
        // malformed entry.
        try (Reader reader = new InputStreamReader(RoomMatcher.class.getResourceAsStream("/assets/skydiao/dungeon/rooms.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().asMap().forEach((name, markers) -> {
                Map<BlockPos, Block> blocks = new HashMap<>();
                markers.getAsJsonObject().asMap().forEach((pos, id) -> {
                    // Keys must be "x,y,z" integers; a malformed key throws and stops the reading
                    // of the remaining rooms.
                    String[] xyz = pos.split(",");
                    blocks.put(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])),
                            BuiltInRegistries.BLOCK.getValue(Identifier.parse(id.getAsString())));
                });
                rooms.put(name, blocks);
            });
        } catch (Exception e) {
            LOGGER.error("Failed to read the dungeon rooms", e);
        }
        return rooms;
    }

    /** A matched room: its cell origin (y = 0) and rotation. */
    public record Match(String roomName, BlockPos origin, int rotation) {
        /** Room-relative to world coordinates. */
        public BlockPos relativeToActual(BlockPos relative) {
            int x = relative.getX();
            int z = relative.getZ();
            return switch (rotation) {
                // Rotation 1 example: relative (3, y, 10) lands at origin + (21, y, 3). Y is never
                // rotated.
                case 1 -> origin.offset(31 - z, relative.getY(), x);
                case 2 -> origin.offset(31 - x, relative.getY(), 31 - z);
                case 3 -> origin.offset(z, relative.getY(), 31 - x);
                default -> origin.offset(x, relative.getY(), z);
            };
        }
    }
}
