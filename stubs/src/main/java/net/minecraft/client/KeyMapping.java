// Stand-in for the host (game): not the real game.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** A key binding; key codes are GLFW's (letters and digits are their ASCII codes). */
public class KeyMapping {
    /** Every registered mapping; Minecraft.pressKey clicks those bound to the key. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    final int key;
    int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    /** Takes one queued click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        // Builds the label from the code alone, unlike the game, which gives the bound key's
        // localised name.
        return Component.literal(key > 32 && key < 97 ? String.valueOf((char) key) : key == 32 ? "Space" : "Key " + key);
    }
}
