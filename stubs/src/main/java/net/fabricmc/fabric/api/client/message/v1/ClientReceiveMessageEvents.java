// Stand-in for the host (Fabric API): not the real Fabric API.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    /** Every listener must allow the message, else it is hidden (and GAME_CANCELED fires). */
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, callbacks -> (message, overlay) -> {
        for (AllowGame callback : callbacks) {
            if (!callback.allowReceiveGameMessage(message, overlay)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, callbacks -> (message, overlay) -> {
        for (Game callback : callbacks) {
            callback.onReceiveGameMessage(message, overlay);
        }
    });
    public static final Event<GameCanceled> GAME_CANCELED = EventFactory.createArrayBacked(GameCanceled.class, callbacks -> (message, overlay) -> {
        for (GameCanceled callback : callbacks) {
            callback.onReceiveGameMessageCanceled(message, overlay);
        }
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface GameCanceled {
        void onReceiveGameMessageCanceled(Component message, boolean overlay);
    }
}
