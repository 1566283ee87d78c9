/*
 * Keeps a per-profile cache of 25 garden plot records, read from the 5 by 9 configure plots chest
 * and stored as JSON. captureConfigurePlots and setCustomIcon change the in-memory array, bump
 * revision and set dirty. flushIfDirty later writes those changes to disk at most once per second.
 * ensureLoaded lazily fills the array from the current profile's file, and almost every public
 * method calls it first. setProfileId saves pending edits, switches files and reloads; when
 * leaving an unknown profile it copies the old plots into the new profile's empty slots.
 */
package pers.XiaoShadiao.skydiao.utils.garden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/**
 * 花园地皮文件缓存
 *
 * <p>直接读取 configure plots GUI 的箱子（5 行 × 9 列），仅取中央正方形（横 2–6、纵 0–4
 * 共 25 槽）存入：name = 名称，
 * icon = 通过 NEU 反查出的 SkyBlock ID（用于从 NEU 库解析正确图标），
 * iconItem = 箱子槽位实际显示的原版物品注册 id（渲染优先用 NEU 解析出的 icon，作为兜底）。
 * 正中槽位（{@link #BARN_SLOT}）为谷仓占位，不记录。</p>
 *
 * <p>按 profileId 分文件存放。从未知档案切换到具体档案时，把内存中已有的地皮补入新档案的空位。</p>
 */
public final class GardenPlotsCache {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final GardenPlotsCache INSTANCE = new GardenPlotsCache();

    /** 中央正方形槽位数量（横 2–6、纵 0–4）。 */
    public static final int SLOT_COUNT = 25;
    /** 谷仓占位槽位 index（中央正方形正中）。 */
    public static final int BARN_SLOT = 12;

    /** 地皮序号（从 0 起）→ 中央正方形槽位 index；序号 0 对应谷仓槽位。 */
    private static final int[] PLOT_TO_SLOT = {12, 7, 11, 13, 17, 6, 8, 16, 18, 2, 10, 14, 22,
            1, 3, 5, 9, 15, 19, 21, 23, 0, 4, 20, 24};

    private static final Logger LOGGER = LogManager.getLogger("XSD GardenPlots");

    /**
     * Supplies the current profile id and the file that load and save use.
     */
    private final PlayerProfileStore profiles = new PlayerProfileStore("garden-plots");
    /**
     * Indexed by square slot, row * 5 + (col - 2); null means no record, and capture never writes
     * BARN_SLOT.
     */
    private final GardenPlot[] plots = new GardenPlot[SLOT_COUNT];
    private volatile boolean loaded;
    private volatile boolean dirty;
    /**
     * Only flushIfDirty updates this, so saves triggered by a profile switch do not reset the
     * throttle.
     */
    private long lastSaveTime;
    /**
     * File the array contents belong to; when it differs from the current file, ensureLoaded
     * clears the array before reading.
     */
    @Nullable
    private Path loadedFile;
    /** 数据版本号：加载/配置读取/图标调整时递增。 */
    private int revision;

    private GardenPlotsCache() {
    }

    /**
     * 单块地皮记录（4 字段，直接对应存储格式）。
     *
     * @param name       地皮名称
     * @param icon       SkyBlock ID（NEU 反查，主图标依据）
     * @param iconItem   槽位原版物品注册 id（渲染兜底）
     * @param customIcon 用户自定义 NEU 图标，null 表示用默认 {@code icon}
     */
    public record GardenPlot(String name, String icon, String iconItem, @Nullable String customIcon) {
        /**
         * Null strings become empty, so later isBlank checks and JSON writes never see null;
         * customIcon is kept as given.
         */
        public GardenPlot {
            name = name == null ? "" : name;
            icon = icon == null ? "" : icon;
            iconItem = iconItem == null ? "" : iconItem;
        }

        /** 仅替换自定义图标的副本，其余字段不变。 */
        public GardenPlot withCustomIcon(@Nullable String custom) {
            return new GardenPlot(name, icon, iconItem, custom);
        }

        @Nullable
        public String customIcon() {
            return customIcon;
        }
    }

    /** 由地皮序号（从 0 起）求中央正方形槽位；越界返回 -1。 */
    public static int slotForPlot(int plot) {
        // For example, plot 4 maps to slot 17, which is row 3, square column 2, GUI column 4 and
        // GUI slot 31.
        return (plot >= 0 && plot < PLOT_TO_SLOT.length) ? PLOT_TO_SLOT[plot] : -1;
    }

    /** 读取某一槽位的地皮（谷仓槽位无记录），未加载时触发加载。不可变值，调用方只读。 */
    @Nullable
    public GardenPlot plot(int slot) {
        ensureLoaded();
        // An out-of-range slot gives null rather than throwing.
        return (slot >= 0 && slot < plots.length) ? plots[slot] : null;
    }

    public int revision() {
        return revision;
    }

    /**
     * 解析某一地皮槽位的渲染图标：优先用 NEU 按 {@code icon}（SkyBlock ID）解出的物品（即
     * NEU 库内的正确图标），解析失败/无 icon 才回退 {@code iconItem}（箱子槽位原版物品
     * 注册 id）。谷仓槽位返回磁石；无记录返回空物品；都解析不出兜底屏障块。
     *
     * @param slot 中央正方形槽位 index（{@link #BARN_SLOT} 为谷仓占位）
     */
    public ItemStack itemFor(int slot) {
        // The barn is answered before any lookup, because capture never stores a record there.
        if (slot == BARN_SLOT) {
            return new ItemStack(Items.LODESTONE);
        }
        GardenPlot p = plot(slot);
        if (p == null) {
            return ItemStack.EMPTY;
        }
        // 用户自定义图标优先
        String custom = p.customIcon();
        // A blank custom icon falls back to the captured SkyBlock ID.
        String primary = (custom != null && !custom.isBlank()) ? custom : p.icon();
        // 主图标经 NEU 解析
        if (!primary.isBlank()) {
            NeuItemRepository.INSTANCE.ensureLoaded();
            ItemStack neu = NeuItemRepository.INSTANCE.createItemStack(primary);
            // A barrier from NEU counts as a failed lookup, so the vanilla fallback still gets a
            // chance.
            if (!neu.isEmpty() && !neu.is(Items.BARRIER)) {
                return neu;
            }
        }
        // 回退：箱子槽位原版物品注册 id
        if (!p.iconItem().isBlank()) {
            try {
                // Identifier.parse can throw on a malformed stored id; the catch turns that into
                // the barrier fallback.
                Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(p.iconItem())).orElse(Items.AIR);
                if (item != Items.AIR) {
                    return new ItemStack(item);
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when neither the NEU ID nor the stored registry id yields an item.
        return new ItemStack(Items.BARRIER);
    }

    /**
     * 捕获 configure plots GUI：直接读取箱子 5 行 × 9 列（只关心中央横 2–6、纵 0–4 的 25 槽），
     * 解析「xxx-<名称>」形式的物品名计入（未加载则先加载，保证续接旧档）；
     * 谷仓槽位不计入；空槽、红玻璃板/黑玻璃板、橡木按钮不计入；icon 通过 NEU 反查出 SkyBlock ID。
     * 读到的信息有变化时标脏。
     */
    public void captureConfigurePlots(ChestMenu menu) {
        ensureLoaded();
        boolean changed = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 2; col < 7; col++) {
                // BARN_SLOT 12 is square row 2, column 2 + 12 % 5 = 4, which is GUI slot 22.
                if (col == 2 + BARN_SLOT % 5 && row == BARN_SLOT / 5) {
                    continue;
                }
                int guiSlot = row * 9 + col;
                // A menu with fewer slots than expected is read only as far as it goes.
                if (guiSlot >= menu.slots.size()) {
                    continue;
                }
                ItemStack stack = menu.slots.get(guiSlot).getItem();
                // Filler panes and the button are skipped, so their slots keep any earlier record.
                if (stack.isEmpty() || stack.is(Items.STAINED_GLASS_PANE.red())
                        || stack.is(Items.STAINED_GLASS_PANE.black()) || stack.is(Items.OAK_BUTTON)) {
                    continue;
                }
                String base = ChatFormatting.stripFormatting(stack.getHoverName().getString());
                // The limit of 2 keeps later dashes in the name: "Plot - A-B" gives " A-B",
                // trimmed to "A-B".
                String[] parts = base.split("-", 2);
                if (parts.length < 2) {
                    continue;
                }
                // Converts back to square coordinates; row 1, column 3 gives slot 6.
                int slot = (row * 5) + (col - 2);
                String name = parts[1].trim();
                String icon = ToolList.getInstance().tryGetSkyblockItemId(stack);
                String iconItem = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                GardenPlot prev = plots[slot];
                // Carries over the user's custom icon, which the GUI cannot provide.
                GardenPlot next = new GardenPlot(name, icon, iconItem, prev == null ? null : prev.customIcon());
                // Record equality compares all four fields, so rereading an unchanged GUI neither
                // bumps revision nor marks dirty.
                if (!next.equals(prev)) {
                    plots[slot] = next;
                    changed = true;
                }
            }
        }
        if (changed) {
            revision++;
            dirty = true;
        }
    }

    /**
     * 设置某一槽位的自定义图标，传 null 或空白清除回默认。
     * 仅标脏，由 {@link #flushIfDirty()} 写盘。
     */
    public void setCustomIcon(int slot, @Nullable String internalName) {
        ensureLoaded();
        GardenPlot prev = (slot >= 0 && slot < plots.length) ? plots[slot] : null;
        if (prev == null) {
            return;
        }
        // Blank input clears the icon; otherwise the value is trimmed before comparing.
        String next = (internalName == null || internalName.isBlank()) ? null : internalName.trim();
        // Setting the same value is a no-op, avoiding a needless save.
        if (Objects.equals(prev.customIcon(), next)) {
            return;
        }
        plots[slot] = prev.withCustomIcon(next);
        revision++;
        dirty = true;
    }

    /**
     * 切换当前玩家档案：先保存未写盘的修改，再加载新档案自己的文件；档案不变则 no-op。
     * 若此前为未知档案，把内存中已有的地皮补入新档案的空位。
     */
    public void setProfileId(String newProfileId) {
        if (newProfileId == null || newProfileId.isBlank()) {
            return;
        }
        // Runs the identity check first, so a reset happens before comparing profile ids.
        ensureIdentity();
        // Lower-casing means ids that differ only in case do not trigger a switch.
        String next = newProfileId.toLowerCase(Locale.ROOT);
        if (next.equals(profiles.profileId())) {
            return;
        }
        // Saves before switching, so pending edits go to the old profile's file rather than the
        // new one.
        if (dirty && ToolList.mc.level != null) {
            save();
        }
        boolean fromUnknown = profiles.isUnknownProfile();
        // The snapshot must be taken before the array is cleared below.
        GardenPlot[] oldPlots = fromUnknown ? plots.clone() : null;
        // 档案切换：清空内存后改读新档案的文件
        profiles.setProfileId(next);
        Arrays.fill(plots, null);
        loaded = false;
        // Recording the new file here stops ensureLoaded from clearing and bumping revision a
        // second time.
        loadedFile = profiles.currentFile();
        dirty = false;
        revision++;
        ensureLoaded();
        if (oldPlots != null) {
            boolean changed = false;
            // Only empty slots are filled, so entries read from the new profile's file take
            // priority.
            for (int i = 0; i < plots.length; i++) {
                if (plots[i] == null && oldPlots[i] != null) {
                    plots[i] = oldPlots[i];
                    changed = true;
                }
            }
            if (changed) {
                dirty = true;
                revision++;
            }
        }
    }

    private void ensureIdentity() {
        // When the store reports a changed identity, every cached plot is dropped and must be
        // reloaded.
        if (profiles.ensureIdentity()) {
            Arrays.fill(plots, null);
            loaded = false;
            loadedFile = null;
            revision++;
        }
    }

    public void ensureLoaded() {
        ensureIdentity();
        // Outside a world nothing is read and loaded stays false, so a later call retries.
        if (loaded || ToolList.mc.level == null) {
            return;
        }
        Path path = profiles.currentFile();
        if (!path.equals(loadedFile)) {
            Arrays.fill(plots, null);
            loadedFile = path;
            revision++;
        }
        // A missing file counts as loaded with an empty array.
        if (!Files.exists(path)) {
            loaded = true;
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("plots");
            if (arr != null) {
                // Extra entries in the file are ignored; a short array leaves the remaining slots
                // null.
                for (int i = 0; i < Math.min(arr.size(), plots.length); i++) {
                    JsonElement element = arr.get(i);
                    // Non-object elements, such as the nulls save writes for empty slots, leave
                    // the slot empty.
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject object = element.getAsJsonObject();
                    plots[i] = new GardenPlot(
                            getString(object, "name"),
                            getString(object, "icon"),
                            getString(object, "iconItem"),
                            getStringOrNull(object, "customIcon"));
                }
            }
            loaded = true;
            revision++;
            LOGGER.info("已加载花园地皮缓存: {}", path);
        } catch (Exception e) {
            // A failed read still marks the cache loaded, so it is not reread on every call;
            // entries parsed before the error stay in place.
            loaded = true;
            LOGGER.warn("读取花园地皮缓存失败: {}", path, e);
        }
    }

    /** 写盘：有未保存修改且在世界中时才写；两次写盘至少间隔 1 秒。 */
    public void flushIfDirty() {
        if (!dirty || ToolList.mc.level == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttles disk writes; while the interval is not up, dirty stays set and a later call
        // writes.
        if (now - lastSaveTime < 1000) {
            return;
        }
        lastSaveTime = now;
        save();
    }

    private void save() {
        try {
            JsonArray arr = new JsonArray();
            for (GardenPlot plot : plots) {
                if (plot == null) {
                    // Empty slots are written as nulls so each array position keeps matching its
                    // slot index on reload.
                    arr.add(JsonNull.INSTANCE);
                    continue;
                }
                JsonObject object = new JsonObject();
                object.addProperty("name", plot.name());
                object.addProperty("icon", plot.icon());
                object.addProperty("iconItem", plot.iconItem());
                // customIcon is omitted when null; on reload, a missing key reads back as null.
                if (plot.customIcon() != null) {
                    object.addProperty("customIcon", plot.customIcon());
                }
                arr.add(object);
            }
            JsonObject root = new JsonObject();
            root.add("plots", arr);
            Path path = profiles.currentFile();
            // Creates the profile directory on first save.
            Files.createDirectories(path.getParent());
            Files.writeString(path, root.toString(), StandardCharsets.UTF_8);
            // On failure dirty stays set, so the next flush tries again.
            dirty = false;
        } catch (Exception e) {
            LOGGER.warn("保存花园地皮缓存失败: {}", profiles.currentFile(), e);
        }
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A missing or null key reads as an empty string, matching the record's normalization.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    @Nullable
    private static String getStringOrNull(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        String value = element.getAsString();
        // Blank values become null, matching how setCustomIcon treats a cleared icon.
        return value.isBlank() ? null : value;
    }
}
