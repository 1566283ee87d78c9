// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuSampler sampler;
    protected GpuTextureView textureView;

    public GpuTexture getTexture() {
        return texture;
    }

    /**
     * Closes neither GPU object, unlike the game, which closes both.
     */
    @Override
    public void close() {
        texture = null;
        textureView = null;
    }
}
