package pers.XiaoShadiao.skydiao.keybinds;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

public final class KeyBindsManager {
    private static final String CATEGORY = "key.categories.skydiao";
    // 82 = GLFW_KEY_R
    public static final KeyMapping fastWarp = new KeyMapping("key.skydiao.fastwarp", 82, CATEGORY);

    private KeyBindsManager() {
    }

    public static void register() {
        KeyBindingHelper.registerKeyBinding(fastWarp);
    }
}
