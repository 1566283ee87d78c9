// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(String typeName, float width, float height) {
        super(typeName, width, height);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }
}
