/*
 * Holds at most one pending warp command and sends it as chat when the fast-warp key is pressed
 * with no screen open. addPendingCommand stores the command, a display name and an expiry time,
 * then shows a title naming the bound key and destination. Each end-of-tick callback first drops
 * an expired command, then drains queued key clicks. A new call replaces any earlier command, and
 * clearing before sending means a command goes out at most once.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import pers.XiaoShadiao.skydiao.hud.XSDHUD;
import pers.XiaoShadiao.skydiao.keybinds.KeyBindsManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;

public class FastWarpListener extends AbstractListener {
    /**
     * The next tick after this many milliseconds discards an unused command.
     */
    private static final long PENDING_COMMAND_TIMEOUT_MS = 12000L;
    private static final long TITLE_DISPLAY_MS = 3000L;
    private String pendingCommand;
    private String pendingDisplayName;
    private long pendingExpireAt;

    @Override
    public String getListenerName() {
        return "FastWarpListener";
    }

    @Override
    public void registerListeners() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    public void addPendingCommand(String command, String displayName) {
        if (command == null || command.isBlank()) {
            return;
        }
        // A leading slash is added only when it is missing, e.g. "warp hub" becomes "/warp hub".
        pendingCommand = command.startsWith("/") ? command : "/" + command;
        pendingDisplayName = displayName == null || displayName.isBlank() ? pendingCommand : displayName;
        pendingExpireAt = System.currentTimeMillis() + PENDING_COMMAND_TIMEOUT_MS;
        String keyName = KeyBindsManager.fastWarp.getTranslatedKeyMessage().getString();
        XSDHUD.bigTitle.updateTitleMsg("§a按下§e" + keyName + "§a传送到§b" + pendingDisplayName, TITLE_DISPLAY_MS);
    }

    public void clearPendingCommand() {
        pendingCommand = null;
        pendingDisplayName = null;
    }

    private void onTick(Minecraft client) {
        if (pendingCommand != null && System.currentTimeMillis() > pendingExpireAt) {
            pendingCommand = null;
            pendingDisplayName = null;
        }
        // Every click queued this tick is consumed, so presses made while a screen is open, or
        // with nothing pending, are discarded rather than firing later.
        while (KeyBindsManager.fastWarp.consumeClick()) {
            if (pendingCommand != null && client.gui.screen() == null) {
                String command = pendingCommand;
                pendingCommand = null;
                pendingDisplayName = null;
                ToolList.sendChatMessage(command);
            }
        }
    }
}
