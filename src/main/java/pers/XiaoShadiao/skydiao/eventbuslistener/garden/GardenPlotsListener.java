/*
 * Adds the garden plot widget to the player inventory, but only when the config toggle is on and
 * the player is in Skyblock with mode "garden". It also reads the "Configure Plots" chest into
 * GardenPlotsCache when that screen closes, and passes profile ids parsed from chat to the cache.
 * While a widget is active, a render hook paints a pest background behind the item slots the
 * widget reports. The cache's flushIfDirty runs at the end of every client tick.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.garden;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.utils.PlayerProfileStore;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.garden.GardenPlotsCache;
import pers.XiaoShadiao.skydiao.utils.screen.GardenPlotsWidget;

public class GardenPlotsListener extends AbstractListener {
    /**
     * Compared against the screen title after color codes are stripped and whitespace trimmed.
     */
    private static final String CONFIGURE_PLOTS_TITLE = "Configure Plots";

    @Override
    public String getListenerName() {
        return "GardenPlots";
    }

    @Override
    public void registerListeners() {
        ScreenEvents.AFTER_INIT.register(this::onScreenInit);
        CustomFabricEvents.ON_RENDER_ITEM.register(this::renderPestBackground);
        ClientReceiveMessageEvents.GAME.register(this::onMessage);
        // Listening to GAME_CANCELED as well means profile-id lines still reach the cache when
        // another handler has cancelled them.
        ClientReceiveMessageEvents.GAME_CANCELED.register(this::onMessage);
        ClientTickEvents.END_CLIENT_TICK.register(client -> GardenPlotsCache.INSTANCE.flushIfDirty());
    }

    private void onScreenInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        if (screen instanceof InventoryScreen inventory) {
            if (!ConfigManager.gardenPlots.getValue()
                    || !StatusManager.get().isInSkyblock()
                    || !"garden".equals(StatusManager.get().getMode())) {
                return;
            }
            // Removing any earlier GardenPlotsWidget first keeps a second initialisation of the
            // same screen from stacking two widgets.
            Screens.getWidgets(screen).removeIf(widget -> widget instanceof GardenPlotsWidget);
            GardenPlotsWidget widget = new GardenPlotsWidget(inventory);
            Screens.getWidgets(screen).add(widget);
            // Deactivation is tied to the screen's removal, so the widget is deactivated when the
            // inventory closes.
            ScreenEvents.remove(screen).register(removed -> GardenPlotsWidget.deactivate(widget));
            return;
        }

        if (screen instanceof ContainerScreen container) {
            String title = ToolList.getInstance().deleteColorCode(screen.getTitle().getString()).trim();
            if (!CONFIGURE_PLOTS_TITLE.equals(title)) {
                return;
            }
            ChestMenu menu = container.getMenu();
            // The menu reference is captured now but read only on removal, so the cache receives
            // the slot contents as they stand when the chest closes.
            ScreenEvents.remove(screen).register(removed -> GardenPlotsCache.INSTANCE.captureConfigurePlots(menu));
        }
    }

    private void renderPestBackground(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        GardenPlotsWidget active = GardenPlotsWidget.active();
        // Items are painted over only while a widget is active and it reports a pest item at
        // exactly this slot position.
        if (active == null || !GardenPlotsWidget.isRenderingPestItem(x, y)) {
            return;
        }
        // The 16x16 fill starts at the item's own x,y and matches the size of one item icon.
        graphics.fill(x, y, x + 16, y + 16, GardenPlotsWidget.PEST_BACKGROUND);
    }

    private void onMessage(Component text, boolean overlay) {
        // Overlay (action bar) messages are skipped; only regular chat lines are parsed.
        if (overlay) {
            return;
        }
        String message = ToolList.getInstance().deleteColorCode(text.getString());
        String profileId = PlayerProfileStore.parseProfileId(message);
        // Only a successful parse overwrites the cache's profile id, so lines without one leave it
        // unchanged.
        if (profileId != null) {
            GardenPlotsCache.INSTANCE.setProfileId(profileId);
        }
    }
}
