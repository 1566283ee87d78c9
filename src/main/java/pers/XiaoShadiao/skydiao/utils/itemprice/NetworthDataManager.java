/*
 * Estimates a stack's worth from price lookups. The base price comes from the stack's api id, and
 * the custom data adds each enchantment, a recombobulator when rarity_upgrades is set, and hot and
 * fuming potato books. The per-unit sum is multiplied by the count. Every lookup goes through
 * price, so an unpriced part adds 0 instead of failing.
 */
package pers.XiaoShadiao.skydiao.utils.itemprice;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Estimates a stack's value: the base price plus what its custom data adds (enchantments, a
 * recombobulator, hot potato books), times the count.
 */
public final class NetworthDataManager {
    private static final int MAX_HOT_POTATO_BOOKS = 10;

    private NetworthDataManager() {
    }

    /**
     * apiId must be non-null, since startsWith is called on it.
     */
    public static double getEstimatedValue(ItemStack stack, String itemId, String apiId, int count) {
        double unit = price(apiId);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            // A book priced as its one enchantment already has it in the base price.
            if (!apiId.startsWith("ENCHANTMENT_")) {
                CompoundTag enchantments = tag.getCompoundOrEmpty("enchantments");
                for (String name : enchantments.keySet()) {
                    unit += price("ENCHANTMENT_" + name.toUpperCase(Locale.ROOT) + "_" + enchantments.getIntOr(name, 0));
                }
            }
            // Any positive rarity_upgrades count adds a single recombobulator price.
            if (tag.getIntOr("rarity_upgrades", 0) > 0) {
                unit += price("RECOMBOBULATOR_3000");
            }
            // The first 10 books are hot potato books, the rest fuming ones.
            int books = tag.getIntOr("hot_potato_count", 0);
            // Example: 12 books add 10 hot potato book prices and 2 fuming potato book prices; 0
            // or fewer books add nothing.
            unit += Math.min(books, MAX_HOT_POTATO_BOOKS) * price("HOT_POTATO_BOOK");
            unit += Math.max(books - MAX_HOT_POTATO_BOOKS, 0) * price("FUMING_POTATO_BOOK");
        }
        return unit * count;
    }

    private static double price(String apiId) {
        Double price = PriceDataManager.getPrice(apiId, false, true);
        // A missing price becomes 0, so the estimate only ever undercounts unpriced parts.
        return price == null ? 0 : price;
    }
}
