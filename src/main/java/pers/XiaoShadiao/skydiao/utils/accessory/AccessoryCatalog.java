/*
 * Keeps an in-memory map from accessory internal name to family, tier and origin, plus the highest
 * tier seen per family, fetched from a remote JSON endpoint and mirrored to a local cache file.
 * init loads the disk cache first, then starts a daemon thread that refreshes at once and again
 * six hours after each run ends. A refresh sends the last ETag as If-None-Match; only a 200 whose
 * items object yields at least one entry replaces the maps, after which the raw body and new ETag
 * are written back to disk. Readers get volatile references to immutable maps, so each swap
 * becomes visible without locking.
 */
package pers.XiaoShadiao.skydiao.utils.accessory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pers.XiaoShadiao.skydiao.config.ConfigManager;

/**
 * 配件目录 {@code GET /api/accessories} 的客户端。
 * ETag 定时轮询（6 小时）+ 本地磁盘缓存，无网络时使用上次拉取的数据。
 */
public final class AccessoryCatalog {
    private static final Logger LOGGER = LogManager.getLogger("XSD Accessory");
    /**
     * The endpoint can be overridden with the skydiao.url.catalog system property.
     */
    private static final String URL = System.getProperty("skydiao.url.catalog", "https://catalog.example/api/accessories");
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 6L * 60 * 60 * 1000;

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Never mutated; refresh and loadFromDisk replace the whole map with a Map.copyOf result.
     */
    private static volatile Map<String, Entry> items = Map.of();
    private static volatile Map<String, Integer> familyMaxTier = Map.of();
    private static volatile String etag;
    private static volatile String updatedAt = "";
    private static volatile boolean loaded;
    /**
     * A non-null executor marks init as done; only touched under the class lock in init.
     */
    private static ScheduledExecutorService executor;

    /** family 为 null 表示不属于任何 family。 */
    public record Entry(String family, int tier, String origin) {
        public boolean hasFamily() {
            return family != null && !family.isBlank();
        }

        /** 该配件的来源是否为 RIFT。 */
        public boolean isRift() {
            return "RIFT".equals(origin);
        }
    }

    private AccessoryCatalog() {}

    public static synchronized void init() {
        // Later calls return at once, so only one polling thread is ever started.
        if (executor != null) return;
        ensureLoaded();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "skydiao-accessory");
            thread.setDaemon(true);
            return thread;
        });
        // First network refresh runs right away instead of after the first six-hour delay.
        executor.execute(AccessoryCatalog::runSafely);
        // With a fixed delay the next run starts six hours after the previous one finishes, so
        // slow requests never overlap.
        executor.scheduleWithFixedDelay(AccessoryCatalog::runSafely, REFRESH_INTERVAL_MS,
                REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** 确保本地缓存已加载（无网络也可使用上次拉取的数据）。 */
    public static void ensureLoaded() {
        // Double-checked with the volatile flag; it is set before loading, so a failed disk read
        // is not retried.
        if (loaded) return;
        synchronized (AccessoryCatalog.class) {
            if (loaded) return;
            loaded = true;
            loadFromDisk();
        }
    }

    public static boolean isReady() {
        // Ready once at least one item came from either the disk cache or the network.
        return !items.isEmpty();
    }

    public static Entry get(String internalName) {
        if (internalName == null || internalName.isEmpty()) return null;
        return items.get(internalName);
    }

    /** 某 family 的全局最高档（来自目录）。未知返回 0。 */
    public static int maxTier(String family) {
        if (family == null) return 0;
        return familyMaxTier.getOrDefault(family, 0);
    }

    public static String updatedAt() {
        return updatedAt;
    }

    public static Path cachePath() {
        return ConfigManager.config_folder.toPath().resolve("accessories.json");
    }

    /**
     * Catches Throwable because an exception escaping a scheduleWithFixedDelay task would cancel
     * every later run.
     */
    private static void runSafely() {
        try {
            refresh();
        } catch (Throwable throwable) {
            LOGGER.warn("配件目录刷新失败", throwable);
        }
    }

    private static void refresh() {
        try {
            var builder = HttpRequest.newBuilder(URI.create(URL))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", "skydiao-accessory/1.0")
                    .GET();
            // Read once into a local so the volatile field is not read twice between the check and
            // the header.
            String currentEtag = etag;
            if (currentEtag != null && !currentEtag.isEmpty()) {
                builder.header("If-None-Match", currentEtag);
            }
            HttpResponse<String> response = HTTP_CLIENT.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // 304 means the server copy still matches the ETag, so the current maps stay.
            if (response.statusCode() == 304) return;
            if (response.statusCode() == 503) {
                LOGGER.warn("配件目录后端数据尚未就绪 (503)");
                return;
            }
            if (response.statusCode() != 200) {
                LOGGER.warn("获取配件目录失败: HTTP {}", response.statusCode());
                return;
            }

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            Map<String, Entry> parsed = parse(root);
            // Keeps the old data and also the old ETag, so the next request is again conditional
            // on the previous version.
            if (parsed.isEmpty()) {
                LOGGER.warn("配件目录响应缺少 items，保留旧数据");
                return;
            }
            Map<String, Integer> maxTiers = computeFamilyMaxTier(parsed);
            items = Map.copyOf(parsed);
            familyMaxTier = Map.copyOf(maxTiers);
            updatedAt = stringOr(root, "updatedAt", "");
            // A response without an ETag header clears it, making the next request unconditional.
            etag = response.headers().firstValue("ETag").orElse(null);
            // Runs after etag is assigned, since saveToDisk writes that field into the cache file.
            saveToDisk(response.body());
            LOGGER.info("配件目录已更新: {} 项, {} 个 family, 版本 {}", parsed.size(), maxTiers.size(), updatedAt);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread can see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.warn("获取配件目录失败", e);
        }
    }

    /**
     * Non-object values are skipped, tier defaults to 0 and a blank family becomes null. Example:
     * {"A":{"family":"X","tier":2},"B":{"family":" ","tier":1}} yields A(X,2,null) and
     * B(null,1,null).
     */
    private static Map<String, Entry> parse(JsonObject root) {
        JsonElement itemsElement = root.get("items");
        if (itemsElement == null || !itemsElement.isJsonObject()) return Map.of();
        Map<String, Entry> parsed = new HashMap<>();
        for (Map.Entry<String, JsonElement> mapEntry : itemsElement.getAsJsonObject().entrySet()) {
            if (!mapEntry.getValue().isJsonObject()) continue;
            JsonObject object = mapEntry.getValue().getAsJsonObject();
            String family = stringOrNull(object, "family");
            int tier = intOr(object, "tier", 0);
            String origin = stringOrNull(object, "origin");
            parsed.put(mapEntry.getKey(),
                    new Entry(family == null || family.isBlank() ? null : family, tier, origin));
        }
        return parsed;
    }

    /**
     * Entries without a family are ignored; merge with Math::max keeps the largest tier, so tiers
     * 1, 3, 2 in family X give X=3.
     */
    private static Map<String, Integer> computeFamilyMaxTier(Map<String, Entry> parsed) {
        Map<String, Integer> maxTiers = new HashMap<>();
        for (Entry entry : parsed.values()) {
            if (!entry.hasFamily()) continue;
            maxTiers.merge(entry.family(), entry.tier(), Math::max);
        }
        return maxTiers;
    }

    /**
     * The cache file holds {"etag":..., "payload":<raw server body>}, so payload is parsed exactly
     * like a live response.
     */
    private static void loadFromDisk() {
        Path path = cachePath();
        if (!Files.exists(path)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            etag = stringOrNull(root, "etag");
            // Gson returns null for an absent key and throws on a non-object, which the catch
            // below logs.
            JsonObject payload = root.getAsJsonObject("payload");
            if (payload == null) return;
            Map<String, Entry> parsed = parse(payload);
            if (parsed.isEmpty()) return;
            items = Map.copyOf(parsed);
            familyMaxTier = Map.copyOf(computeFamilyMaxTier(parsed));
            updatedAt = stringOr(payload, "updatedAt", "");
            LOGGER.info("已加载本地配件目录: {} 项", parsed.size());
        } catch (Exception e) {
            LOGGER.warn("读取本地配件目录失败: {}", path, e);
        }
    }

    private static void saveToDisk(String payload) {
        try {
            JsonObject root = new JsonObject();
            // The etag property is left out when no ETag is known.
            if (etag != null) root.addProperty("etag", etag);
            root.add("payload", JsonParser.parseString(payload).getAsJsonObject());
            Path path = cachePath();
            Files.createDirectories(path.getParent());
            // Writing to a sibling .tmp file and then moving it means an interrupted write never
            // leaves a partial cache file in place.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, root.toString(), StandardCharsets.UTF_8);
            try {
                // Filesystems without atomic moves fall back to a plain replacing move.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicUnsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.warn("保存配件目录缓存失败", e);
        }
    }

    private static String stringOr(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // getAsString throws on arrays or objects; callers' catch blocks handle that.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static String stringOrNull(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int intOr(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        try {
            // Non-numeric values fall back instead of failing the whole parse.
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (Exception e) {
            return fallback;
        }
    }
}
