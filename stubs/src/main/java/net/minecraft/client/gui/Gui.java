// Stand-in for the host (game): not the real game.
package net.minecraft.client.gui;

import org.jetbrains.annotations.Nullable;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    @Nullable
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public Screen screen() {
        return screen;
    }

    /** Removes the open screen (firing its remove event), then inits the new one at the window's GUI size. */
    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null) {
            old.removed();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        // A null screen stays null here; the game opens the title screen instead when no level is
        // loaded.
        this.screen = screen;
        if (screen != null) {
            screen.init(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
    }

    public ChatComponent getChat() {
        return chat;
    }
}
