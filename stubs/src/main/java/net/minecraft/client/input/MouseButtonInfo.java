// Stand-in for the host (game): not the real game.
package net.minecraft.client.input;

/** Buttons (GLFW's): 0 = left, 1 = right, 2 = middle; modifier bit 1 = shift. */
public record MouseButtonInfo(int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
