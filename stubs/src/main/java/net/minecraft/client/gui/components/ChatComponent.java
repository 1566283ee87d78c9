// Stand-in for the host (game): not the real game.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** The chat box: every line shown to the player is recorded. */
public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        // The game trims its chat history to a fixed length; this list grows without limit.
        messages.add(message);
    }

    public List<Component> getRecordedMessages() {
        return messages;
    }
}
