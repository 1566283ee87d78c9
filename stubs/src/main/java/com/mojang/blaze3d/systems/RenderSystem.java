// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Nothing is rasterised: world draws are recorded in {@link #worldDraws()} (the host clears it each frame). */
public final class RenderSystem {
    private static final List<WorldDraw> WORLD_DRAWS = new ArrayList<>();
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    /** texture: the sampled texture, null for untextured pipelines. */
    public record WorldDraw(RenderPipeline pipeline, @Nullable Identifier texture, List<MeshData.Vertex> vertices) {
    }

    private RenderSystem() {
    }

    public static void drawMesh(RenderPipeline pipeline, MeshData mesh) {
        WORLD_DRAWS.add(new WorldDraw(pipeline, null, mesh.vertices()));
    }

    public static List<WorldDraw> worldDraws() {
        return WORLD_DRAWS;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
