// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.rei.api.common.entry.EntryStack;

/** A slot showing entries; nothing is drawn here, so its position, background and entries are not kept. */
public class Slot extends Widget {
    public Slot backgroundEnabled(boolean enabled) {
        return this;
    }

    public Slot entry(EntryStack<?> stack) {
        return this;
    }
}
