// Stand-in for the host (game): not the real game.
package net.minecraft.world.item;

/**
 * The game's TooltipFlag is an interface with NORMAL and ADVANCED constants.
 */
public enum TooltipFlag {
    NORMAL
}
