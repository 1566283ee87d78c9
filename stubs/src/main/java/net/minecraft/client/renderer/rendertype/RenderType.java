// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public record RenderType(RenderPipeline pipeline, @Nullable Identifier texture) {
}
