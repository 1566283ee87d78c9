// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots (0..8 the hotbar); hotbar slot 0 is selected, so it is the main hand. */
public class Inventory implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public ItemStack getSelectedItem() {
        // Always slot 0 here; the game returns the slot the player has selected.
        return items.get(0);
    }
}
