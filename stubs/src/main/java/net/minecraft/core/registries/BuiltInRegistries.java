// Stand-in for the host (game): not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));
    // Reading a field of Items loads that class, which registers every item above.
    private static final Item BOOTSTRAP = Items.AIR;

    private BuiltInRegistries() {
    }
}
