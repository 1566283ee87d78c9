/*
 * Reacts to rare-drop events by printing a chat line and showing a five-second big title with the
 * item name and its coin value. The name comes from the supplied example stack, else from a stack
 * created from the id, else from the plain display name or id. The title is a plain string, so the
 * first colour found in the name component is turned into a legacy formatting code so the name
 * keeps its colour.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.hud.XSDHUD;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.profit.IProfitTracker;

public class RareDropChatListener extends AbstractListener {
    /**
     * Maps the sixteen standard RGB text colours to their legacy formatting codes; any other RGB
     * value has no entry, and findLegacyColor moves on past it.
     */
    private static final Map<Integer, String> LEGACY_COLORS = Map.ofEntries(
            Map.entry(0x000000, "§0"), Map.entry(0x0000AA, "§1"), Map.entry(0x00AA00, "§2"),
            Map.entry(0x00AAAA, "§3"), Map.entry(0xAA0000, "§4"), Map.entry(0xAA00AA, "§5"),
            Map.entry(0xFFAA00, "§6"), Map.entry(0xAAAAAA, "§7"), Map.entry(0x555555, "§8"),
            Map.entry(0x5555FF, "§9"), Map.entry(0x55FF55, "§a"), Map.entry(0x55FFFF, "§b"),
            Map.entry(0xFF5555, "§c"), Map.entry(0xFF55FF, "§d"), Map.entry(0xFFFF55, "§e"),
            Map.entry(0xFFFFFF, "§f")
    );

    @Override
    public String getListenerName() {
        return "RareDropChatListener";
    }

    @Override
    public void registerListeners() {
        CustomFabricEvents.ON_RARE_ITEM_DROP.register(this::onRareItemDrop);
    }

    private void onRareItemDrop(String source, String itemId, String displayName, ItemStack exampleItem, double itemValue) {
        Component itemName = displayName(itemId, displayName, exampleItem);
        String valueText = IProfitTracker.formatNumber(itemValue);
        String suffix = " §7(§6+" + valueText + " Coins§7)";
        Component chat = Component.literal("§a[小助手] ").append(itemName).append(Component.literal(suffix));
        ToolList.printChatMessage(chat);
        // getString drops styling, so the recovered colour code is prepended to the name; the
        // suffix already carries its own codes.
        String title = legacyColor(itemName) + itemName.getString() + suffix;
        XSDHUD.bigTitle.updateTitleMsg(title, 5000L);
    }

    private static Component displayName(String itemId, String displayName, ItemStack exampleItem) {
        if (exampleItem != null && !exampleItem.isEmpty()) {
            return exampleItem.getHoverName();
        }
        ItemStack created = IProfitTracker.createExampleItem(itemId);
        if (!created.isEmpty()) {
            return created.getHoverName();
        }
        return Component.literal(displayName == null ? itemId : displayName);
    }

    private static String legacyColor(Component component) {
        String color = findLegacyColor(component);
        return color == null ? "§f" : color;
    }

    /**
     * Depth-first search in which the component's own colour comes first, then each sibling in
     * order together with its siblings. Returns null when no colour is in the table, which
     * legacyColor turns into "§f".
     */
    private static String findLegacyColor(Component component) {
        TextColor color = component.getStyle().getColor();
        if (color != null) {
            String mapped = LEGACY_COLORS.get(color.getValue());
            if (mapped != null) {
                return mapped;
            }
        }
        for (Component sibling : component.getSiblings()) {
            String mapped = findLegacyColor(sibling);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }
}
