// Stand-in for the host (game): not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape EMPTY = new VoxelShape();
    private static final VoxelShape CUBE = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    // A floor button: 6x2x4 pixels in the middle of the block.
    private static final VoxelShape BUTTON = new VoxelShape(new AABB(5 / 16.0, 0, 6 / 16.0, 11 / 16.0, 2 / 16.0, 10 / 16.0));

    public static final Block AIR = new Block(EMPTY, EMPTY);
    public static final Block STONE = cube();
    public static final Block GRASS_BLOCK = cube();
    public static final Block GLOWSTONE = cube();
    public static final Block BARRIER = cube();
    public static final Block OAK_PLANKS = cube();
    public static final Block BIRCH_PLANKS = cube();
    public static final Block JUNGLE_PLANKS = cube();
    public static final Block STONE_BUTTON = new Block(BUTTON, BUTTON);

    private Blocks() {
    }

    private static Block cube() {
        return new Block(CUBE, CUBE);
    }
}
