/*
 * Prepares the game once per JVM for tests. The static initialiser zips the neurepo folder if it
 * exists, starts a data server over the dataserver resources with port 0, and points the mod's
 * download URLs at it through system properties. Only then does it launch the client, so the mod
 * reads the new URLs when it starts. The helpers join worlds, build Skyblock item stacks, edit the
 * config, read recorded chat and commands, and load classes again with fresh static state.
 */
package pers.XiaoShadiao.skydiao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import standin.DataServer;

/**
 * Starts the mod once per test JVM the way the game does (loader stand-in, mixins by the agent), with its
 * data servers pointed at a stand-in data server serving src/test/resources/dataserver.
 */
public final class TestHost {
    public static final DataServer DATA;

    static {
        try {
            // Path.of on the resource URI needs the resources to be plain files; a jar URI would
            // throw here.
            Path folder = Path.of(TestHost.class.getResource("/dataserver").toURI());
            Path repo = folder.resolveSibling("neurepo");
            // Rebuilt on every JVM start from the neurepo folder beside dataserver, into
            // dataserver as neurepo.zip, the name the neurepo property below points to.
            if (Files.isDirectory(repo)) {
                zip(repo, folder.resolve("neurepo.zip"));
            }
            DATA = DataServer.start(folder, 0);
        } catch (Exception e) {
            // Turns any setup failure into a failed class initialisation, so every use of TestHost
            // fails.
            throw new IllegalStateException(e);
        }
        String base = DATA.baseUrl();
        // Set before launchClient; NeuItemRepository, for one, copies its property into a static
        // field when its class initialises, so a later change would not reach it.
        System.setProperty("skydiao.url.prices", base + "prices");
        System.setProperty("skydiao.url.npcsell", base + "npcsell");
        System.setProperty("skydiao.url.catalog", base + "api/accessories");
        System.setProperty("skydiao.url.cosmetic", base + "cosmetics/v.json");
        System.setProperty("skydiao.url.neurepo", base + "neurepo.zip");
        StandInLoader.launchClient();
    }

    private TestHost() {
    }

    public static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** Closes any screen, joins a fresh world and answers the mod's /locraw with this Skyblock mode. */
    public static Minecraft joinSkyblock(String mode) {
        Minecraft mc = mc();
        mc.gui.setScreen(null);
        mc.joinWorld();
        // Example: mode combat_1 gives
        // {"server":"mini1A","gametype":"SKYBLOCK","mode":"combat_1"}.
        mc.receiveChat(Component.literal("{\"server\":\"mini1A\",\"gametype\":\"SKYBLOCK\",\"mode\":\"" + mode + "\"}"), false);
        return mc;
    }

    /** Sets one option in the config file and reloads it, as a player editing the file would. */
    public static void config(String name, Object value) {
        Path file = ConfigManager.getCustomConfigFileName("config.json").toPath();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only the named key is replaced and the rest of the file is kept. Gson turns the
            // value into the matching JSON type, so a boolean, number or list arrives as one.
            root.add(name, new Gson().toJsonTree(value));
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Rereads the whole file, so the change takes effect the same way as a hand edit.
        ConfigManager.load();
    }

    /** A Skyblock item: custom name, lore, and the Skyblock id (plus extra tags) in its custom data. */
    public static ItemStack item(Item item, int count, Component name, String id, CompoundTag extra, String... lore) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(DataComponents.CUSTOM_NAME, name);
        // extra is copied so adding id does not change the caller's tag; an id already in extra is
        // overwritten.
        CompoundTag tag = extra.copy();
        tag.putString("id", id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }

    public static ItemStack item(Item item, String name, String id) {
        // Count 1, no extra tags and no lore.
        return item(item, 1, Component.literal(name), id, new CompoundTag());
    }

    public static List<String> shownChat() {
        return mc().gui.getChat().getRecordedMessages().stream().map(Component::getString).toList();
    }

    public static List<String> sentCommands() {
        return mc().getConnection().sentCommands();
    }

    /** A class and its nested classes loaded anew, as at the next game start (their static state starts over). */
    public static Class<?> fresh(Class<?> type) throws ClassNotFoundException {
        String name = type.getName();
        ClassLoader parent = type.getClassLoader();
        // A child loader that defines every class whose name starts with the given name, which
        // covers its nested classes and any other class sharing that prefix, from the parent's
        // .class bytes, and passes everything else to the parent. Static state in those classes
        // starts over, while the classes they refer to are shared.
        return Class.forName(name, true, new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.startsWith(name)) return super.loadClass(className, resolve);
                Class<?> loaded = findLoadedClass(className);
                // A class this loader already defined is returned, because defining it twice would
                // throw LinkageError.
                if (loaded != null) return loaded;
                try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        });
    }

    private static void zip(Path folder, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(folder)) {
            // Sorted so the entries come in a fixed order. Entry names are paths relative to the
            // folder, such as items/A.json, which NeuItemRepository's pattern matches at the
            // archive's top level.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
    }
}
