// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /**
     * Unlike the game's, these pipelines carry only a location.
     */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();
    public static final RenderPipeline TEXT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/text")).build();

    private RenderPipelines() {
    }
}
