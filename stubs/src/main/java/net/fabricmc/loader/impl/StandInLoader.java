// Stand-in for the host (Fabric Loader): not the real Fabric Loader.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** Reads the fabric.mod.json files on the class path, boots the game and runs the entrypoints. */
public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();
    private static boolean launched;
    private List<JsonObject> mods;
    private final Map<String, Object> instances = new HashMap<>();

    public static synchronized void launchClient() {
        if (launched) {
            return;
        }
        launched = true;
        Minecraft.boot(INSTANCE.getGameDir().toFile());
        for (ClientModInitializer init : INSTANCE.getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
    }

    /** Every fabric.mod.json on the class path, parsed. */
    public static List<JsonObject> readModJsons() {
        List<JsonObject> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    out.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("standin.gameDir", "")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        if (mods == null) {
            mods = readModJsons();
        }
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // This stub reads only the value and ignores any adapter, so the value must name a
                // class with a no-argument constructor, whereas Fabric Loader's default adapter
                // also accepts Class::member references.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                out.add(type.cast(instances.computeIfAbsent(name, StandInLoader::create)));
            }
        }
        return out;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
