/*
 * Lets listeners swap a screen just before the game sets it. A non-null screen passed to setScreen
 * is offered to the REPLACE_SCREEN event, and its answer, if any, is used instead.
 */
package pers.XiaoShadiao.skydiao.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;

@Mixin(Gui.class)
public class MixinGui {

    /** A screen about to be set may be swapped for another; null from the event keeps it. */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private @Nullable Screen skydiao$replaceScreen(@Nullable Screen screen) {
        // Null means the screen is being closed, which is never offered to the event.
        if (screen == null) {
            return null;
        }
        Screen replacement = CustomFabricEvents.REPLACE_SCREEN.invoker().replace(screen);
        return replacement == null ? screen : replacement;
    }
}
