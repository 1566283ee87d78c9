// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.common.display;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;

public interface Display {
    CategoryIdentifier<?> getCategoryIdentifier();
}
