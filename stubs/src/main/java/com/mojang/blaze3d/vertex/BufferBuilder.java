// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Collects vertices; an element not set stays at its default (white, no uv, no light, width 1). */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private boolean pending;
    private float x, y, z, u, v, nx, ny, nz, lineWidth;
    private int argb, light;

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    private void flush() {
        if (pending) {
            vertices.add(new MeshData.Vertex(x, y, z, argb, u, v, light, nx, ny, nz, lineWidth));
            pending = false;
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        flush();
        this.x = x;
        this.y = y;
        this.z = z;
        argb = -1;
        u = v = nx = ny = nz = 0;
        light = 0;
        lineWidth = 1;
        pending = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        this.argb = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        this.light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        lineWidth = width;
        return this;
    }

    /** The mesh, or null when no vertex was added. */
    @Nullable
    public MeshData build() {
        flush();
        return vertices.isEmpty() ? null : new MeshData(mode, List.copyOf(vertices));
    }
}
