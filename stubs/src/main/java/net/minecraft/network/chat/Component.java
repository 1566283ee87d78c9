// Stand-in for the host (game): not the real game.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** There are no language files: the key is the text. */
    static MutableComponent translatable(String key) {
        return literal(key);
    }

    /** The own text followed by every sibling's, depth first. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
