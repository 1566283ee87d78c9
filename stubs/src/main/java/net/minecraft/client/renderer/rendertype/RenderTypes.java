// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType text(Identifier texture) {
        return new RenderType(RenderPipelines.TEXT, texture);
    }
}
