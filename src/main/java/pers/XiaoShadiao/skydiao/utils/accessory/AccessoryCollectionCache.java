/*
 * Records, per player and profile, the item IDs seen on each page of the bag container, so other
 * code can ask whether an accessory is owned and, via AccessoryCatalog, the highest owned tier in
 * a family. captureCurrentScreen reads an open chest screen whose title matches, replaces that
 * page's ID set and marks the data dirty; flushIfDirty then writes at most once per second.
 * PlayerProfileStore picks the file: a player change drops the in-memory pages, while pages
 * captured before any profile ID was known are merged into the first profile that becomes known.
 * Loading and saving happen only while a world is loaded.
 */
package pers.XiaoShadiao.skydiao.utils.accessory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.ToolList;

/**
 * 自动捕获当前 profile 下 Accessory Bag 页面中的配件物品 ID，并按 profile 本地缓存。
 */
public final class AccessoryCollectionCache {
    public static final AccessoryCollectionCache INSTANCE = new AccessoryCollectionCache();

    private static final Logger LOGGER = LogManager.getLogger("XSD Accessory");
    /**
     * Accepts "(2/5) Accessory Bag", "Accessory Bag (2/5)" and a plain title; groups 1 and 3 hold
     * the page number of the two forms.
     */
    private static final Pattern BAG_TITLE = Pattern.compile(
            "^(?:\\((\\d+)/(\\d+)\\)\\s*)?Accessory Bag(?:\\s*\\((\\d+)/(\\d+)\\))?$");

    /**
     * TreeMap so pages are saved in ascending page order.
     */
    private final Map<Integer, Set<String>> pages = new TreeMap<>();
    private final PlayerProfileStore profiles = new PlayerProfileStore("accessory-collection");
    private Path loadedFile;

    private volatile boolean loaded;
    private volatile boolean dirty;
    private long lastSaveTime;

    private AccessoryCollectionCache() {
    }

    public void setProfileId(String newProfileId) {
        // ensureIdentity runs first so a player change clears state before the profile comparison.
        if (newProfileId == null || newProfileId.isBlank()) return;

        ensureIdentity();
        String normalized = newProfileId.toLowerCase(Locale.ROOT);
        if (normalized.equals(profiles.profileId())) return;

        // Pending changes are written to the old profile's file before the switch; without a world
        // they are kept only for carry-over or dropped.
        if (dirty && ToolList.mc.level != null) {
            save();
        }

        // Only pages captured under the unknown profile are carried over; the copy is taken before
        // pages.clear empties the map.
        boolean previousUnknown = profiles.isUnknownProfile();
        Map<Integer, Set<String>> previousPages = previousUnknown ? copyPages() : Map.of();

        profiles.setProfileId(normalized);
        pages.clear();
        loaded = false;
        loadedFile = profiles.currentFile();
        dirty = false;
        // Reads the new profile's file, if a world is loaded, before the carried pages are merged
        // on top; dirty makes the merged result reach disk.
        ensureLoaded();

        if (!previousPages.isEmpty()) {
            previousPages.forEach((page, ids) -> pages.computeIfAbsent(page, p -> new HashSet<>()).addAll(ids));
            dirty = true;
        }
    }

    public void captureCurrentScreen() {
        ensureLoaded();

        Screen currentScreen = ToolList.mc.gui.screen();
        if (!(currentScreen instanceof AbstractContainerScreen<?> containerScreen)) return;

        String title = ToolList.getInstance().deleteColorCode(containerScreen.getTitle().getString()).trim();
        Matcher matcher = BAG_TITLE.matcher(title);
        if (!matcher.matches()) return;

        if (!(containerScreen.getMenu() instanceof ChestMenu chestMenu)) return;

        // Defaults to page 1; "(2/5) Accessory Bag" sets group 1 to "2", giving page 2.
        int page = 1;
        if (matcher.group(1) != null) {
            page = parseInt(matcher.group(1), 1);
        } else if (matcher.group(3) != null) {
            page = parseInt(matcher.group(3), 1);
        }

        // Limits the scan to the chest rows, since the player inventory slots follow the container
        // slots in the menu.
        int slotCount = Math.min(chestMenu.slots.size(), chestMenu.getRowCount() * 9);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < slotCount; i++) {
            Slot slot = chestMenu.slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;

            String id = ToolList.getInstance().tryGetSkyblockItemId(stack);
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }

        Set<String> existing = pages.get(page);
        // An unchanged page leaves dirty alone, avoiding needless writes; an empty set is still
        // stored for an empty page.
        if (existing != null && existing.equals(ids)) return;

        pages.put(page, ids);
        dirty = true;
    }

    /**
     * 惰性加载当前 profile 对应的持久化缓存。
     */
    public void ensureLoaded() {
        ensureIdentity();
        // Without a world, loaded stays false so a later call retries.
        if (loaded || ToolList.mc.level == null) return;

        Path file = currentFile();
        // A different file means the pages in memory belong to another profile and are dropped.
        if (!file.equals(loadedFile)) {
            pages.clear();
            loadedFile = file;
        }

        // No file yet: the current pages, possibly carried over, count as loaded.
        if (!Files.exists(file)) {
            loaded = true;
            return;
        }

        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject pageObject = root.getAsJsonObject("pages");
            if (pageObject != null) {
                for (Map.Entry<String, JsonElement> entry : pageObject.entrySet()) {
                    // Non-numeric keys map to -1 and are skipped.
                    int page = parseInt(entry.getKey(), -1);
                    if (page < 0) continue;

                    Set<String> ids = new HashSet<>();
                    // A non-array value throws, and the catch below keeps whatever pages were read
                    // so far.
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (JsonElement element : array) {
                        if (element.isJsonPrimitive()) {
                            ids.add(element.getAsString());
                        }
                    }
                    // Merged, so pages carried over from the unknown profile before a world loaded
                    // keep their IDs.
                    pages.computeIfAbsent(page, p -> new HashSet<>()).addAll(ids);
                }
            }
            loaded = true;
            LOGGER.info("已加载配件收集缓存: {} 页", pages.size());
        } catch (Exception e) {
            // Marked loaded even on failure so a bad file is not reread on every call; the next
            // save overwrites it.
            loaded = true;
            LOGGER.warn("读取配件收集缓存失败: {}", file, e);
        }
    }

    private void ensureIdentity() {
        if (profiles.ensureIdentity()) {
            // A null loadedFile makes the next ensureLoaded treat the file as new.
            pages.clear();
            loaded = false;
            loadedFile = null;
        }
    }

    private Path currentFile() {
        return profiles.currentFile();
    }

    public boolean hasData() {
        ensureLoaded();
        return !pages.isEmpty();
    }

    /** 当前 profile 的收集缓存是否已包含该配件。 */
    public boolean isCollected(String internalName) {
        // Searches only the pages in memory and does not trigger a load.
        if (internalName == null || internalName.isEmpty()) return false;

        for (Set<String> ids : pages.values()) {
            if (ids.contains(internalName)) {
                return true;
            }
        }
        return false;
    }

    /** 当前 profile 收集缓存中某个家族拥有的最高档位。 */
    public int maxOwnedTier(String family) {
        if (family == null || family.isBlank()) return 0;

        int max = 0;
        for (Set<String> ids : pages.values()) {
            for (String id : ids) {
                AccessoryCatalog.Entry entry = AccessoryCatalog.get(id);
                if (entry != null && entry.hasFamily() && family.equals(entry.family())) {
                    max = Math.max(max, entry.tier());
                }
            }
        }
        return max;
    }

    public void flushIfDirty() {
        if (!dirty || ToolList.mc.level == null) return;
        long now = System.currentTimeMillis();
        // Throttled to one write per 1000 ms; dirty stays true, so a later call writes the change.
        if (now - lastSaveTime < 1000L) return;
        lastSaveTime = now;
        save();
    }

    private Map<Integer, Set<String>> copyPages() {
        // Immutable snapshots per page, taken because setProfileId clears the live map right after
        // copying.
        Map<Integer, Set<String>> copy = new LinkedHashMap<>();
        pages.forEach((page, ids) -> copy.put(page, Set.copyOf(ids)));
        return copy;
    }

    private void save() {
        try {
            JsonObject pageObject = new JsonObject();
            for (Map.Entry<Integer, Set<String>> entry : pages.entrySet()) {
                JsonArray array = new JsonArray();
                List<String> sorted = new ArrayList<>(entry.getValue());
                // Sorted IDs keep the file content stable for the same set.
                sorted.sort(String::compareTo);
                for (String id : sorted) {
                    array.add(id);
                }
                pageObject.add(Integer.toString(entry.getKey()), array);
            }

            JsonObject root = new JsonObject();
            root.add("pages", pageObject);

            Path file = currentFile();
            Files.createDirectories(file.getParent());
            // dirty is cleared only after a successful write, so a failed save is retried by the
            // next flush.
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            dirty = false;
        } catch (Exception e) {
            LOGGER.warn("保存配件收集缓存失败: {}", currentFile(), e);
        }
    }

    private static int parseInt(String value, int fallback) {
        // Returns the fallback for null or non-numeric input.
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}
