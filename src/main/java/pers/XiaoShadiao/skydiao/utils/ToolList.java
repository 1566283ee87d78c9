/*
 * Shared client helpers: chat and command sending, Skyblock item id extraction from custom data, a
 * block raycast, HTTP GET, MD5 file checks and a daemon thread pool. The instance holds the
 * logger; everything else is static or stateless. addThreadedTask returns ThreadedTask, whose
 * future the downloader and other callers block on.
 */
package pers.XiaoShadiao.skydiao.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ToolList {
    private static final ToolList INSTANCE = new ToolList();
    private static final List<String> PET_RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC");
    /**
     * A cached pool creates a thread whenever none is idle, so tasks that wait on other pool tasks
     * do not run out of threads; daemon threads never keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "skydiao-task");
        thread.setDaemon(true);
        return thread;
    });

    public static final Minecraft mc = Minecraft.getInstance();
    public final Logger log = LogManager.getLogger("Skydiao");

    public static ToolList getInstance() {
        return INSTANCE;
    }

    public String deleteColorCode(String text) {
        // Removes each § with the character after it: "§aHi §7there" becomes "Hi there". Null
        // gives an empty string.
        return text == null ? "" : text.replaceAll("§.", "");
    }

    private static CompoundTag customData(ItemStack stack) {
        // With no stack or no custom data an empty tag is used, so the getters below fall back to
        // their defaults.
        CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** The Skyblock id from the stack's custom data, "" when none. */
    public String tryGetSkyblockItemId(ItemStack stack) {
        return customData(stack).getStringOr("id", "");
    }

    /**
     * The id the price data uses: ENCHANTMENT_<NAME>_<LEVEL> for a book with one enchantment,
     * <TYPE>;<rarity index> for a pet, else the Skyblock id.
     */
    public String tryGetSkyblockItemApiId(ItemStack stack) {
        CompoundTag tag = customData(stack);
        String id = tag.getStringOr("id", "");
        if ("ENCHANTED_BOOK".equals(id)) {
            CompoundTag enchantments = tag.getCompoundOrEmpty("enchantments");
            // A book with exactly one enchantment, such as {sharpness: 5}, gives
            // ENCHANTMENT_SHARPNESS_5. With none or several, it keeps the plain ENCHANTED_BOOK id.
            if (enchantments.keySet().size() == 1) {
                String name = enchantments.keySet().iterator().next();
                return "ENCHANTMENT_" + name.toUpperCase(Locale.ROOT) + "_" + enchantments.getIntOr(name, 0);
            }
        } else if ("PET".equals(id)) {
            try {
                JsonObject petInfo = JsonParser.parseString(tag.getStringOr("petInfo", "")).getAsJsonObject();
                // The tier's position in PET_RARITIES is the suffix: a LEGENDARY pet of type TIGER
                // gives TIGER;4. An unknown tier gives -1 and the plain id.
                int rarity = PET_RARITIES.indexOf(petInfo.get("tier").getAsString());
                if (rarity >= 0) {
                    return petInfo.get("type").getAsString() + ";" + rarity;
                }
            } catch (Exception ignored) {
                // No readable pet info: the plain id is used.
            }
        }
        return id;
    }

    /** Walks the blocks along the segment; the first one that is not air is hit. */
    public BlockHitResult predictPlayerAimBlock(Vec3 from, Vec3 to) {
        // Grid traversal along the segment: each step moves into whichever neighbouring block the
        // ray reaches first. Example: from.x 0.25 and d.x 2 give deltaX 0.5 and a first crossing
        // at maxX = 0.75 * 0.5 = 0.375.
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(d.x), stepY = (int) Math.signum(d.y), stepZ = (int) Math.signum(d.z);
        // t runs from 0 (from) to 1 (to); tMax is where the ray crosses the next block face.
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double maxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * deltaX;
        double maxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * deltaY;
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * deltaZ;
        double t = 0;
        // UP is the face reported when the start block itself is solid, since no face has been
        // crossed yet.
        Direction face = Direction.UP;
        // The loop stops once the next crossing lies past the end point (t > 1), or when there is
        // no level; both end in a miss.
        while (t <= 1 && mc.level != null) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!mc.level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(d.scale(t)), face, pos, false);
            }
            // On a tie the Y or Z branch wins. An axis with zero step keeps MAX_VALUE, so it is
            // never chosen while another axis moves.
            if (maxX < maxY && maxX < maxZ) {
                t = maxX;
                maxX += deltaX;
                x += stepX;
                // The face reported is the side entered: moving toward +x enters the next block
                // through its west face.
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY < maxZ) {
                t = maxY;
                maxY += deltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                maxZ += deltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        // With no solid block found, a miss is returned at the end point with the last face
        // crossed.
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }

    /** A leading "/" sends a command, anything else is chat. */
    public static void sendChatMessage(String message) {
        ClientPacketListener connection = mc.getConnection();
        // With no connection, such as on the title screen, the message is dropped without error.
        if (connection == null) {
            return;
        }
        if (message.startsWith("/")) {
            // The leading slash is removed because sendCommand takes the command without it.
            connection.sendCommand(message.substring(1));
        } else {
            connection.sendChat(message);
        }
    }

    public static void printChatMessage(Component message) {
        mc.gui.getChat().addMessage(message);
    }

    public static boolean isInSkyblock() {
        return StatusManager.get().isInSkyblock();
    }

    /**
     * Both overloads submit to the shared daemon pool and return at once; the work's result or
     * failure is read from ThreadedTask.future.
     */
    public static <T> ThreadedTask<T> addThreadedTask(Callable<T> task) {
        return new ThreadedTask<>(EXECUTOR.submit(task));
    }

    public static <T> ThreadedTask<T> addThreadedTask(Runnable task, T result) {
        return new ThreadedTask<>(EXECUTOR.submit(task, result));
    }

    /** The body of an HTTP GET; throws unless the status is 200. */
    public InputStream makeReqToURL(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode performs the request, so the timeouts above must already be set.
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + status + ": " + url);
        }
        // The caller owns the returned stream and must close it; a non-200 status disconnects and
        // throws before any body is handed out.
        return connection.getInputStream();
    }

    public boolean verifyFileWithMD5(File file, String md5) {
        // A null file or hash, or a path that is not a regular file, counts as a mismatch.
        if (file == null || md5 == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            // The digest is formatted as lowercase hex and compared ignoring case, so upper-case
            // expected hashes match too.
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(md5);
        } catch (Exception e) {
            log.warn("MD5 校验失败: {}", file, e);
            return false;
        }
    }

    public static final class ThreadedTask<T> {
        public final Future<T> future;

        private ThreadedTask(Future<T> future) {
            this.future = future;
        }
    }
}
