// Stand-in for the host (game): not the real game.
package net.minecraft.world.inventory;

/**
 * The game has more click types than these two.
 */
public enum ClickType {
    PICKUP, QUICK_MOVE
}
