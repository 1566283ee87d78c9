// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    public ArmorStand() {
        super("Armor Stand", 0.5F, 1.975F);
    }
}
