// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public class Zombie extends LivingEntity {
    public Zombie() {
        super("Zombie", 0.6F, 1.95F);
    }
}
