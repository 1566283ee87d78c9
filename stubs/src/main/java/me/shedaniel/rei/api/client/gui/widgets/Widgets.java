// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;

import net.minecraft.network.chat.Component;

public final class Widgets {
    private Widgets() {
    }

    /** The panel behind a display: draws nothing here, takes no clicks. */
    public static Widget createRecipeBase(Rectangle bounds) {
        return new Widget() {
        };
    }

    public static Slot createSlot(Point point) {
        return new Slot();
    }

    public static Button createButton(Rectangle bounds, Component text) {
        // The text is dropped in this stub, whereas REI's button shows it as its label.
        return new Button(bounds);
    }
}
