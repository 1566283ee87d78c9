// Stand-in for the host (game): not the real game.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM
}
