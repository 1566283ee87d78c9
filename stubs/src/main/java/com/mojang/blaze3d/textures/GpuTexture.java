// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture in "GPU" memory: RGBA bytes, row by row, readable with {@link #pixels()}. */
public class GpuTexture {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * 4];
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] pixels() {
        return pixels;
    }
}
