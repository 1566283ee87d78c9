// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    /** Copies a w x h block of RGBA rows, read from the buffer at its position, to (x, y) of the texture. */
    public void writeToTexture(GpuTexture texture, ByteBuffer source, int mipLevel, int depthOrLayer, int x, int y, int w, int h) {
        int start = source.position();
        for (int row = 0; row < h; row++) {
            source.get(start + row * w * 4, texture.pixels(), ((y + row) * texture.getWidth() + x) * 4, w * 4);
        }
    }
}
