// Stand-in for the host (game): not the real game.
package net.minecraft.client.input;

/** Buttons: 1 = left, 2 = middle, 3 = right; modifier bit 1 = shift. */
public record MouseButtonInfo(int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
