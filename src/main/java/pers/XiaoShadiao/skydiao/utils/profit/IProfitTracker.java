/*
 * Shared helpers for profit trackers: they turn a display name into an internal item id, look up
 * its price, format numbers, build a display stack for an id and print a chat line with hover
 * text. Name resolution first tries the enchanted-book pattern, then the NEU repository's
 * display-name lookup, then retries the name as if it were wrapped in "Enchanted Book (...)".
 * Enchantment ids are checked against price data, so an ultimate variant is chosen when only it
 * has a price.
 */
package pers.XiaoShadiao.skydiao.utils.profit;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

public interface IProfitTracker {
    String MESSAGE_PREFIX = "§a[ExampleTool] ";
    /**
     * Captures the enchantment name and a Roman numeral level, e.g. "Enchanted Book (Sharpness V)"
     * gives "Sharpness" and "V".
     */
    Pattern ENCHANTED_BOOK_PATTERN = Pattern.compile("^Enchanted Book \\((.+) ([IVXLCDM]+)\\)$");
    Set<String> PRICELESS_ITEMS = Set.of(
            "GLACITE_POWDER",
            "SKYBLOCK_POWDER_GLACITE",
            "OPAL_CRYSTAL",
            "ONYX_CRYSTAL",
            "AQUAMARINE_CRYSTAL",
            "PERIDOT_CRYSTAL",
            "CITRINE_CRYSTAL",
            "RUBY_CRYSTAL",
            "JASPER_CRYSTAL"
    );

    String getTrackerName();

    static String resolveItemId(String itemName) {
        String enchantedBookId = resolveEnchantedBookId(itemName);
        if (enchantedBookId != null) return enchantedBookId;

        Optional<String> lookup = NeuItemRepository.INSTANCE.findInternalNameByDisplayName(itemName);
        if (lookup.isPresent()) return lookup.get();

        // A bare name such as "Sharpness V" becomes "Enchanted Book (Sharpness V)"; if that still
        // does not match, the result is null.
        return resolveEnchantedBookId("Enchanted Book (" + itemName + ")");
    }

    static OptionalDouble getItemPrice(String itemId) {
        Double price = PriceDataManager.getPrice(itemId, false, false);
        // A null from the price data means the item has no price.
        return price == null ? OptionalDouble.empty() : OptionalDouble.of(price);
    }

    static String formatNumber(double value) {
        // Integer format with US grouping, so 1234567.8 prints as "1,234,568".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    static ItemStack createExampleItem(String itemId) {
        Optional<NeuItemRepository.NeuItem> item = NeuItemRepository.INSTANCE.find(itemId);
        // An enchantment id missing from the repository is retried in its "NAME;LEVEL" form:
        // "ENCHANTMENT_SHARPNESS_5" splits at the last underscore into "SHARPNESS;5".
        if (item.isEmpty() && itemId.startsWith("ENCHANTMENT_")) {
            String enchantId = itemId.substring("ENCHANTMENT_".length());
            int levelIndex = enchantId.lastIndexOf('_');
            if (levelIndex > 0) {
                String internalName = enchantId.substring(0, levelIndex);
                String level = enchantId.substring(levelIndex + 1);
                item = NeuItemRepository.INSTANCE.find(internalName + ";" + level);
            }
        }

        // An unknown id gives ItemStack.EMPTY, never null.
        return item.map(NeuItemRepository.INSTANCE::createDisplayStack).orElse(ItemStack.EMPTY);
    }

    static void sendMessage(String message, List<String> hoverLines) {
        MutableComponent component = Component.literal(message);
        // The hover is attached only when there is at least one line, and the lines are joined
        // with newlines.
        if (hoverLines != null && !hoverLines.isEmpty()) {
            Component hover = Component.literal(String.join("\n", hoverLines));
            component = component.withStyle(Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(hover)));
        }
        ToolList.printChatMessage(component);
    }

    private static String resolveEnchantedBookId(String itemName) {
        Matcher matcher = ENCHANTED_BOOK_PATTERN.matcher(itemName);
        if (!matcher.matches()) return null;

        int level = romanToInt(matcher.group(2));
        // Malformed numerals such as "IIIIIIV" sum to zero or less and are rejected.
        if (level <= 0) return null;

        // For example, "Turbo-Wheat" becomes "TURBO_WHEAT"; apostrophes are dropped.
        String enchantId = matcher.group(1)
                .toUpperCase(Locale.ROOT)
                .replace("'", "")
                .replace("-", "_")
                .replace(" ", "_");
        String directId = "ENCHANTMENT_" + enchantId + "_" + level;
        if (getItemPrice(directId).isPresent()) return directId;

        // Some enchantments are only priced under their ultimate id
        if (!enchantId.startsWith("ULTIMATE_")) {
            String ultimateId = "ENCHANTMENT_ULTIMATE_" + enchantId + "_" + level;
            if (getItemPrice(ultimateId).isPresent()) return ultimateId;
        }

        // Falls back to the direct id even when neither id has a price.
        return directId;
    }

    private static int romanToInt(String roman) {
        int result = 0;
        int previous = 0;
        for (int i = roman.length() - 1; i >= 0; i--) {
            int current = switch (roman.charAt(i)) {
                case 'I' -> 1;
                case 'V' -> 5;
                case 'X' -> 10;
                case 'L' -> 50;
                case 'C' -> 100;
                case 'D' -> 500;
                case 'M' -> 1000;
                // Unknown letters add nothing, though the pattern only admits the seven letters
                // above.
                default -> 0;
            };
            if (current < previous) result -= current;
            else {
                result += current;
                previous = current;
            }
        }
        return result;
    }
}
