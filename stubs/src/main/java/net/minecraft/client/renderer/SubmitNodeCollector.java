// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Geometry submitted during a level render; recorded at once in RenderSystem.worldDraws(). */
public class SubmitNodeCollector {
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        BufferBuilder buffer = new BufferBuilder(renderType.pipeline().getVertexFormatMode());
        // Runs the callback at once; the game queues submissions and draws them later in the
        // frame.
        renderer.render(poseStack.last(), buffer);
        MeshData mesh = buffer.build();
        if (mesh != null) {
            RenderSystem.worldDraws().add(new RenderSystem.WorldDraw(renderType.pipeline(), renderType.texture(), mesh.vertices()));
        }
    }
}
