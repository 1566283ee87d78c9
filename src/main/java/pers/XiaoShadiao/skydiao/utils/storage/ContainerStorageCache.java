/*
 * Records what each storage page of the player holds. captureCurrentScreen turns an open ender
 * chest page or backpack into a JSON array per page plus an ItemStack list built from it, both
 * kept in maps sorted by Page. flushIfDirty writes the JSON pages to the current profile's file,
 * and ensureLoaded reads that file back on first use inside a world. PlayerProfileStore picks the
 * file per account and profile: an account change wipes memory, while a profile change saves the
 * old pages and loads the new ones. The two maps change only through put and clear, which keeps
 * them in step.
 */
package pers.XiaoShadiao.skydiao.utils.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.ToolList;

/**
 * The items of every ender chest page and backpack seen in /storage, cached per player and profile.
 */
public final class ContainerStorageCache {
    public static final ContainerStorageCache INSTANCE = new ContainerStorageCache();

    private static final Logger LOGGER = LogManager.getLogger("XSD Storage");
    /**
     * Example: the title Ender Chest (2/9) gives page 2; the total after the slash is not kept.
     */
    private static final Pattern ENDER_CHEST = Pattern.compile("Ender Chest \\((\\d+)/\\d+\\)");
    /**
     * The leading .* accepts any text before Backpack. Example: Large Backpack (Slot #3) gives
     * backpack 3.
     */
    private static final Pattern BACKPACK = Pattern.compile(".*Backpack \\(Slot #(\\d+)\\)");

    /** Each page's chest slots as saved (null for an empty slot, trailing empty slots dropped). */
    private final Map<Page, JsonArray> pages = new TreeMap<>();
    /**
     * The same pages as ItemStacks, rebuilt from the JSON in put. Its lists hold EMPTY where the
     * JSON holds null, and they are as long as the JSON arrays.
     */
    private final Map<Page, List<ItemStack>> items = new TreeMap<>();
    private final PlayerProfileStore profiles = new PlayerProfileStore("container-storage");
    /**
     * The file the pages in memory came from. ensureLoaded clears them when the profile's file
     * differs, and null always forces that.
     */
    private Path loadedFile;

    /**
     * Stays false while no world is loaded, so reading the file waits until a world exists.
     */
    private volatile boolean loaded;
    /**
     * Set when pages changed after the last successful save.
     */
    private volatile boolean dirty;
    /**
     * Set only by flushIfDirty; the save called from setProfileId does not update it.
     */
    private long lastSaveTime;

    /** A storage page: ender chest page N or backpack N. */
    public record Page(boolean enderChest, int number) implements Comparable<Page> {
        /** Ender chest pages first, then backpacks, each by number. */
        @Override
        public int compareTo(Page other) {
            // Example: ec 9 sorts before bp 1, and bp 2 before bp 10 because numbers compare as
            // ints.
            return enderChest != other.enderChest ? (enderChest ? -1 : 1) : Integer.compare(number, other.number);
        }

        public String key() {
            // save joins this with the number into keys like ec3, which ensureLoaded splits back
            // apart.
            return enderChest ? "ec" : "bp";
        }

        public String command() {
            // Example: backpack 4 gives /bp 4.
            return "/" + key() + " " + number;
        }
    }

    private ContainerStorageCache() {
    }

    public static boolean isStorageOverview(String title) {
        // Only the exact title matches, so colour codes or surrounding spaces make this false.
        return "Storage".equals(title);
    }

    @Nullable
    public static Page parsePage(String title) {
        Matcher matcher = ENDER_CHEST.matcher(title);
        if (matcher.matches()) {
            return new Page(true, Integer.parseInt(matcher.group(1)));
        }
        matcher = BACKPACK.matcher(title);
        // A title that matches neither pattern gives null. A number too large for int makes
        // parseInt throw.
        return matcher.matches() ? new Page(false, Integer.parseInt(matcher.group(1))) : null;
    }

    public void setProfileId(String newProfileId) {
        // A null or blank id is ignored and the current profile is kept.
        if (newProfileId == null || newProfileId.isBlank()) return;

        // Runs first so an account change resets state before the comparison below.
        ensureIdentity();
        // Lowercased so ids that differ only in case count as one profile.
        String normalized = newProfileId.toLowerCase(Locale.ROOT);
        if (normalized.equals(profiles.profileId())) return;

        // Pending captures go to the old profile's file first; outside a world they are dropped.
        if (dirty && ToolList.mc.level != null) {
            save();
        }

        // Pages seen while the profile was unknown are carried into the new profile. Loaded data
        // wins: they only fill pages its file does not hold, and mark the merge dirty to be saved.
        Map<Page, JsonArray> previousPages = profiles.isUnknownProfile() ? Map.copyOf(pages) : Map.of();

        profiles.setProfileId(normalized);
        // clear resets loaded, so ensureLoaded reads the new profile's file if a world is loaded.
        // dirty is reset because the old pages were saved or dropped above.
        clear();
        loadedFile = profiles.currentFile();
        dirty = false;
        ensureLoaded();

        previousPages.forEach((page, slots) -> {
            if (!pages.containsKey(page)) {
                put(page, slots);
                dirty = true;
            }
        });
    }

    /** The open page's chest slots become that page's cached items; an unchanged page stays clean. */
    public void captureCurrentScreen() {
        // Loaded first so the comparison below is against the file's pages and not an empty map;
        // an unchanged page therefore stays clean.
        ensureLoaded();

        // Only chest menus count. Other screens, and titles that parse to no page, leave the cache
        // as it is.
        if (!(ToolList.mc.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || !(screen.getMenu() instanceof ChestMenu menu)) return;
        Page page = parsePage(ToolList.getInstance().deleteColorCode(screen.getTitle().getString()).trim());
        if (page == null) return;

        // Only the chest rows: the player inventory slots follow them.
        int slotCount = Math.min(menu.slots.size(), menu.getRowCount() * 9);
        JsonArray slots = new JsonArray();
        for (int i = 0; i < slotCount; i++) {
            slots.add(toJson(menu.slots.get(i).getItem()));
        }
        // Trailing empty slots are cut so that pages differing only in empty end slots compare
        // equal. Example: sword, null, bow, null, null is stored as sword, null, bow.
        while (!slots.isEmpty() && slots.get(slots.size() - 1).isJsonNull()) {
            slots.remove(slots.size() - 1);
        }
        // JsonArray equality compares content, so revisiting an unchanged page writes nothing.
        if (slots.equals(pages.get(page))) return;

        put(page, slots);
        dirty = true;
    }

    /** Every cached page of the current profile with its items (EMPTY for an empty slot). */
    public Map<Page, List<ItemStack>> pages() {
        ensureLoaded();
        // The live map is returned, and it changes with later captures, loads and profile
        // switches.
        return items;
    }

    private void ensureLoaded() {
        ensureIdentity();
        // Without a world nothing loads, and loaded stays false so a later call tries again.
        if (loaded || ToolList.mc.level == null) return;

        Path file = profiles.currentFile();
        // A file other than the one the pages came from, after an account or profile change,
        // clears them before reading.
        if (!file.equals(loadedFile)) {
            clear();
            loadedFile = file;
        }
        // A missing or broken file still counts as loaded, so it is not read again on every call.
        loaded = true;
        if (!Files.exists(file)) return;

        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing pages key or a value that is not an array throws and ends the loop; the
            // pages read so far are kept.
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("pages").entrySet()) {
                String key = entry.getKey();
                // Example: key ec3 gives ender chest page 3 and bp12 gives backpack 12. Any key
                // not starting with ec is read as a backpack.
                put(new Page(key.startsWith("ec"), Integer.parseInt(key.substring(2))), entry.getValue().getAsJsonArray());
            }
        } catch (Exception e) {
            LOGGER.warn("读取仓库缓存失败: {}", file, e);
        }
    }

    /** An account change drops the in-memory pages without saving them. */
    private void ensureIdentity() {
        // True when the account changed.
        if (profiles.ensureIdentity()) {
            clear();
            // null makes the next ensureLoaded clear and read the file again.
            loadedFile = null;
        }
    }

    /** Writes at most once per second, and only inside a world. */
    public void flushIfDirty() {
        if (!dirty || ToolList.mc.level == null) return;
        long now = System.currentTimeMillis();
        // Example: a page captured 400 ms after the last save waits, and the first call after a
        // full second writes it.
        if (now - lastSaveTime < 1000L) return;
        // Stamped before saving, so a save that fails is also retried no more than once a second.
        lastSaveTime = now;
        save();
    }

    private void clear() {
        pages.clear();
        items.clear();
        // With loaded false, the next ensureLoaded reads the file again.
        loaded = false;
    }

    private void put(Page page, JsonArray slots) {
        // Both maps get the page, and the items are built from the same JSON, which keeps the two
        // in step.
        pages.put(page, slots);
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement slot : slots) {
            stacks.add(toStack(slot));
        }
        items.put(page, stacks);
    }

    private void save() {
        Path file = profiles.currentFile();
        try {
            JsonObject pageObject = new JsonObject();
            // Pages are written in Page order, ender chest pages first.
            pages.forEach((page, slots) -> pageObject.add(page.key() + page.number(), slots));
            JsonObject root = new JsonObject();
            root.add("pages", pageObject);
            Files.createDirectories(file.getParent());
            // Overwrites the whole file with every page held in memory.
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            // Cleared only after a successful write, so a failed save is tried again.
            dirty = false;
        } catch (Exception e) {
            LOGGER.warn("保存仓库缓存失败: {}", file, e);
        }
    }

    /** What it takes to show the item again: item id, count, name, lore and Skyblock id. */
    private static JsonElement toJson(ItemStack stack) {
        // JSON null, which toStack reads back as EMPTY.
        if (stack.isEmpty()) return JsonNull.INSTANCE;
        JsonObject object = new JsonObject();
        object.addProperty("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        object.addProperty("count", stack.getCount());
        // Stored as plain text; toStack restores it as a literal custom name.
        object.addProperty("name", stack.getHoverName().getString());
        JsonArray lore = new JsonArray();
        ItemLore itemLore = stack.get(DataComponents.LORE);
        if (itemLore != null) {
            itemLore.lines().forEach(line -> lore.add(line.getString()));
        }
        object.add("lore", lore);
        object.addProperty("id", ToolList.getInstance().tryGetSkyblockItemId(stack));
        return object;
    }

    private static ItemStack toStack(JsonElement element) {
        // JSON null and any other value that is not an object give EMPTY.
        if (!element.isJsonObject()) return ItemStack.EMPTY;
        JsonObject object = element.getAsJsonObject();
        // A missing item, count, name, lore or id field throws here. During ensureLoaded, that
        // stops the reading of further pages.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(object.get("item").getAsString())),
                object.get("count").getAsInt());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(object.get("name").getAsString()));
        List<Component> lore = new ArrayList<>();
        object.getAsJsonArray("lore").forEach(line -> lore.add(Component.literal(line.getAsString())));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        CompoundTag tag = new CompoundTag();
        tag.putString("id", object.get("id").getAsString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }
}
