/*
 * Hooks item drawing in GUI rendering into the mod's events. Every item render first fires
 * ON_RENDER_ITEM with the position. The count text is passed through RENDER_ITEM_COUNT_OVERRIDE,
 * so listeners can change or set it before it is drawn.
 */
package pers.XiaoShadiao.skydiao.mixin.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;

@Mixin(GuiGraphicsExtractor.class)
public class MixinGuiGraphicsExtractor {

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void skydiao$onRenderItem(@Nullable LivingEntity entity, ItemStack stack, int x, int y, int seed, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a GuiGraphicsExtractor
        // to the compiler, though it is one at run time.
        CustomFabricEvents.ON_RENDER_ITEM.invoker().onRenderItem((GuiGraphicsExtractor) (Object) this, stack, x, y);
    }

    @ModifyVariable(method = "renderItemCount", at = @At("HEAD"), argsOnly = true)
    private @Nullable String skydiao$overrideCount(@Nullable String text, Font font, ItemStack stack) {
        // Whatever the chain returns replaces the text argument, so returning the incoming count
        // leaves drawing unchanged.
        return CustomFabricEvents.RENDER_ITEM_COUNT_OVERRIDE.invoker().getCount(stack, text);
    }
}
