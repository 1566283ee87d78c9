// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer.texture;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;

/** A texture made from an image, uploaded at creation. */
public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        GpuDevice device = RenderSystem.getDevice();
        texture = device.createTexture(label.get(), 5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        textureView = device.createTextureView(texture);
        ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getPixel(x, y);
                rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        // Uploads once and keeps no image; the game's DynamicTexture holds its NativeImage for
        // later upload calls.
        device.createCommandEncoder().writeToTexture(texture, rgba.flip(), 0, 0, 0, 0, w, h);
    }
}
