// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.textures;

/** A texture in "GPU" memory: RGBA bytes, row by row, readable with {@link #pixels()}. */
public class GpuTexture {
    private final int width;
    private final byte[] pixels;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.pixels = new byte[width * height * 4];
    }

    public int getWidth() {
        return width;
    }

    public byte[] pixels() {
        return pixels;
    }
}
