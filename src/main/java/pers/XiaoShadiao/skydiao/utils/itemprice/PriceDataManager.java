/*
 * A background price cache: one daemon scheduler thread polls the bazaar, lowest BIN, 1- and 3-day
 * BIN average and NPC sell price endpoints, parses each JSON reply into a fresh map, and swaps an
 * immutable copy into a volatile static field that any thread reads through lookups that tolerate
 * null input. All fetches go through getJson, which sends a stored ETag and returns null on 304 or
 * failure, so a refresh that gets null keeps the previous map. init must run once before any data
 * arrives. Until a refresh succeeds, lookups return null and the ready checks return false.
 */
package pers.XiaoShadiao.skydiao.utils.itemprice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pers.XiaoShadiao.skydiao.utils.FetchFailureNotifier;

/**
 * 价格数据管理器
 *
 * <p>负责定时拉取价格数据：
 * <ul>
 *   <li>Bazaar：/api/bazaar，60s 刷新</li>
 *   <li>Lowest BIN：/api/auctions/lowestbins，600s 刷新</li>
 *   <li>Lowest BIN 1 日 / 3 日均值：/api/auctions/lowestbins/average，600s 刷新</li>
 *   <li>Hypixel NPC 回收价：600s 刷新</li>
 * </ul>
 *
 * <p>使用 ETag 缓存减少带宽。
 */
public final class PriceDataManager {

    private static final Logger LOGGER = LogManager.getLogger("XSD PriceData");

    /**
     * The property is read once, at class initialization, so setting it later has no effect on
     * these URLs.
     */
    private static final String BASE_URL = System.getProperty("skydiao.url.prices", "https://prices.example");
    private static final String BAZAAR_URL = BASE_URL + "/api/bazaar";
    private static final String LOWEST_BINS_URL = BASE_URL + "/api/auctions/lowestbins";
    private static final String AVERAGE_1D_URL = BASE_URL + "/api/auctions/lowestbins/average?days=1";
    private static final String AVERAGE_3D_URL = BASE_URL + "/api/auctions/lowestbins/average?days=3";
    private static final String NPC_SELL_URL = System.getProperty("skydiao.url.npcsell", "https://api.hypixel.net/v2/resources/skyblock/items");

    /**
     * These are delays between the end of one run and the start of the next. All tasks share one
     * thread, so a slow auction fetch pushes back the next bazaar refresh.
     */
    private static final long BAZAAR_INTERVAL_MS = 60_000L;
    private static final long AUCTION_INTERVAL_MS = 600_000L;
    private static final long NPC_SELL_INTERVAL_MS = 600_000L;
    /**
     * With a single refresh thread, one stalled request can hold up every other refresh for up to
     * this long.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofMinutes(3);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(3);

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .build();

    /** ETag 缓存：URL → ETag，304 表示无变化 */
    private static final Map<String, String> ETAGS = new ConcurrentHashMap<>();

    // ==================== 缓存 ====================

    // 以下缓存字段由定时线程整体替换，
    // volatile 保证替换对其他线程可见，
    // 不同 Map 之间不保证一致。
    /** Bazaar 商品数据：productId → BazaarProduct */
    private static volatile Map<String, BazaarProduct> bazaar = Map.of();
    /** Bazaar Shard 显示名索引：displayName → productId（仅 SHARD_ 开头的 ID） */
    private static volatile Map<String, String> shardIdsByDisplayName = Map.of();
    /** Bazaar 数据更新时间戳 */
    private static volatile long bazaarUpdatedAt = 0L;

    /** Lowest BIN 当前价格：productId → price */
    private static volatile Map<String, Double> lowestBins = Map.of();
    /** Lowest BIN 更新时间戳 */
    private static volatile long lowestBinsUpdatedAt = 0L;

    /** Lowest BIN 1 日均值：productId → avgPrice */
    private static volatile Map<String, Double> average1Day = Map.of();
    /** Lowest BIN 3 日均值：productId → avgPrice */
    private static volatile Map<String, Double> average3Day = Map.of();
    /** Lowest BIN 均值更新时间戳 */
    private static volatile long averageUpdatedAt = 0L;

    /** Hypixel NPC 回收价：productId → sellPrice */
    private static volatile Map<String, Double> npcSellPrices = Map.of();
    /** Hypixel NPC 回收价更新时间戳 */
    private static volatile long npcSellUpdatedAt = 0L;

    /**
     * A non-null value marks the manager as started; it is only read and written inside the
     * synchronized init.
     */
    private static ScheduledExecutorService executor;

    private PriceDataManager() {}

    /**
     * The Double fields are null when the JSON omits the field or sets it to null, while volumes
     * and order counts fall back to 0.
     */
    public record BazaarProduct(
            String name,
            Double bestAsk,
            Double bestBid,
            Double weightedBuyPrice,
            Double weightedSellPrice,
            long buyVolume,
            long sellVolume,
            int buyOrders,
            int sellOrders
    ) {
    }

    /**
     * 初始化定时刷新任务（幂等）。
     */
    public static synchronized void init() {
        if (executor != null) {
            return;
        }
        // The daemon flag keeps this thread from holding the JVM open at shutdown.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "skydiao-price-data");
            thread.setDaemon(true);
            return thread;
        });
        // This full load runs at once, but each periodic task first fires only after one interval.
        // For example, the first bazaar repeat comes 60 s after init, or later if this load is
        // still running on the single thread.
        executor.execute(() -> runSafely(PriceDataManager::refreshAll));
        // Each task is wrapped in runSafely because ScheduledExecutorService cancels all later
        // runs of a periodic task once it throws.
        executor.scheduleWithFixedDelay(() -> runSafely(PriceDataManager::refreshBazaar),
                BAZAAR_INTERVAL_MS, BAZAAR_INTERVAL_MS, TimeUnit.MILLISECONDS);
        executor.scheduleWithFixedDelay(() -> runSafely(PriceDataManager::refreshAuctions),
                AUCTION_INTERVAL_MS, AUCTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
        executor.scheduleWithFixedDelay(() -> runSafely(PriceDataManager::refreshNpcSellPrices),
                NPC_SELL_INTERVAL_MS, NPC_SELL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    // ==================== 查询接口 ====================

    /** 获取 Bazaar 商品数据，不存在返回 null */
    public static BazaarProduct getBazaarProduct(String apiId) {
        // The caches are immutable maps from Map.of or Map.copyOf, whose get throws on a null key,
        // so this guard is needed as well as cheap.
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        return bazaar.get(apiId);
    }

    /** 获取 Lowest BIN 当前价格，不存在返回 null */
    public static Double getLowestBin(String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        return lowestBins.get(apiId);
    }

    /** 获取 Lowest BIN 1 日均值，不存在返回 null */
    public static Double getAverage1Day(String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        return average1Day.get(apiId);
    }

    /** 获取 Lowest BIN 3 日均值，不存在返回 null */
    public static Double getAverage3Day(String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        return average3Day.get(apiId);
    }

    /** 获取 Hypixel NPC 回收价，不存在返回 null */
    public static Double getNpcSellPrice(String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        return npcSellPrices.get(apiId);
    }

    /** 通过显示名查找 Shard 的 Bazaar productId；未命中时去掉末尾的 " shard" 再查找。 */
    public static String getShardBazaarIdByDisplayName(String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            return null;
        }
        // Keys are lowercased with the same locale in refreshBazaar. For example, "Foo Shard"
        // becomes "foo shard", misses the index, and is retried below as "foo".
        String key = displayName.toLowerCase(Locale.ENGLISH);
        String id = shardIdsByDisplayName.get(key);
        if (id != null) {
            return id;
        }
        if (key.endsWith(" shard")) {
            // The trim also removes extra spaces before the suffix, so "foo  shard" still reduces
            // to "foo".
            return shardIdsByDisplayName.get(key.substring(0, key.length() - " shard".length()).trim());
        }
        return null;
    }

    /**
     * 按优先级查询价格：Bazaar → Lowest BIN 3 日均价 → Lowest BIN。
     *
     * @param useBazaarBuyPrice Bazaar 命中时使用加权买入价格；否则使用最高买单价格
     * @param useAuctionAverage 启用后，Bazaar 未命中时优先使用 Lowest BIN 3 日均价
     */
    public static Double getPrice(String apiId, boolean useBazaarBuyPrice, boolean useAuctionAverage) {
        if (apiId == null || apiId.isEmpty()) {
            return null;
        }
        // A bazaar hit returns the chosen field as it is. A product whose chosen price is null
        // therefore yields null, and the auction maps are not consulted.
        BazaarProduct product = bazaar.get(apiId);
        if (product != null) {
            return useBazaarBuyPrice ? product.weightedBuyPrice() : product.bestBid();
        }
        // For example, with both flags false, an item absent from the bazaar goes straight to the
        // current lowest BIN and skips the 3-day average.
        if (useAuctionAverage) {
            Double average = average3Day.get(apiId);
            if (average != null) {
                return average;
            }
        }
        return lowestBins.get(apiId);
    }

    /** Bazaar 缓存是否已有数据 */
    public static boolean isBazaarReady() {
        // An empty products object from a successful fetch also leaves this false.
        return !bazaar.isEmpty();
    }

    /** Lowest BIN 缓存是否已有数据 */
    public static boolean isAuctionDataReady() {
        return !lowestBins.isEmpty();
    }

    /**
     * The bazaar and lowest BIN timestamps come from the server's updatedAt when present,
     * otherwise local time. All four stay 0 until the first successful parse.
     */
    public static long getBazaarUpdatedAt() {
        return bazaarUpdatedAt;
    }

    public static long getLowestBinsUpdatedAt() {
        return lowestBinsUpdatedAt;
    }

    public static long getAverageUpdatedAt() {
        return averageUpdatedAt;
    }

    public static long getNpcSellUpdatedAt() {
        return npcSellUpdatedAt;
    }

    // ==================== 拉取 ====================

    private static void refreshAll() {
        // getJson failures only make a step return early. An exception while parsing bazaar
        // fields, though, escapes and skips the auction and NPC steps until their own scheduled
        // runs.
        refreshBazaar();
        refreshAuctions();
        refreshNpcSellPrices();
    }

    private static void refreshBazaar() {
        JsonObject root = getJson(BAZAAR_URL);
        if (root == null) {
            return;
        }
        // A products value that is not an object throws here, and the exception is caught by
        // runSafely.
        JsonObject productsObj = root.getAsJsonObject("products");
        if (productsObj == null) {
            LOGGER.warn("Bazaar 响应缺少 products 字段");
            return;
        }
        // Fresh maps are filled first and published only at the end, so readers never see a partly
        // built map.
        Map<String, BazaarProduct> parsed = new HashMap<>();
        Map<String, String> parsedShardNames = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : productsObj.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject obj = entry.getValue().getAsJsonObject();
            String productId = entry.getKey();
            String productName = stringOr(obj, "name", "");
            parsed.put(productId, new BazaarProduct(
                    productName,
                    doubleOrNull(obj, "bestAsk"),
                    doubleOrNull(obj, "bestBid"),
                    doubleOrNull(obj, "weightedBuyPrice"),
                    doubleOrNull(obj, "weightedSellPrice"),
                    longOr(obj, "buyVolume", 0L),
                    longOr(obj, "sellVolume", 0L),
                    intOr(obj, "buyOrders", 0),
                    intOr(obj, "sellOrders", 0)
            ));
            // Only IDs with the prefix whose names also carry the "Shard " prefix are indexed,
            // under the rest of the name in lowercase. For example, SHARD_X named "Shard Foo" is
            // indexed as "foo". When two products share a name, the later one wins.
            if (productId.startsWith("SHARD_") && productName.startsWith("Shard ")) {
                parsedShardNames.put(productName.substring("Shard ".length()).toLowerCase(Locale.ENGLISH), productId);
            }
        }
        // This is checked before the swap, so the load message is logged whenever the previous map
        // was empty.
        boolean firstLoad = bazaar.isEmpty();
        bazaar = Map.copyOf(parsed);
        // The two bazaar maps are assigned separately, so a reader may briefly pair new products
        // with the old shard index.
        shardIdsByDisplayName = Map.copyOf(parsedShardNames);
        bazaarUpdatedAt = longOr(root, "updatedAt", System.currentTimeMillis());
        if (firstLoad) {
            LOGGER.info("Bazaar 价格已加载: {} 个物品", parsed.size());
        }
    }

    /**
     * Each average is applied on its own. If the 3-day fetch fails or returns 304, the old 3-day
     * map stays while the 1-day map updates. The timestamp moves if either average changed.
     */
    private static void refreshAuctions() {
        refreshLowestBins();
        Map<String, Double> day1 = fetchPriceMap(AVERAGE_1D_URL, "items");
        Map<String, Double> day3 = fetchPriceMap(AVERAGE_3D_URL, "items");
        boolean changed = false;
        if (day1 != null) {
            average1Day = Map.copyOf(day1);
            changed = true;
        }
        if (day3 != null) {
            average3Day = Map.copyOf(day3);
            changed = true;
        }
        if (changed) {
            averageUpdatedAt = System.currentTimeMillis();
        }
    }

    private static void refreshLowestBins() {
        JsonObject root = getJson(LOWEST_BINS_URL);
        if (root == null) {
            return;
        }
        // This returns null when items is missing or not an object, which is different from an
        // empty map.
        Map<String, Double> parsed = parsePriceMap(root, "items");
        if (parsed == null) {
            LOGGER.warn("Lowest BIN 响应缺少 items 字段");
            return;
        }
        boolean firstLoad = lowestBins.isEmpty();
        lowestBins = Map.copyOf(parsed);
        lowestBinsUpdatedAt = longOr(root, "updatedAt", System.currentTimeMillis());
        if (firstLoad) {
            LOGGER.info("Lowest BIN 已加载: {} 个物品", parsed.size());
        }
    }

    private static void refreshNpcSellPrices() {
        JsonObject root = getJson(NPC_SELL_URL);
        if (root == null) {
            return;
        }
        // A non-array items value throws here rather than returning null.
        JsonArray items = root.getAsJsonArray("items");
        if (items == null) {
            LOGGER.warn("Hypixel items 响应缺少 items 字段");
            return;
        }
        Map<String, Double> parsed = new HashMap<>();
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String id = stringOr(item, "id", "");
            if (id.isEmpty()) {
                continue;
            }
            JsonElement price = item.get("npc_sell_price");
            if (price == null || price.isJsonNull()) {
                continue;
            }
            // Zero, negative and non-numeric prices are dropped, so an item with a 0 sell price
            // reads as absent and its lookup returns null.
            try {
                double value = price.getAsDouble();
                if (value > 0) {
                    parsed.put(id, value);
                }
            } catch (Exception ignored) {
            }
        }
        boolean firstLoad = npcSellPrices.isEmpty();
        npcSellPrices = Map.copyOf(parsed);
        // Local time is used because this response's own timestamp is not read.
        npcSellUpdatedAt = System.currentTimeMillis();
        if (firstLoad) {
            LOGGER.info("NPC 回收价已加载: {} 个物品", parsed.size());
        }
    }

    /** 通用拉取：读取 root 中字段名为 fieldName 的对象，返回 productId→double 映射 */
    private static Map<String, Double> fetchPriceMap(String url, String fieldName) {
        // Null here covers three cases: a failed request, a 304, and a missing or non-object
        // field. fetchPriceMap's caller keeps its old map in all of them.
        JsonObject root = getJson(url);
        if (root == null) {
            return null;
        }
        return parsePriceMap(root, fieldName);
    }

    /**
     * Entries that getAsDouble cannot convert are skipped one by one instead of failing the whole
     * map.
     */
    private static Map<String, Double> parsePriceMap(JsonObject root, String fieldName) {
        JsonElement itemsElement = root.get(fieldName);
        if (itemsElement == null || !itemsElement.isJsonObject()) {
            return null;
        }
        Map<String, Double> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : itemsElement.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            try {
                result.put(entry.getKey(), value.getAsDouble());
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /** 带 ETag 的 HTTP GET 请求。返回 null 表示失败或 304（无变化） */
    private static JsonObject getJson(String url) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", "Skydiao-Client")
                    .GET();
            // ETags are keyed by the full URL, query included, so the 1-day and 3-day averages
            // each keep their own.
            String etag = ETAGS.get(url);
            if (etag != null) {
                builder.header("If-None-Match", etag);
            }
            HttpResponse<String> response = HTTP_CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A 304 counts as a success for the failure notifier but returns null, so the caller
            // keeps the cache it already has.
            if (response.statusCode() == 304) {
                FetchFailureNotifier.recordSuccess(url);
                return null;
            }
            // Any status other than 200 and 304, including other 2xx codes, is treated as a
            // failure.
            if (response.statusCode() != 200) {
                FetchFailureNotifier.recordFailure(url);
                LOGGER.warn("请求 {} 失败: HTTP {}", url, response.statusCode());
                return null;
            }
            // The ETag is only stored from a 200 response, and only once its body has parsed, so
            // a malformed body is fetched again in full instead of answered with a 304.
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // A 200 without an ETag header leaves any earlier ETag for this URL in place.
            response.headers().firstValue("ETag").ifPresent(etagValue -> ETAGS.put(url, etagValue));
            FetchFailureNotifier.recordSuccess(url);
            return root;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            FetchFailureNotifier.recordFailure(url);
            LOGGER.warn("请求 {} 失败", url, e);
            return null;
        }
    }

    /**
     * Throwable is caught, Errors included, so no single refresh can cancel its periodic task.
     */
    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable throwable) {
            LOGGER.warn("价格数据刷新任务异常", throwable);
        }
    }

    // ==================== JSON 访问辅助 ====================

    private static String stringOr(JsonObject obj, String key, String def) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    /**
     * Null rather than a default lets a missing price stay distinguishable from a real 0.
     */
    private static Double doubleOrNull(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static long longOr(JsonObject obj, String key, long def) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static int intOr(JsonObject obj, String key, int def) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }
}
