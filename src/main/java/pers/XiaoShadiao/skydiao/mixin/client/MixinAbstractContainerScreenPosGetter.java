/*
 * A mixin accessor that exposes a container screen's left and top position and its image width to
 * code outside the class; callers cast the screen to this interface.
 */
package pers.XiaoShadiao.skydiao.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface MixinAbstractContainerScreenPosGetter {
    @Accessor
    int getLeftPos();

    @Accessor
    int getTopPos();

    @Accessor
    int getImageWidth();
}
