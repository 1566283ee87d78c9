// Stand-in for the host (game): not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player inventory: its 36 slots (no crafting or armour slots). */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        addStandardInventorySlots(inventory, 8, 84);
    }
}
