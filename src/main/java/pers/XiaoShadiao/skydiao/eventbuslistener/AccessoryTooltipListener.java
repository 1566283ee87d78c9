/*
 * Adds an "Accessory:" line to Skyblock item tooltips, telling whether the hovered accessory is
 * collected on the current profile or how it compares with the highest tier owned in its family.
 * Chat messages that carry a profile id pass it to AccessoryCollectionCache. Each client tick in
 * Skyblock captures the open screen into that cache and writes it out when dirty. The tooltip
 * reads that cache together with AccessoryCatalog and adds nothing until the catalog is ready and
 * the cache holds data.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.accessory.AccessoryCatalog;
import pers.XiaoShadiao.skydiao.utils.accessory.AccessoryCollectionCache;

public class AccessoryTooltipListener extends AbstractListener {

    private static final int LABEL_COLOR = 0xF57542;
    private static final int UPGRADE_COLOR = 0x218BFF;
    private static final int UPGRADABLE_COLOR = 0xF8D048;
    private static final int DOWNGRADE_COLOR = 0xFFAAAAAA;
    private static final int VALUE_COLOR = 0xF8F8FF;

    @Override
    public String getListenerName() {
        return "AccessoryTooltipListener";
    }

    @Override
    public void registerListeners() {
        ItemTooltipCallback.EVENT.register(this::onItemTooltip);
        ClientReceiveMessageEvents.GAME.register(this::onMessage);
        // Cancelled chat messages are also handled, so the profile id is still picked up when the
        // message is hidden.
        ClientReceiveMessageEvents.GAME_CANCELED.register(this::onMessage);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!ToolList.isInSkyblock()) {
                return;
            }
            AccessoryCollectionCache.INSTANCE.captureCurrentScreen();
            AccessoryCollectionCache.INSTANCE.flushIfDirty();
        });
    }

    private void onMessage(Component message, boolean overlay) {
        // Overlay (action bar) messages are ignored; only chat text is searched for a profile id.
        if (overlay) {
            return;
        }
        String text = ToolList.getInstance().deleteColorCode(message.getString());
        String profileId = PlayerProfileStore.parseProfileId(text);
        if (profileId != null) {
            AccessoryCollectionCache.INSTANCE.setProfileId(profileId);
        }
    }

    private void onItemTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag tooltipFlag, List<Component> lines) {
        if (!ConfigManager.accessoryTooltip.getValue()) {
            return;
        }
        if (stack.isEmpty() || !ToolList.isInSkyblock()) {
            return;
        }
        // ensureLoaded is called before isReady so the first tooltip starts the load; tooltips
        // stay unchanged until it finishes.
        AccessoryCatalog.ensureLoaded();
        if (!AccessoryCatalog.isReady()) {
            // Catalog not loaded yet: show nothing.
            return;
        }
        String itemId = ToolList.getInstance().tryGetSkyblockItemId(stack);
        if (itemId.isEmpty()) {
            return;
        }
        AccessoryCatalog.Entry entry = AccessoryCatalog.get(itemId);
        // Rift accessories are left out.
        if (entry == null || entry.isRift()) {
            return;
        }
        AccessoryCollectionCache collection = AccessoryCollectionCache.INSTANCE;
        // With no captured collection yet, no line is shown rather than marking every accessory
        // missing.
        if (!collection.hasData()) {
            return;
        }
        boolean collected = collection.isCollected(itemId);
        Component status = buildStatus(entry, collected, collection);
        lines.add(Component.literal("Accessory: ").withColor(LABEL_COLOR).append(status));
    }

    private static Component buildStatus(AccessoryCatalog.Entry entry, boolean collected, AccessoryCollectionCache col) {
        // Without a family or a positive tier, only the collected flag decides the status.
        if (!entry.hasFamily() || entry.tier() <= 0) {
            return collected ? collectedText() : missingText("");
        }
        String family = entry.family();
        int tier = entry.tier();
        int max = AccessoryCatalog.maxTier(family);
        int owned = col.maxOwnedTier(family);

        // After this check the result depends on the family's owned tier, not on whether this
        // exact item is collected.
        if (max <= 0) {
            return collected ? collectedText() : missingText("");
        }
        // Nothing in the family owned: tier 2 of max 4 shows "✖ Missing (2/4)".
        if (owned <= 0) {
            return missingText(String.format("(%d/%d)", tier, max));
        }
        if (tier == max && owned == max) {
            return collectedText();
        }
        // Example: owned 1, tier 3, max 4 shows "✦ Upgrade (1→3/4)"; owned 3, tier 2 goes to the
        // next branch and shows "↓ Downgrade (3→2/4)".
        if (tier > owned) {
            return stateText("✦ Upgrade ", UPGRADE_COLOR, String.format("(%d→%d/%d)", owned, tier, max));
        }
        if (tier < owned) {
            return stateText("↓ Downgrade ", DOWNGRADE_COLOR, String.format("(%d→%d/%d)", owned, tier, max));
        }
        // same tier but not max: upgradable to a higher tier
        if (tier < max) {
            // Example: owned 2, tier 2, max 4 shows "↑ Upgradable (2/4)".
            return stateText("↑ Upgradable ", UPGRADABLE_COLOR, String.format("(%d/%d)", owned, max));
        }
        return missingText(String.format("(%d/%d)", tier, max));
    }

    private static MutableComponent collectedText() {
        return Component.literal("✔ Collected").withStyle(ChatFormatting.GREEN);
    }

    private static MutableComponent missingText(String suffix) {
        MutableComponent text = Component.literal("✖ Missing").withStyle(ChatFormatting.RED);
        // An empty suffix leaves just "✖ Missing" with no trailing space.
        if (!suffix.isEmpty()) {
            text.append(Component.literal(" " + suffix).withColor(VALUE_COLOR));
        }
        return text;
    }

    private static MutableComponent stateText(String label, int color, String suffix) {
        return Component.literal(label).withColor(color).append(Component.literal(suffix).withColor(VALUE_COLOR));
    }
}
