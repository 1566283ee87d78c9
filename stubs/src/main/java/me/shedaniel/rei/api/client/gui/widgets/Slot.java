// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryStack;

/** A slot showing entries; nothing is drawn here, so its position and background are not kept. */
public class Slot extends Widget {
    private final List<EntryStack<?>> entries = new ArrayList<>();

    public Slot backgroundEnabled(boolean enabled) {
        return this;
    }

    public Slot entry(EntryStack<?> stack) {
        entries.add(stack);
        return this;
    }

    public List<EntryStack<?>> getEntries() {
        return entries;
    }
}
