// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.registry.category;

import me.shedaniel.rei.api.client.registry.display.DisplayCategory;

public interface CategoryRegistry {
    void add(DisplayCategory<?> category);
}
