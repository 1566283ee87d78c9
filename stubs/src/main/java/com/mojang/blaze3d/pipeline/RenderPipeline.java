// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** How vertices are drawn: the primitive mode and the depth test. */
public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat.Mode vertexFormatMode;
    private final DepthTestFunction depthTestFunction;

    private RenderPipeline(Identifier location, VertexFormat.Mode mode, DepthTestFunction depthTest) {
        this.location = location;
        this.vertexFormatMode = mode;
        this.depthTestFunction = depthTest;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    public DepthTestFunction getDepthTestFunction() {
        return depthTestFunction;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static class Builder {
        private Identifier location;
        private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexFormatMode(VertexFormat.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction depthTest) {
            this.depthTest = depthTest;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, mode, depthTest);
        }
    }
}
