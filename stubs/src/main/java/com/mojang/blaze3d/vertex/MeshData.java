// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, List<Vertex> vertices) {
    /** A written vertex: position (as transformed by the pose it was added with) and colour. */
    public record Vertex(float x, float y, float z, int argb) {
    }
}
