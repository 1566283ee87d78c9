/*
 * Tracks the game type and mode the server reports for the client. After each world change it
 * clears both and sends /locraw, then picks the JSON answer out of incoming game messages and
 * stores the two fields. Callers read them through isInSkyblock, getMode and isInDungeon, which
 * give false or null until an answer arrives. The fields are volatile because they are written
 * from event callbacks and read elsewhere.
 */
package pers.XiaoShadiao.skydiao.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

/**
 * Where the player is, from the server's answer to /locraw, e.g.
 * {"server":"mini12A","gametype":"SKYBLOCK","mode":"garden"}. Cleared on every world change.
 */
public final class StatusManager {
    private static final StatusManager INSTANCE = new StatusManager();

    private volatile String gametype;
    private volatile String mode;

    private StatusManager() {
    }

    public static StatusManager get() {
        return INSTANCE;
    }

    /**
     * Must be called once at startup; nothing updates the fields before then.
     */
    public void register() {
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            // The fields are cleared before the request is sent, so the old location is never
            // reported in the new world.
            gametype = null;
            mode = null;
            ToolList.sendChatMessage("/locraw");
        });
        ClientReceiveMessageEvents.ALLOW_GAME.register(this::onMessage);
    }

    /** Hides the /locraw answer after reading it; every other message is allowed. */
    private boolean onMessage(Component message, boolean overlay) {
        String text = message.getString().trim();
        // Overlay text and anything not shaped like a JSON object are passed through without
        // parsing.
        if (overlay || !text.startsWith("{") || !text.endsWith("}")) {
            return true;
        }
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Requiring "server" tells the /locraw answer apart from other JSON-looking chat;
            // returning false hides the message from chat.
            if (!json.has("server")) {
                return true;
            }
            gametype = string(json, "gametype");
            mode = string(json, "mode");
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing key or a JSON null both give null, so a lobby answer without "mode" clears the
        // mode.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public boolean isInSkyblock() {
        return "SKYBLOCK".equals(gametype);
    }

    /** The Skyblock mode ("dynamic" is the private island), null when unknown. */
    public String getMode() {
        return mode;
    }

    public boolean isInDungeon() {
        return isInSkyblock() && "dungeon".equals(mode);
    }
}
