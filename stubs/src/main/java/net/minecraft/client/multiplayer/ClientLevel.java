// Stand-in for the host (game): not the real game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks and entities the caller puts in; every other position is air. */
public class ClientLevel implements BlockGetter {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Only stores the state, with no neighbour updates or block-entity changes, unlike the game's
     * setBlock.
     */
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos, state);
        return old != state;
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableList(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }
}
