// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui.widgets;

public abstract class Widget {
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
