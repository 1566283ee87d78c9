// Stand-in for the host (Fabric API): not the real Fabric API.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, callbacks -> (client, screen, width, height) -> {
        for (AfterInit callback : callbacks) {
            callback.afterInit(client, screen, width, height);
        }
    });
    private static final Map<Screen, Event<Remove>> REMOVE = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The screen's own remove event; the host fires it when that screen is removed. */
    public static synchronized Event<Remove> remove(Screen screen) {
        // This stub accepts a null screen, whereas Fabric API throws for it.
        return REMOVE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(Remove.class, callbacks -> removed -> {
            for (Remove callback : callbacks) {
                callback.onRemove(removed);
            }
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
