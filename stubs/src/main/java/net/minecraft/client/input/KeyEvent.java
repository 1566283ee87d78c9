// Stand-in for the host (game): not the real game.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
