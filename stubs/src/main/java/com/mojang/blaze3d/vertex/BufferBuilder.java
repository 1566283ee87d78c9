// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Collects positions and colours (white when not set); uv, light, normal and line width are not kept. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new MeshData.Vertex(x, y, z, -1));
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        MeshData.Vertex last = vertices.getLast();
        vertices.set(vertices.size() - 1, new MeshData.Vertex(last.x(), last.y(), last.z(), argb));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    /** The mesh, or null when no vertex was added. */
    @Nullable
    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(mode, List.copyOf(vertices));
    }
}
