// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** How vertices are drawn: the primitive mode (nothing is rasterised, so the depth test is not kept). */
public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat.Mode vertexFormatMode;

    private RenderPipeline(Identifier location, VertexFormat.Mode mode) {
        this.location = location;
        this.vertexFormatMode = mode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static class Builder {
        private Identifier location;
        private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexFormatMode(VertexFormat.Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * This stub ignores the depth test argument, unlike the game's builder, which keeps it in
         * the built pipeline.
         */
        public Builder withDepthTestFunction(DepthTestFunction depthTest) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, mode);
        }
    }
}
