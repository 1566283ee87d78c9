// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.registry.display;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;

public interface DynamicDisplayGenerator<D extends Display> {
    default Optional<List<D>> getRecipeFor(EntryStack<?> entry) {
        return Optional.empty();
    }

    default Optional<List<D>> getUsageFor(EntryStack<?> entry) {
        return Optional.empty();
    }
}
