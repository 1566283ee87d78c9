/*
 * An REI display that pairs the stack being looked at with its repository entry, always in the
 * skydiao:wiki category, and exposes the entry's wiki link.
 */
package pers.XiaoShadiao.skydiao.compat.rei;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

public record WikiDisplay(ItemStack stack, NeuItemRepository.NeuItem item) implements Display {
    public static final Identifier CATEGORY_ID = Identifier.fromNamespaceAndPath("skydiao", "wiki");

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return CategoryIdentifier.of(CATEGORY_ID);
    }

    @Nullable
    public String url() {
        // Null when the repository entry has no wiki link.
        return item.wikiUrl();
    }
}
