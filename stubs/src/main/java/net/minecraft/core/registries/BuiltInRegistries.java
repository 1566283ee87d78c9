// Stand-in for the host (game): not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("air"));
    // Reading a field of Items (Blocks) loads that class, which registers every item (block) above.
    private static final Item BOOTSTRAP = Items.AIR;
    private static final Block BLOCK_BOOTSTRAP = Blocks.AIR;

    private BuiltInRegistries() {
    }
}
