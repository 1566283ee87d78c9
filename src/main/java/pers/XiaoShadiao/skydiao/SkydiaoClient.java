/*
 * Runs once when the client starts and wires the mod together. It loads the options, then
 * registers the key bindings, the HUD and the status tracker. It then builds the fixed listener
 * list and asks each listener to hook its own events, logging its name. Last, it starts loading
 * the price data, the accessory catalogue and the item repository, and starts the music player.
 * The finished list and the fast-warp listener stay in static fields so other code can reach them.
 */
package pers.XiaoShadiao.skydiao;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.AccessoryTooltipListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.ContainerStoragePreviewListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.E2AMappingListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.EtherwarpPreviewerListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.FastWarpListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.ItemPriceTooltipListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.PetLevelRender;
import pers.XiaoShadiao.skydiao.eventbuslistener.RareDropChatListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.RareDropListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.XiaoShadiaoIslandCosmetic;
import pers.XiaoShadiao.skydiao.eventbuslistener.diana.MythologicalMobESPListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.dungeon.DungeonAutoGFSListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.dungeon.DungeonPuzzleListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.garden.GardenPlotsListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.mining.CorpseProfitListener;
import pers.XiaoShadiao.skydiao.hud.XSDHUD;
import pers.XiaoShadiao.skydiao.keybinds.KeyBindsManager;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.accessory.AccessoryCatalog;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;
import pers.XiaoShadiao.skydiao.utils.musicplayer.PlayerThread;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/**
 * 客户端入口: 读取配置, 注册按键与 HUD, 创建并注册全部监听器, 启动数据刷新与音乐播放.
 */
public class SkydiaoClient implements ClientModInitializer {
    /** Kept for callers of the listeners' public methods, e.g. fastWarpListener.addPendingCommand. */
    public static FastWarpListener fastWarpListener;
    /**
     * Empty until onInitializeClient replaces it, so code that iterates it before then sees no
     * listeners rather than null.
     */
    public static List<AbstractListener> listeners = List.of();

    @Override
    public void onInitializeClient() {
        ConfigManager.load();
        KeyBindsManager.register();
        XSDHUD.register();
        StatusManager.get().register();

        // Built before the list so that the same instance sits both in the list and in the static
        // field.
        fastWarpListener = new FastWarpListener();
        // E2AMappingListener comes first: the listeners after it read its mob info.
        listeners = List.of(
                new E2AMappingListener(),
                fastWarpListener,
                new PetLevelRender(),
                new EtherwarpPreviewerListener(),
                new MythologicalMobESPListener(),
                new DungeonAutoGFSListener(),
                new DungeonPuzzleListener(),
                new ContainerStoragePreviewListener(),
                new GardenPlotsListener(),
                new AccessoryTooltipListener(),
                new ItemPriceTooltipListener(),
                new CorpseProfitListener(),
                new RareDropListener(),
                new RareDropChatListener(),
                new XiaoShadiaoIslandCosmetic());
        // Registration follows list order, and Fabric calls array-backed event handlers in
        // registration order. E2AMappingListener's tick handler is hooked first, so each tick its
        // mob map is rebuilt before the later listeners' tick handlers run.
        for (AbstractListener listener : listeners) {
            listener.registerListeners();
            ToolList.getInstance().log.info("已注册监听器: {}", listener.getListenerName());
        }

        // These start only after every listener has hooked its events.
        PriceDataManager.init();
        AccessoryCatalog.init();
        NeuItemRepository.INSTANCE.ensureLoaded();
        PlayerThread.startIfMusicPresent();
    }
}
