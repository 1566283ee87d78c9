// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.textures;

import com.mojang.renderpearl.api.textures.FilterMode;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
