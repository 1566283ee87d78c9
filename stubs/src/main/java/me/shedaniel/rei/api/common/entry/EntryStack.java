// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.common.entry;

import me.shedaniel.rei.api.client.gui.Renderer;

/** An entry (here: an item stack); as in REI it is also the renderer of its value. */
public interface EntryStack<T> extends Renderer {
    T getValue();
}
