// Stand-in for the host (game): not the real game.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
