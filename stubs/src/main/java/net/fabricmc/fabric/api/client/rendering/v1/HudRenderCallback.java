// Stand-in for the host (Fabric API): not the real Fabric API.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, callbacks -> (graphics, tickCounter) -> {
        for (HudRenderCallback callback : callbacks) {
            callback.onHudRender(graphics, tickCounter);
        }
    });

    void onHudRender(GuiGraphicsExtractor graphics, DeltaTracker tickCounter);
}
