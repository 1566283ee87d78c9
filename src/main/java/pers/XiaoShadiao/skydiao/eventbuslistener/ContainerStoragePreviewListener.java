/*
 * Replaces Skyblock storage containers (the overview and each page) with
 * ContainerStoragePreviewScreen when the betterStorage option is on. It also keeps
 * ContainerStorageCache filled. Chat messages carrying a profile id set the cache's profile. Every
 * client tick captures the current screen into the cache and flushes it when dirty, whether or not
 * the option is on.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.screen.ContainerStoragePreviewScreen;
import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.storage.ContainerStorageCache;

/**
 * 仓库预览功能的事件胶水: 开关打开时拦截 /storage 浏览界面(总览 + 各个页面), 并收集仓库数据.
 */
public class ContainerStoragePreviewListener extends AbstractListener {

    @Override
    public String getListenerName() {
        return "ContainerStoragePreview";
    }

    @Override
    public void registerListeners() {
        ClientReceiveMessageEvents.GAME.register(this::onMessage);
        ClientReceiveMessageEvents.GAME_CANCELED.register(this::onMessage);
        CustomFabricEvents.REPLACE_SCREEN.register(this::replaceScreen);
        // 每 tick 采集当前界面的仓库数据
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ContainerStorageCache.INSTANCE.captureCurrentScreen();
            ContainerStorageCache.INSTANCE.flushIfDirty();
        });
    }

    private Screen replaceScreen(Screen screen) {
        // Every path that does not replace the screen returns null.
        if (!ConfigManager.betterStorage.getValue()) {
            return null;
        }
        if (!(screen instanceof ContainerScreen containerScreen) || ToolList.mc.player == null) {
            return null;
        }
        // Colour codes are removed and the title trimmed so that the overview and page checks
        // match plain text.
        String title = ToolList.getInstance()
                .deleteColorCode(containerScreen.getTitle().getString())
                .trim();
        // Only a title that matches the overview or parses as a page number gets the custom
        // screen.
        if (!ContainerStorageCache.isStorageOverview(title) && ContainerStorageCache.parsePage(title) == null) {
            return null;
        }
        // The replacement reuses the original menu and keeps the original, still coloured, title.
        return new ContainerStoragePreviewScreen(
                containerScreen.getMenu(), containerScreen.getTitle());
    }

    private void onMessage(Component message, boolean overlay) {
        // Action-bar overlays are skipped; only chat lines are parsed for a profile id.
        if (overlay) {
            return;
        }
        String text = ToolList.getInstance().deleteColorCode(message.getString());
        String profile = PlayerProfileStore.parseProfileId(text);
        if (profile != null) {
            ContainerStorageCache.INSTANCE.setProfileId(profile);
        }
    }
}
