// Stand-in for the host (game): not the real game.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
