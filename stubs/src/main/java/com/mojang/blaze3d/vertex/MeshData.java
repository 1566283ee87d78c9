// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, List<Vertex> vertices) {
    /** A written vertex; position as transformed by the pose it was added with. */
    public record Vertex(float x, float y, float z, int argb, float u, float v, int light,
                         float nx, float ny, float nz, float lineWidth) {
    }
}
