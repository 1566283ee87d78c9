// Stand-in for the host (game): not the real game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The link to the server: commands and chat sent are recorded; the tab list is what the host set. */
public class ClientPacketListener {
    private final List<String> sentCommands = new CopyOnWriteArrayList<>();
    private final List<String> sentChat = new CopyOnWriteArrayList<>();
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();

    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    public void sendChat(String message) {
        sentChat.add(message);
    }

    /**
     * These accessors exist only here; the game's listener sends packets and records nothing.
     */
    public List<String> sentCommands() {
        return sentCommands;
    }

    public List<String> sentChat() {
        return sentChat;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return listedPlayers;
    }
}
