/*
 * Keeps dungeon consumables stocked by requesting them from the sack with /gfs. While in a dungeon
 * with no screen open and the player not invisible, a counter fires a check every 200 ticks. Each
 * check totals the supported items across the non-equipment inventory. If at least one slot is
 * empty, it sends one request for the first enabled item that is below its threshold, then moves
 * the counter so the next check comes sooner.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.dungeon;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;

public class DungeonAutoGFSListener extends AbstractListener {
    /**
     * requiredCount is the level below which a request is sent, getCount is the amount asked for,
     * and enabled is read on every check so config changes take effect at once.
     */
    public record RequiredItem(String itemId, int requiredCount, int getCount, BooleanSupplier enabled) {}

    private static final List<RequiredItem> items = List.of(
        new RequiredItem("SPIRIT_LEAP", 8, 5, ConfigManager.dungeonautogfsleap::getValue),
        new RequiredItem("SUPERBOOM_TNT", 30, 20, ConfigManager.dungeonautogfstnt::getValue),
        new RequiredItem("DUNGEON_DECOY", 30, 20, ConfigManager.dungeonautogfsdecoy::getValue),
        new RequiredItem("ENDER_PEARL", 8, 5, ConfigManager.dungeonautogfsenderpearl::getValue)
    );
    /**
     * Gives a quick membership test for each inventory stack, keyed by Skyblock item id.
     */
    private final Map<String, RequiredItem> idToItem = Util.make(() -> {
        Map<String, RequiredItem> map = new HashMap<>();
        items.forEach(item -> map.put(item.itemId, item));
        return map;
    });

    @Override
    public String getListenerName() {
        return "DungeonAutoGFSListener";
    }

    @Override
    public void registerListeners() {
        ClientTickEvents.START_CLIENT_TICK.register(this::onStartClientTick);
    }

    /**
     * A check runs when this reaches a multiple of 200.
     */
    private int tick = 0;

    private void onStartClientTick(Minecraft minecraft) {
        if (!ConfigManager.dungeonautogfs.getValue()) return;
        if (mc.level == null || mc.player == null) return;
        if (!StatusManager.get().isInDungeon()) return;

        if (mc.gui.screen() != null || mc.player.isInvisible()) {
            // Starting from 100, the first check comes 100 ticks after the screen closes or the
            // player becomes visible.
            tick = 100;
            return;
        }

        // Check every 200 ticks (10s)
        tick++;
        if (tick % 200 != 0) {
            return;
        }

        Object2IntMap<String> itemCount = new Object2IntOpenHashMap<>();
        // Items not found in the inventory read as a count of 0.
        itemCount.defaultReturnValue(0);
        boolean hasEmptySlot = false;
        for (ItemStack itemStack : mc.player.getInventory().getNonEquipmentItems()) {
            if (itemStack.isEmpty()) {
                hasEmptySlot = true;
                continue;
            }
            String itemId = ToolList.getInstance().tryGetSkyblockItemId(itemStack);
            if (itemId.isEmpty() || !idToItem.containsKey(itemId)) {
                continue;
            }
            // Stacks are summed: two stacks of 4 SPIRIT_LEAP total 8, which is not below 8, so no
            // request is sent.
            itemCount.put(itemId, itemCount.getInt(itemId) + itemStack.getCount());
        }

        // A full inventory gets no requests, since the requested items need a free slot.
        if (!hasEmptySlot) return;
        // The order of items sets the priority, and at most one request is sent per check.
        for (RequiredItem requiredItem : items) {
            if (requiredItem.requiredCount > itemCount.getInt(requiredItem.itemId) && requiredItem.enabled.getAsBoolean()) {
                ToolList.sendChatMessage("/gfs " + requiredItem.itemId + " " + requiredItem.getCount);
                ToolList.printChatMessage(Component.literal("§a[ModHelper] §e自动从Sack拿取物品" + requiredItem.itemId));
                tick = 130; // Next check after 70 ticks (3.5s)
                break;
            }
        }
    }

}
