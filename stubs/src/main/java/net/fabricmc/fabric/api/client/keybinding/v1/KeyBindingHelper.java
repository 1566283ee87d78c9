// Stand-in for the host (Fabric API): not the real Fabric API.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        // This stub does not check for duplicates, whereas Fabric API throws when the same binding
        // is registered twice.
        KeyMapping.ALL.add(keyMapping);
        return keyMapping;
    }
}
