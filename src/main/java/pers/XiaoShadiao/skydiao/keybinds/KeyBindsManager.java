/*
 * Declares the mod's key bindings and registers them with Fabric. On each client tick it turns
 * presses of the next-track key into a request for the music player.
 */
package pers.XiaoShadiao.skydiao.keybinds;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

import pers.XiaoShadiao.skydiao.utils.musicplayer.PlayerThread;

public final class KeyBindsManager {
    private static final String CATEGORY = "key.categories.skydiao";
    // 82 = GLFW_KEY_R
    public static final KeyMapping fastWarp = new KeyMapping("key.skydiao.fastwarp", 82, CATEGORY);
    // 78 = GLFW_KEY_N
    public static final KeyMapping nextTrack = new KeyMapping("key.skydiao.nexttrack", 78, CATEGORY);

    private KeyBindsManager() {
    }

    public static void register() {
        KeyBindingHelper.registerKeyBinding(fastWarp);
        KeyBindingHelper.registerKeyBinding(nextTrack);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every press queued since the last tick. Since each press only sets
            // the flag to true, several presses within one tick still leave a single true flag.
            while (nextTrack.consumeClick()) {
                PlayerThread.switchMusicFlag = true;
            }
        });
    }
}
