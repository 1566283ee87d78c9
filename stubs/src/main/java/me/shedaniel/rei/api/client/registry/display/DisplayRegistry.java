// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.registry.display;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

public interface DisplayRegistry {
    <D extends Display> void registerDisplayGenerator(CategoryIdentifier<D> category, DynamicDisplayGenerator<D> generator);
}
