/*
 * Condenses the chat lines of a Corpse loot block into one profit report. It acts only while the
 * config toggle is on and isInMineshaft() holds. onChat works as a small state machine: a header
 * line sets pendingCorpse and starts a new loot list, indented lines become LootEntry values, and
 * the ▬ divider calls finishCorpse. finishCorpse clears the state, prices each item and the corpse
 * key through IProfitTracker, and sends a summary with per-item hover lines. onChat always returns
 * true, so no chat message is blocked.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.mining;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;
import pers.XiaoShadiao.skydiao.utils.profit.IProfitTracker;

/**
 * Summarizes Corpse loot at message time and only emits one condensed report.
 */
public class CorpseProfitListener extends AbstractMiningListener implements IProfitTracker {
    /**
     * Requires exactly two leading spaces. Group 1 goes straight into CorpseType.valueOf, so these
     * alternatives must stay identical to the enum constant names.
     */
    private static final Pattern START_PATTERN = Pattern.compile("^ {2}(LAPIS|UMBER|TUNGSTEN|VANGUARD) CORPSE LOOT! *$");
    /**
     * A divider is 20 or more ▬ characters, and it only ends a block when a corpse is pending.
     */
    private static final Pattern END_PATTERN = Pattern.compile("^\\s*▬{20,}\\s*$");
    /**
     * The lazy name group leaves an optional " x<count>" suffix to group 2. For example, "
     * Umber x1,200" gives the name "Umber" and the count 1200, and a line with no suffix counts as
     * 1.
     */
    private static final Pattern LOOT_PATTERN = Pattern.compile("^ {4}(.+?)(?: x([\\d,]+))?\\s*$");
    /**
     * HOTM experience lines would otherwise match LOOT_PATTERN and be priced as an item, so they
     * are filtered out first.
     */
    private static final Pattern HOTM_XP_PATTERN = Pattern.compile("^ {4}\\+[\\d,]+ HOTM Experience$");
    private static final Pattern RESOURCEFUL_PATTERN = Pattern.compile("LUCKY! Your Resourceful perk saved your key from being consumed!");

    private CorpseType pendingCorpse;
    private List<LootEntry> pendingLoot;
    /**
     * This flag is cleared only in finishCorpse. A Resourceful message that arrives before a
     * header therefore still counts for the next report.
     */
    private boolean pendingKeySaved;

    @Override
    public String getListenerName() {
        return "CorpseProfitListener";
    }

    @Override
    public String getTrackerName() {
        return "Corpse Profit";
    }

    @Override
    public void registerListeners() {
        ClientReceiveMessageEvents.ALLOW_GAME.register(this::onChat);
        // Starts an asynchronous repository refresh when it isn't loaded, since item id resolution
        // and prices go through it when a corpse finishes.
        if (!NeuItemRepository.INSTANCE.isLoaded()) {
            NeuItemRepository.INSTANCE.refreshAsync(false);
        }
    }

    private boolean onChat(Component component, boolean overlay) {
        if (overlay || !ConfigManager.corpseProfitTracker.getValue() || !isInMineshaft()) {
            return true;
        }
        String message = component.getString();
        // This check comes before the pending-corpse check, so the key-saved message is recorded
        // wherever it falls relative to the loot block.
        if (RESOURCEFUL_PATTERN.matcher(message).matches()) {
            pendingKeySaved = true;
            return true;
        }
        if (pendingCorpse != null && END_PATTERN.matcher(message).matches()) {
            finishCorpse();
            return true;
        }

        Matcher startMatcher = START_PATTERN.matcher(message);
        if (startMatcher.matches()) {
            // A header that arrives while a block is pending replaces it, and the earlier loot is
            // dropped without a report.
            pendingCorpse = CorpseType.valueOf(startMatcher.group(1));
            pendingLoot = new ArrayList<>();
            return true;
        }
        // Lines outside a header/divider pair are ignored.
        if (pendingCorpse == null || pendingLoot == null) {
            return true;
        }

        if (HOTM_XP_PATTERN.matcher(message).matches()) {
            return true;
        }
        Matcher lootMatcher = LOOT_PATTERN.matcher(message);
        if (!lootMatcher.matches()) {
            return true;
        }
        String itemName = lootMatcher.group(1).trim();
        // Commas are removed before parsing. A count beyond int range makes Integer.parseInt throw
        // NumberFormatException.
        int amount = lootMatcher.group(2) == null ? 1 : Integer.parseInt(lootMatcher.group(2).replace(",", ""));
        // Entries with a zero count or an empty name are skipped.
        if (!itemName.isEmpty() && amount > 0) {
            pendingLoot.add(new LootEntry(itemName, amount));
        }
        return true;
    }

    private void finishCorpse() {
        // The pending state is copied out and reset before pricing, so the next header starts from
        // empty state.
        List<LootEntry> loot = pendingLoot;
        CorpseType corpse = pendingCorpse;
        boolean keySaved = pendingKeySaved;
        pendingCorpse = null;
        pendingLoot = null;
        pendingKeySaved = false;
        // A block with no parsed loot still produces a short message, and no key cost is charged.
        if (loot.isEmpty()) {
            IProfitTracker.sendMessage("§a[小助手] " + corpse.color + corpse.displayName + " Corpse §c没有解析到掉落物", List.of());
            return;
        }

        double itemsValue = 0;
        boolean priceDataComplete = true;
        List<String> hoverLines = new ArrayList<>();
        for (LootEntry entry : loot) {
            String itemId = IProfitTracker.resolveItemId(entry.name);
            if (itemId == null) {
                // Glacite Powder has no item id and is listed as having no market price, without
                // marking the price data incomplete.
                if (entry.name.equalsIgnoreCase("Glacite Powder")) {
                    hoverLines.add("§7" + entry.name + " §8x" + entry.amount + " §7- §8无市场价");
                } else {
                    priceDataComplete = false;
                    hoverLines.add("§7" + entry.name + " §8x" + entry.amount + " §7- §c未知物品ID");
                }
                continue;
            }
            if (IProfitTracker.PRICELESS_ITEMS.contains(itemId)) {
                hoverLines.add("§7" + entry.name + " §8x" + entry.amount + " §7- §8无市场价");
                continue;
            }
            // A missing price marks the report incomplete, but the other items are still summed,
            // so the total is a lower bound.
            OptionalDouble price = IProfitTracker.getItemPrice(itemId);
            if (price.isEmpty()) {
                priceDataComplete = false;
                hoverLines.add("§7" + entry.name + " §8x" + entry.amount + " §7- §c无价格数据");
                continue;
            }
            double unitPrice = price.getAsDouble();
            double value = unitPrice * entry.amount;
            itemsValue += value;
            hoverLines.add("§7" + entry.name + " §8x" + entry.amount + " §7- §6" + IProfitTracker.formatNumber(value) + " Coins");
            // The rare-drop check gets the unit price, not the stack value.
            CustomFabricEvents.fireRareItemDropIfRare("Corpse", itemId, entry.name, IProfitTracker.createExampleItem(itemId), unitPrice);
        }

        double keyCost = 0;
        // Lapis has no key item, so neither branch runs and keyCost stays 0.
        if (corpse.keyItemId != null && keySaved) {
            hoverLines.add("§a钥匙被 Resourceful 天赋保住 §7- §a0 Coins");
        } else if (corpse.keyItemId != null) {
            OptionalDouble keyPrice = IProfitTracker.getItemPrice(corpse.keyItemId);
            if (keyPrice.isEmpty()) {
                priceDataComplete = false;
                hoverLines.add("§c钥匙 " + corpse.keyItemId + " §7- §c无价格数据");
            } else {
                keyCost = keyPrice.getAsDouble();
                hoverLines.add("§c钥匙 " + corpse.keyItemId + " §8x1 §7- §c-" + IProfitTracker.formatNumber(keyCost) + " Coins");
            }
        }

        // Example: items worth 50,000 with a key at 20,000 give 30,000, shown green with "+". A
        // loss is shown red without the "+".
        double profit = itemsValue - keyCost;
        hoverLines.add("");
        hoverLines.add("§7物品总价值: §6" + IProfitTracker.formatNumber(itemsValue) + " Coins");
        hoverLines.add("§7钥匙成本: §c" + IProfitTracker.formatNumber(keyCost) + " Coins");
        hoverLines.add("§7利润: " + (profit >= 0 ? "§a" : "§c") + IProfitTracker.formatNumber(profit) + " Coins");

        String content = "§a[小助手] " + corpse.color + corpse.displayName + " Corpse §a利润 " + (profit >= 0 ? "§a+" : "§c") + IProfitTracker.formatNumber(profit)
                + " Coins §7(物品 §6" + IProfitTracker.formatNumber(itemsValue) + " §7- 钥匙 §c" + IProfitTracker.formatNumber(keyCost) + "§7)";
        // The suffix warns that at least one item or the key lacked price data or an item id.
        if (!priceDataComplete) {
            content += " §c(价格数据不完整)";
        }
        IProfitTracker.sendMessage(content, hoverLines);
    }

    private record LootEntry(String name, int amount) {
    }

    /**
     * color is concatenated into chat text as its § code. A null keyItemId means opening the
     * corpse consumes no key.
     */
    private enum CorpseType {
        LAPIS("Lapis", ChatFormatting.BLUE, null),
        UMBER("Umber", ChatFormatting.GOLD, "UMBER_KEY"),
        TUNGSTEN("Tungsten", ChatFormatting.GRAY, "TUNGSTEN_KEY"),
        VANGUARD("Vanguard", ChatFormatting.WHITE, "SKELETON_KEY");

        private final String displayName;
        private final ChatFormatting color;
        private final String keyItemId;

        CorpseType(String displayName, ChatFormatting color, String keyItemId) {
            this.displayName = displayName;
            this.color = color;
            this.keyItemId = keyItemId;
        }
    }
}
