// Stand-in for the host (game): not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Every block here is registered in BuiltInRegistries.BLOCK under minecraft:<name>. */
public final class Blocks {
    private static final VoxelShape EMPTY = new VoxelShape();
    private static final VoxelShape CUBE = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    // A floor button: 6x2x4 pixels in the middle of the block.
    private static final VoxelShape BUTTON = new VoxelShape(new AABB(5 / 16.0, 0, 6 / 16.0, 11 / 16.0, 2 / 16.0, 10 / 16.0));

    public static final Block AIR = register("air", EMPTY);
    public static final Block STONE = register("stone", CUBE);
    public static final Block GLOWSTONE = register("glowstone", CUBE);
    public static final Block BIRCH_PLANKS = register("birch_planks", CUBE);
    public static final Block JUNGLE_PLANKS = register("jungle_planks", CUBE);
    public static final Block STONE_BUTTON = register("stone_button", BUTTON);

    private Blocks() {
    }

    private static Block register(String name, VoxelShape shape) {
        // Collision shape equals the outline shape here; in the game a button such as STONE_BUTTON
        // has no collision shape.
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), new Block(shape, shape));
    }
}
