// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private VertexFormat() {
    }

    public enum Mode {
        LINES, QUADS
    }
}
