// Stand-in for the host (game): not the real game.
package net.minecraft.world.phys;

public abstract class HitResult {
    /**
     * The game's Type also has ENTITY.
     */
    public abstract Type getType();

    public enum Type {
        MISS, BLOCK
    }
}
