// Stand-in for the host (game): not the real game.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
