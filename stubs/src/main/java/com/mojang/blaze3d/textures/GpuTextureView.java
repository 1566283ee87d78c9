// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
