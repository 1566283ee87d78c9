/*
 * Holds the mod's options as typed, named values with defaults. Each option adds itself to a
 * shared registry as the static fields initialise. load() walks that registry to write a file of
 * defaults on first run, or to read each named value back. Callers read an option through getValue
 * at any time; until load runs, or whenever a value is missing or bad, it holds its default.
 */
package pers.XiaoShadiao.skydiao.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's options. Values come from config.json in config_folder, which is written with the
 * defaults when missing; an option absent from the file keeps its default.
 */
public final class ConfigManager {
    private static final Logger LOGGER = LogManager.getLogger("XSD Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Must be declared before the option fields: static initialisers run in textual order, and
     * option() adds to this list, so it has to exist first. Its order is declaration order, which
     * is also the key order of a newly written file.
     */
    private static final List<Option<?>> OPTIONS = new ArrayList<>();

    /**
     * Resolves to a skydiao folder inside the game's config directory.
     */
    public static final File config_folder = FabricLoader.getInstance().getConfigDir().resolve("skydiao").toFile();

    public static final Option<Boolean> petLevelRender = option("petLevelRender", true);
    public static final Option<Boolean> betterStorage = option("betterStorage", true);
    public static final Option<Boolean> mythologicalMobESP = option("mythologicalMobESP", true);
    public static final Option<Boolean> dungeonautogfs = option("dungeonautogfs", false);
    public static final Option<Boolean> dungeonautogfsleap = option("dungeonautogfsleap", true);
    public static final Option<Boolean> dungeonautogfstnt = option("dungeonautogfstnt", true);
    public static final Option<Boolean> dungeonautogfsdecoy = option("dungeonautogfsdecoy", true);
    public static final Option<Boolean> dungeonautogfsenderpearl = option("dungeonautogfsenderpearl", true);
    public static final Option<Boolean> gardenPlots = option("gardenPlots", true);
    public static final Option<Boolean> gardenPlotsCloseScreen = option("gardenPlotsCloseScreen", true);
    public static final Option<Boolean> accessoryTooltip = option("accessoryTooltip", true);
    public static final Option<Boolean> itemPriceTooltip = option("itemPriceTooltip", true);
    public static final Option<Boolean> corpseProfitTracker = option("corpseProfitTracker", true);
    public static final Option<Boolean> rareDropDetector = option("rareDropDetector", true);
    public static final Option<Boolean> enablemusicplayersoundeffect = option("enablemusicplayersoundeffect", false);
    /** RGB. */
    public static final Option<Integer> etherwarpCanWarpPreviewColor = option("etherwarpCanWarpPreviewColor", 0x00FF00);
    public static final Option<Integer> etherwarpCannotWarpPreviewColor = option("etherwarpCannotWarpPreviewColor", 0xFF0000);
    /** 0..1. */
    public static final Option<Double> etherwarpCanWarpPreviewColorAlpha = option("etherwarpCanWarpPreviewColorAlpha", 1.0D);
    public static final Option<Double> etherwarpCannotWarpPreviewColorAlpha = option("etherwarpCannotWarpPreviewColorAlpha", 1.0D);
    /** 0..100. */
    public static final Option<Integer> xsdmusicvolume = option("xsdmusicvolume", 50);

    private ConfigManager() {
    }

    /**
     * Only builds the path; it neither creates the folder nor checks that the file exists.
     */
    public static File getCustomConfigFileName(String name) {
        return new File(config_folder, name);
    }

    /** Reads the config file, or writes it with the defaults when it does not exist. */
    public static void load() {
        Path file = getCustomConfigFileName("config.json").toPath();
        try {
            // First run: the defaults are written out and the method returns, so every option
            // keeps its default value. An existing file is never rewritten, so an option added
            // later exists only in memory until someone writes it into the file.
            if (!Files.exists(file)) {
                JsonObject root = new JsonObject();
                for (Option<?> option : OPTIONS) {
                    root.add(option.name, GSON.toJsonTree(option.defaultValue));
                }
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
                return;
            }
            // If the file's top level is not a JSON object, getAsJsonObject throws, the catch
            // below logs it, and no option is changed.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Option<?> option : OPTIONS) {
                JsonElement element = root.get(option.name);
                // A key that is missing or set to null keeps the option's current value.
                if (element != null && !element.isJsonNull()) {
                    option.read(element);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("读取配置失败: {}", file, e);
        }
    }

    private static <T> Option<T> option(String name, T defaultValue) {
        Option<T> option = new Option<>(name, defaultValue);
        OPTIONS.add(option);
        return option;
    }

    public static final class Option<T> {
        private final String name;
        private final T defaultValue;
        /**
         * Volatile because load may write it on one thread while render or tick code reads it on
         * another.
         */
        private volatile T value;

        private Option(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T getValue() {
            return value;
        }

        @SuppressWarnings("unchecked")
        private void read(JsonElement element) {
            try {
                value = (T) GSON.fromJson(element, defaultValue.getClass());
            } catch (Exception e) {
                LOGGER.warn("配置项 {} 无效, 使用默认值", name, e);
            }
        }
    }
}
