// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.function.Consumer;

import me.shedaniel.math.Rectangle;

public class Button extends Widget {
    private final Rectangle bounds;
    private boolean enabled = true;
    private Consumer<Button> onClick;

    public Button(Rectangle bounds) {
        this.bounds = bounds;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setOnClick(Consumer<Button> onClick) {
        this.onClick = onClick;
    }

    /** A left click (button 0) inside the bounds runs the click action when enabled. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!enabled || button != 0 || !bounds.contains((int) Math.floor(mouseX), (int) Math.floor(mouseY))) {
            return false;
        }
        if (onClick != null) {
            onClick.accept(this);
        }
        return true;
    }
}
