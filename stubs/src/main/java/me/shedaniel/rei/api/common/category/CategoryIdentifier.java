// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.common.category;

import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.resources.Identifier;

public final class CategoryIdentifier<D extends Display> {
    private final Identifier identifier;

    private CategoryIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    public static <D extends Display> CategoryIdentifier<D> of(Identifier identifier) {
        return new CategoryIdentifier<>(identifier);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryIdentifier<?> other && identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
