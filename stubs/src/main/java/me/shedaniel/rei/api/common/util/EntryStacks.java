// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;

public final class EntryStacks {
    private EntryStacks() {
    }

    public static EntryStack<ItemStack> of(ItemStack stack) {
        return new ItemEntry(stack);
    }

    private record ItemEntry(ItemStack getValue) implements EntryStack<ItemStack> {
    }
}
