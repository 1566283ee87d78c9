/*
 * Turns rare-drop chat messages seen in Skyblock into rare-drop events with a unit price. onChat
 * cleans the item name; when a repository id with a price is found, it fires at once. Otherwise it
 * queues a PendingDrop with a deadline. Each end-of-tick onTick snapshots inventory counts per API
 * id and compares them with the previous snapshot. For every id whose count rose, it fires the
 * first matching pending drop, then expires overdue ones. A stash-overflow message extends
 * unresolved deadlines. Leaving Skyblock, disabling the option or changing world clears all state.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;
import pers.XiaoShadiao.skydiao.utils.profit.IProfitTracker;

public class RareDropListener extends AbstractListener {
    /**
     * Leading whitespace is allowed, and the group keeps everything after "DROP! ", including
     * bonus and amount suffixes that cleanItemName removes.
     */
    private static final Pattern RARE_DROP_PATTERN = Pattern.compile(
            "^\\s*(?:RARE|VERY RARE|CRAZY RARE|INSANE|PET) DROP! (.+)$"
    );
    private static final Pattern MAGIC_FIND_SUFFIX = Pattern.compile("\\s*\\(\\+[^)]*Magic Find\\)\\s*$");
    private static final Pattern PLUS_SUFFIX = Pattern.compile("\\s*\\(\\+[^)]*\\)\\s*$");
    private static final Pattern COCOALEECH_SUFFIX = Pattern.compile("\\s*\\(Cocoaleech\\)\\s*$");
    private static final Pattern AMOUNT_SUFFIX = Pattern.compile("\\s+x[\\d,]+\\s*$");
    private static final Pattern AMOUNT_PREFIX = Pattern.compile("^\\d+x\\s+(.+)$");
    private static final Pattern STASH_OVERFLOW_PATTERN = Pattern.compile(
            "^One or more (?:items?|materials?) didn't fit in your inventory and were added to your (?:item|material) stash!.*$"
    );
    /**
     * A drop with a priced id expires after 2 s and then fires at its stored price. An unresolved
     * drop waits 10 s and expires silently. A stash notice extends unresolved drops to 30 minutes.
     */
    private static final long RESOLVED_WAIT_MS = 2000L;
    private static final long UNRESOLVED_WAIT_MS = 10000L;
    private static final long STASH_WAIT_MS = 1800000L;

    /**
     * Kept in chat order; tryMatchPending consumes the earliest entry that matches.
     */
    private final List<PendingDrop> pendingDrops = new ArrayList<>();
    /**
     * Empty together with inventoryInitialized false, so the first tick only records a baseline
     * and items already held are never treated as drops.
     */
    private Map<String, Integer> lastInventoryCounts = Map.of();
    private boolean inventoryInitialized;

    @Override
    public String getListenerName() {
        return "RareDropListener";
    }

    @Override
    public void registerListeners() {
        ClientReceiveMessageEvents.ALLOW_GAME.register(this::onChat);
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register(this::onWorldChange);
        if (!NeuItemRepository.INSTANCE.isLoaded()) {
            NeuItemRepository.INSTANCE.refreshAsync(false);
        }
    }

    private boolean onChat(Component message, boolean overlay) {
        // ALLOW_GAME keeps a message when the callback returns true, and every path here returns
        // true, so chat is never suppressed.
        if (overlay || !ConfigManager.rareDropDetector.getValue() || !ToolList.isInSkyblock()) {
            return true;
        }

        String plain = message.getString().trim();
        if (STASH_OVERFLOW_PATTERN.matcher(plain).matches()) {
            // Stashed drops only reach the inventory later, so unresolved drops wait longer
            long stashDeadline = System.currentTimeMillis() + STASH_WAIT_MS;
            for (PendingDrop pending : pendingDrops) {
                // Only unresolved drops are extended, since they can fire only through an
                // inventory match; Math.max keeps any later deadline already set.
                if (pending.resolvedId == null) {
                    pending.deadline = Math.max(pending.deadline, stashDeadline);
                }
            }
            return true;
        }

        Matcher matcher = RARE_DROP_PATTERN.matcher(plain);
        if (!matcher.matches()) {
            return true;
        }

        String displayName = cleanItemName(matcher.group(1));
        if (displayName.isEmpty()) {
            return true;
        }

        // When the repository knows the name and a price exists, the drop fires immediately
        // without waiting for the item to reach the inventory.
        Optional<String> neuIdOpt = NeuItemRepository.INSTANCE.findInternalNameByDisplayName(displayName);
        if (neuIdOpt.isPresent()) {
            OptionalDouble price = IProfitTracker.getItemPrice(neuIdOpt.get());
            if (price.isPresent()) {
                CustomFabricEvents.fireRareItemDropIfRare(currentSource(), neuIdOpt.get(), displayName,
                        IProfitTracker.createExampleItem(neuIdOpt.get()), price.getAsDouble());
                return true;
            }
        }

        // A resolved id without a price is reset to null, so the drop takes the 10 s wait and can
        // only fire by name through the inventory.
        String resolvedId = IProfitTracker.resolveItemId(displayName);
        double unitPrice = 0.0D;
        if (resolvedId != null) {
            OptionalDouble price = IProfitTracker.getItemPrice(resolvedId);
            if (price.isPresent()) {
                unitPrice = price.getAsDouble();
            } else {
                resolvedId = null;
            }
        }

        long delay = resolvedId == null ? UNRESOLVED_WAIT_MS : RESOLVED_WAIT_MS;
        pendingDrops.add(new PendingDrop(displayName, resolvedId, unitPrice, System.currentTimeMillis() + delay));
        return true;
    }

    private void onTick(Minecraft client) {
        if (client.player == null || client.level == null
                || !ConfigManager.rareDropDetector.getValue()
                || !ToolList.isInSkyblock()
                || !StatusManager.get().isInSkyblock()) {
            resetState();
            return;
        }

        Map<String, Integer> current = new HashMap<>();
        Map<String, ItemStack> examples = new HashMap<>();
        // Counts are summed across stacks of the same API id, the first stack is kept as the
        // example, and stacks without an API id are ignored.
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            if (stack.isEmpty()) {
                continue;
            }
            String apiId = ToolList.getInstance().tryGetSkyblockItemApiId(stack);
            if (apiId.isEmpty()) {
                continue;
            }
            current.merge(apiId, stack.getCount(), Integer::sum);
            examples.putIfAbsent(apiId, stack);
        }

        // Only increases trigger matching; moving a stack between slots leaves the sum unchanged,
        // and an id absent last tick counts from 0.
        if (inventoryInitialized) {
            for (var entry : current.entrySet()) {
                int before = lastInventoryCounts.getOrDefault(entry.getKey(), 0);
                int delta = entry.getValue() - before;
                if (delta > 0) {
                    tryMatchPending(entry.getKey(), examples.get(entry.getKey()));
                }
            }
        }

        lastInventoryCounts = current;
        inventoryInitialized = true;
        // Expiry runs after matching, so an item arriving on the tick its deadline passes is still
        // matched through the inventory first.
        expirePendingDrops();
    }

    /**
     * At most one pending drop is consumed per increase, even if the count rose by several. The
     * live price for the API id is preferred over the price stored at chat time. When the chosen
     * price is not positive, the drop is removed without firing. The event gets a copy with count
     * 1, so the inventory stack is left untouched.
     */
    private void tryMatchPending(String apiId, ItemStack stack) {
        String itemId = ToolList.getInstance().tryGetSkyblockItemId(stack);
        String stackName = stack.getHoverName().getString();

        var iterator = pendingDrops.iterator();
        while (iterator.hasNext()) {
            PendingDrop pending = iterator.next();
            if (!matches(pending, apiId, itemId, stackName)) {
                continue;
            }
            iterator.remove();
            OptionalDouble price = IProfitTracker.getItemPrice(apiId);
            double unitPrice = price.orElse(pending.unitPrice);
            if (unitPrice <= 0.0D) {
                return;
            }
            ItemStack example = stack.copy();
            example.setCount(1);
            CustomFabricEvents.fireRareItemDropIfRare(currentSource(), apiId, stackName, example, unitPrice);
            return;
        }
    }

    private void expirePendingDrops() {
        long now = System.currentTimeMillis();
        var iterator = pendingDrops.iterator();
        while (iterator.hasNext()) {
            PendingDrop pending = iterator.next();
            if (now < pending.deadline) {
                continue;
            }
            iterator.remove();
            if (pending.resolvedId == null || pending.unitPrice <= 0.0D) {
                continue;
            }
            ItemStack example = IProfitTracker.createExampleItem(pending.resolvedId);
            CustomFabricEvents.fireRareItemDropIfRare(currentSource(), pending.resolvedId, pending.displayName,
                    example, pending.unitPrice);
        }
    }

    /**
     * Resolved drops match by exact id against the API id or the item id. Unresolved ones compare
     * normalized names by containment in either direction, e.g. pending "bone" matches a stack
     * named "Bone"; an empty pending name never matches.
     */
    private static boolean matches(PendingDrop pending, String apiId, String itemId, String stackName) {
        if (pending.resolvedId != null) {
            return pending.resolvedId.equals(apiId) || pending.resolvedId.equals(itemId);
        }

        String pendingName = normalize(pending.displayName);
        String actualName = normalize(stackName);
        return !pendingName.isEmpty() && (actualName.contains(pendingName) || pendingName.contains(actualName));
    }

    /**
     * Steps run in order: the Magic Find group, any other "(+...)" group, "(Cocoaleech)", a
     * trailing amount, outer parentheses, then a leading amount. E.g. "Foo Bar x3 (+120 Magic
     * Find)" loses the bonus, then " x3", leaving "Foo Bar".
     */
    private static String cleanItemName(String value) {
        String result = value.trim();
        result = MAGIC_FIND_SUFFIX.matcher(result).replaceFirst("");
        result = PLUS_SUFFIX.matcher(result).replaceFirst("");
        result = COCOALEECH_SUFFIX.matcher(result).replaceFirst("");
        result = AMOUNT_SUFFIX.matcher(result).replaceFirst("");
        // The length check leaves "()" alone, which would otherwise become empty.
        if (result.length() > 2 && result.startsWith("(") && result.endsWith(")")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        Matcher amountPrefix = AMOUNT_PREFIX.matcher(result);
        if (amountPrefix.matches()) {
            result = amountPrefix.group(1).trim();
        }
        return result;
    }

    private static String normalize(String value) {
        // Strips every section-sign pair, trims and lowercases with Locale.ROOT so name comparison
        // ignores colour and case.
        return value == null ? "" : value.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The status manager's mode names the source, with "RareDrop" used when it is null or blank.
     */
    private static String currentSource() {
        String mode = StatusManager.get().getMode();
        return mode == null || mode.isBlank() ? "RareDrop" : mode;
    }

    private void onWorldChange(Minecraft client, ClientLevel level) {
        resetState();
    }

    private void resetState() {
        pendingDrops.clear();
        lastInventoryCounts = Map.of();
        inventoryInitialized = false;
    }

    /**
     * deadline is the only mutable field because stash notices extend it; a null resolvedId marks
     * a drop that can fire only through an inventory name match.
     */
    private static final class PendingDrop {
        private final String displayName;
        private final String resolvedId;
        private final double unitPrice;
        private long deadline;

        private PendingDrop(String displayName, String resolvedId, double unitPrice, long deadline) {
            this.displayName = displayName;
            this.resolvedId = resolvedId;
            this.unitPrice = unitPrice;
            this.deadline = deadline;
        }
    }
}
