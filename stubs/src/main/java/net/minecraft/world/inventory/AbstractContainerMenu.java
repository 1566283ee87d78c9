// Stand-in for the host (game): not the real game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;

/** Slots of an open container; clicks are not simulated but recorded as the server would get them. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<Click> clicks = new ArrayList<>();

    public record Click(int slotId, int button, ClickType type) {
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main slots at (left, top), then the hotbar 58 px lower. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    public void clicked(int slotId, int button, ClickType type) {
        clicks.add(new Click(slotId, button, type));
    }

    public List<Click> clicks() {
        return clicks;
    }
}
