// Stand-in for the host (game): not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final VoxelShape shape;
    private final VoxelShape collisionShape;
    /**
     * Just one state here, unlike the game's per-property state definition.
     */
    private final BlockState defaultState = new BlockState(this);

    public Block(VoxelShape shape, VoxelShape collisionShape) {
        this.shape = shape;
        this.collisionShape = collisionShape;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public VoxelShape getShape() {
        return shape;
    }

    public VoxelShape getCollisionShape() {
        return collisionShape;
    }
}
