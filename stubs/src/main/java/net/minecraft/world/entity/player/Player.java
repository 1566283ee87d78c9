// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();

    protected Player(GameProfile profile) {
        super(profile.name(), 0.6F, 1.8F);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public float getEyeHeight() {
        // Swimming and sleeping poses are ignored here, unlike the game.
        return isCrouching() ? 1.27F : 1.62F;
    }
}
