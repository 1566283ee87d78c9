/*
 * Defines three render pipelines under the skydiao namespace that differ only in primitive mode
 * and depth test. Lines and quads with no depth test show through blocks; lines with a
 * less-or-equal depth test are hidden behind them. RenderUtils.WorldRender takes one of these and
 * sizes its buffer by the pipeline's vertex mode.
 */
package pers.XiaoShadiao.skydiao.utils.renderutils;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class CustomRenderPipeline {
    public static final RenderPipeline THROUGH_WALLS_LINE = pipeline("through_walls_line", VertexFormat.Mode.LINES, DepthTestFunction.NO_DEPTH_TEST);
    public static final RenderPipeline THROUGH_WALLS_FILL = pipeline("through_walls_fill", VertexFormat.Mode.QUADS, DepthTestFunction.NO_DEPTH_TEST);
    public static final RenderPipeline NO_THROUGH_WALLS_LINE = pipeline("no_through_walls_line", VertexFormat.Mode.LINES, DepthTestFunction.LEQUAL_DEPTH_TEST);

    private CustomRenderPipeline() {
    }

    private static RenderPipeline pipeline(String name, VertexFormat.Mode mode, DepthTestFunction depthTest) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("skydiao", "pipeline/" + name))
                .withVertexFormatMode(mode)
                .withDepthTestFunction(depthTest)
                .build();
    }
}
