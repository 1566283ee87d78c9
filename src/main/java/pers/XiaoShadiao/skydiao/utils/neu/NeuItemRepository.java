package pers.XiaoShadiao.skydiao.utils.neu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;

/** The community item repository: a zip of items/*.json, kept in the config folder and parsed in the background. */
public final class NeuItemRepository {
    /**
     * The only instance, because the constructor is private.
     */
    public static final NeuItemRepository INSTANCE = new NeuItemRepository();
    private static final Logger LOGGER = LogManager.getLogger("XSD NeuRepo");
    /**
     * The system property skydiao.url.neurepo replaces the download source. It is read once, when
     * the class initialises, so it must be set before the class is first used.
     */
    private static final String URL = System.getProperty("skydiao.url.neurepo", "https://neurepo.example/master.zip");

    /** cleanName: the display name without colour codes; wikiUrl: null when the item has no wiki page. */
    public record NeuItem(String internalName, String cleanName, String displayName, String itemId, List<String> lore, @Nullable String wikiUrl) {
    }

    /**
     * Internal name to item. It starts empty so lookups before loading find nothing, and load
     * replaces it whole.
     */
    private volatile Map<String, NeuItem> items = new HashMap<>();
    /**
     * Colour-free display name to internal name. When two items share a clean name, the first
     * entry read from the zip keeps it.
     */
    private volatile Map<String, String> idsByName = new HashMap<>();
    private volatile boolean started;
    /**
     * Set only after a parse that got through the whole archive; a failed load leaves it, and the
     * earlier maps, as they were.
     */
    private volatile boolean loaded;

    private NeuItemRepository() {
    }

    /** Downloads the archive when forced or not yet there, then parses it, on a background thread. */
    public void refreshAsync(boolean force) {
        // Set before the task is queued, so a second ensureLoaded on the same thread, called
        // before the task starts, queues nothing more.
        started = true;
        ToolList.addThreadedTask(() -> load(force), null);
    }

    /**
     * Starts the first unforced load at most once and does not wait for it, so callers check
     * isLoaded or accept empty lookups meanwhile.
     */
    public void ensureLoaded() {
        if (!started) {
            refreshAsync(false);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Every loaded item. */
    public Collection<NeuItem> items() {
        // A read-only view of the map that is current at the call. A later load replaces the map,
        // so this view goes on showing the old items.
        return Collections.unmodifiableCollection(items.values());
    }

    public Optional<NeuItem> find(String internalName) {
        return Optional.ofNullable(items.get(internalName));
    }

    public Optional<String> findInternalNameByDisplayName(String displayName) {
        // The name is stripped and trimmed the same way parse builds cleanName, so a coloured
        // in-game name matches the plain key.
        return Optional.ofNullable(idsByName.get(ToolList.getInstance().deleteColorCode(displayName).trim()));
    }

    public ItemStack createDisplayStack(NeuItem item) {
        ItemStack stack = new ItemStack(vanillaItem(item.itemId()));
        // The name and lore become literal components, and the internal name is stored under the
        // id key of the custom data.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(item.displayName()));
        stack.set(DataComponents.LORE, new ItemLore(item.lore().stream().map(line -> (Component) Component.literal(line)).toList()));
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.internalName());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public ItemStack createItemStack(String internalName) {
        // An unknown internal name gives a barrier stack instead of an empty one, so callers
        // always get something drawable.
        return find(internalName).map(this::createDisplayStack).orElseGet(() -> new ItemStack(Items.BARRIER));
    }

    /** The 1.8 "skull" is a player head; other ids the game does not know show as paper. */
    private static Item vanillaItem(String itemId) {
        try {
            // Lowercased first because Identifier rejects upper-case letters. An id without a
            // namespace lands in the minecraft namespace, so an id like SKULL becomes path skull
            // and then a player head.
            Identifier id = Identifier.parse(itemId.toLowerCase(Locale.ROOT));
            return id.getPath().equals("skull") ? Items.PLAYER_HEAD : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.PAPER);
        } catch (RuntimeException e) {
            return Items.PAPER;
        }
    }

    /** Synchronized so refreshes run one after another; an unforced one after a load does nothing. */
    private synchronized void load(boolean force) {
        // After a successful load, an unforced request such as the one from ensureLoaded does
        // nothing. A forced request downloads and parses again.
        if (loaded && !force) {
            return;
        }
        File zip = ConfigManager.getCustomConfigFileName("neurepo.zip");
        try {
            // A missing zip is downloaded even when not forced. An existing zip is reused without
            // any check of its age.
            if (force || !zip.isFile()) {
                // Downloaded beside it first, so a broken download never counts as "already there".
                Path part = zip.toPath().resolveSibling("neurepo.zip.part");
                // Creates the config folder if it is absent, so the first run can write the zip.
                Files.createDirectories(part.getParent());
                try (InputStream in = ToolList.getInstance().makeReqToURL(URL)) {
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                }
                // Replacing in a single move means the zip is always either the old file or a
                // complete new one.
                Files.move(part, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Built in local maps and published only after every entry has parsed. An exception
            // from one malformed entry ends the whole load and leaves the earlier maps in place.
            Map<String, NeuItem> parsed = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            try (ZipFile file = new ZipFile(zip)) {
                for (ZipEntry entry : Collections.list(file.entries())) {
                    // items/X.json, also inside the archive's top folder
                    if (!entry.getName().matches("(.*/)?items/[^/]+\\.json")) {
                        continue;
                    }
                    try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                        NeuItem item = parse(JsonParser.parseReader(reader).getAsJsonObject());
                        // A later entry with the same internal name replaces the earlier one.
                        parsed.put(item.internalName(), item);
                        names.putIfAbsent(item.cleanName(), item.internalName());
                    }
                }
            }
            // items is assigned before idsByName and loaded, so a reader in between can briefly
            // see the new items alongside the old name map.
            items = parsed;
            idsByName = names;
            loaded = true;
            LOGGER.info("NEU 物品仓库已加载: {} 个物品", parsed.size());
        } catch (Exception e) {
            // IO, zip and JSON errors are only logged; the method returns normally and the earlier
            // maps stay in use.
            LOGGER.warn("NEU 物品仓库加载失败: {}", URL, e);
        }
    }

    private static NeuItem parse(JsonObject json) {
        // Missing or null fields become empty strings through string(), so a file without
        // displayname still parses, with an empty name.
        String name = string(json, "displayname");
        // A lore that is absent or not an array gives an empty list. An element that is not a
        // primitive throws here and ends the whole load.
        List<String> lore = json.get("lore") instanceof JsonArray array ? array.asList().stream().map(JsonElement::getAsString).toList() : List.of();
        String wiki = null;
        // infoType WIKI_URL: info lists the item's wiki pages, the first one is used.
        if ("WIKI_URL".equals(string(json, "infoType")) && json.get("info") instanceof JsonArray info && !info.isEmpty()) {
            wiki = info.get(0).getAsString();
        }
        return new NeuItem(string(json, "internalname"), ToolList.getInstance().deleteColorCode(name).trim(), name, string(json, "itemid"), lore, wiki);
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // An object or array value makes getAsString throw, which ends the load that called parse.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
