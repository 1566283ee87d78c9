// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.state.LevelRenderState;

/** What the host hands the level render events for one frame. */
public record StandInLevelRenderContext(LevelRenderState levelState, PoseStack poseStack,
                                        SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {
    public StandInLevelRenderContext(LevelRenderState levelState, PoseStack poseStack) {
        this(levelState, poseStack, new SubmitNodeCollector());
    }
}
