/*
 * Checks the garden plots panel that docks beside the inventory. It appears only in the garden
 * with gardenPlots on and fills its 5x5 grid with the items captured from a Configure Plots chest
 * for the current profile. It also marks pest plots from the tab list, sends plot teleport and
 * shortcut commands on click, and lets right-click pick an icon through NeuItemSelectScreen. The
 * helpers find the panel by fixed pixel geometry from X and Y, move the mouse and render a frame
 * before each click, and read item, fill and tooltip draws from the frame.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.garden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw.Kind;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.screen.NeuItemSelectScreen;
import pers.XiaoShadiao.skydiao.utils.garden.GardenPlotsCache;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepositoryTest;
import pers.XiaoShadiao.skydiao.utils.screen.GardenPlotsWidget;

class GardenPlotsTest {
    /** The panel's corner: 4 px right of the centred 176x166 inventory in the 427x240 window. */
    private static final int X = (427 - 176) / 2 + 176 + 4, Y = (240 - 166) / 2;
    /**
     * Chest slot 2 lands in panel slot 0, and chest slot 13 (row 1, column 4) lands in panel slot
     * 7. Panel slot 12 is the barn, which is drawn as a lodestone, not as the chest's bone.
     */
    private static final Map<Integer, Item> CAPTURED = Map.of(0, Items.PAPER, 7, Items.STONE, 12, Items.LODESTONE);

    private static void profile(Minecraft mc, UUID id) {
        // The current profile is switched by this chat line, and captured plots are kept per
        // profile id.
        mc.receiveChat(Component.literal("§8Profile ID: " + id), false);
    }

    /** Opens and closes a 5-row chest: plot items in and out of the central 5x5, barn, panes and button. */
    private static void configure(Minecraft mc, String title) {
        SimpleContainer chest = new SimpleContainer(45);
        // Slot 0 lies outside the central columns 2 to 6. Slots 3 to 5 hold panes and a button,
        // and slot 6 has no "Plot - " prefix, so none of these is captured.
        chest.setItem(0, TestHost.item(Items.BOOK, "Plot - Outside", ""));
        chest.setItem(2, TestHost.item(Items.PAPER, "Plot - Alpha", ""));
        chest.setItem(3, TestHost.item(Items.STAINED_GLASS_PANE.red(), "Plot - Locked", ""));
        chest.setItem(4, TestHost.item(Items.STAINED_GLASS_PANE.black(), "Plot - Dark", ""));
        chest.setItem(5, TestHost.item(Items.OAK_BUTTON, "Plot - Button", ""));
        chest.setItem(6, TestHost.item(Items.BOOK, "Nameless", ""));
        // Colour codes are stripped and the text after "Plot - " is kept, giving Beta-Two.
        chest.setItem(13, TestHost.item(Items.STONE, "§aPlot - §bBeta-Two", ""));
        chest.setItem(22, TestHost.item(Items.BONE, "Plot - Barn", ""));
        Inventory inv = mc.player.getInventory();
        // The chest is only set and then cleared, with no tick in between, so capture happens
        // without any tick.
        mc.gui.setScreen(new ContainerScreen(new ChestMenu(MenuType.GENERIC_9x5, 1, inv, chest, 5), inv, Component.literal(title)));
        mc.gui.setScreen(null);
    }

    /** In the garden on a fresh profile, its plots captured, the inventory open. */
    private static Minecraft garden() {
        Minecraft mc = TestHost.joinSkyblock("garden");
        TestHost.config("gardenPlots", true);
        TestHost.config("gardenPlotsCloseScreen", true);
        // An empty tab list means no plot has pests at the start.
        mc.setTabList(List.of());
        profile(mc, UUID.randomUUID());
        // The title has colour codes and a trailing space and still counts as Configure Plots.
        configure(mc, "§6Configure Plots ");
        mc.gui.setScreen(new InventoryScreen(mc.player));
        return mc;
    }

    /** The items drawn in the panel's 5x5 grid, by slot. */
    private static Map<Integer, Item> grid(Minecraft mc) {
        return mc.renderFrame().draws().stream()
                .filter(d -> d.kind() == Kind.ITEM && d.x() >= X + 8 && d.x() < X + 98 && d.y() >= Y + 18 && d.y() < Y + 108)
                .collect(Collectors.toMap(d -> (d.y() - Y - 18) / 18 * 5 + (d.x() - X - 8) / 18, d -> d.stack().getItem()));
    }

    /** Hovers a grid slot (25..27: the shortcut buttons) and renders a frame, as the widget needs before a click. */
    private static List<GuiDraw> hover(Minecraft mc, int slot) {
        // Grid slots are hit 4 px inside their 18 px cell. Slots 25 to 27 lie in one row at Y +
        // 115, 36 px apart.
        mc.moveMouse(slot < 25 ? X + 12 + slot % 5 * 18 : X + 12 + (slot - 25) * 36, slot < 25 ? Y + 22 + slot / 5 * 18 : Y + 115);
        return mc.renderFrame().draws();
    }

    private static void click(Minecraft mc, int slot, int button, int modifiers) {
        hover(mc, slot);
        mc.clickMouse(button, modifiers);
    }

    private static List<String> tooltip(Minecraft mc, int slot) {
        // Throws if no tooltip is drawn for the hovered slot.
        return hover(mc, slot).stream().filter(d -> d.kind() == Kind.TOOLTIP).findFirst().orElseThrow()
                .lines().stream().map(Component::getString).toList();
    }

    private static List<AbstractWidget> panels(Minecraft mc) {
        return Screens.getWidgets(mc.gui.screen()).stream().filter(w -> w instanceof GardenPlotsWidget).toList();
    }

    @Test
    void panelDocksOnTheInventoryOnlyInTheGardenWithTheSwitchOn() {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        TestHost.config("gardenPlots", true);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        // The dynamic area is not the garden, so no panel docks even with the switch on.
        assertEquals(0, panels(mc).size());
        mc = garden();
        TestHost.config("gardenPlots", false);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        assertEquals(0, panels(mc).size());
        TestHost.config("gardenPlots", true);
        // The same screen is set again and AFTER_INIT is fired by hand, which builds the panel now
        // that the switch is on.
        mc.gui.setScreen(mc.gui.screen());
        ScreenEvents.AFTER_INIT.invoker().afterInit(mc, mc.gui.screen(), 427, 240);
        List<AbstractWidget> panels = panels(mc);
        assertEquals(1, panels.size());
        assertEquals(List.of(X, Y), List.of(panels.get(0).getX(), panels.get(0).getY()));
        List<GuiDraw> slots = mc.renderFrame().draws().stream().filter(d -> d.kind() == Kind.BLIT).toList();
        assertEquals(28, slots.size());
        // The first blit's texture must exist under the mod's assets.
        assertNotNull(getClass().getResource("/assets/skydiao/" + slots.get(0).id().getPath()));
    }

    @Test
    void configurePlotsIsCapturedWithoutBarnPanesOrButtonAndKeptPerProfile() {
        Minecraft mc = garden();
        assertEquals(CAPTURED, grid(mc));
        profile(mc, UUID.randomUUID());
        // On a fresh profile a chest with another title captures nothing, so only the barn's
        // default icon is drawn.
        configure(mc, "Garden Plots");
        mc.gui.setScreen(new InventoryScreen(mc.player));
        assertEquals(Map.of(12, Items.LODESTONE), grid(mc));
        UUID saved = UUID.randomUUID();
        profile(mc, saved);
        // The capture is stored under saved. Switching to another profile and back must bring it
        // back.
        configure(mc, "Configure Plots");
        profile(mc, UUID.randomUUID());
        profile(mc, saved);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        assertEquals(CAPTURED, grid(mc));
        // The barn slot holds no cached plot, yet slot 12 still draws its default icon.
        assertNull(GardenPlotsCache.INSTANCE.plot(GardenPlotsCache.BARN_SLOT));
        assertEquals("Beta-Two", tooltip(mc, 7).get(0));
    }

    @Test
    void clicksTeleportAndRunTheShortcutsATickLater() {
        Minecraft mc = garden();
        List<String> sent = TestHost.sentCommands();
        sent.clear();
        // The screen closes at once because gardenPlotsCloseScreen is on, but the command waits
        // for the next tick.
        click(mc, 0, 0, 0);
        assertNull(mc.gui.screen());
        assertEquals(List.of(), sent);
        mc.tick();
        assertEquals(List.of("plottp Alpha"), sent);
        TestHost.config("gardenPlotsCloseScreen", false);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        // Slot 12 queues the barn teleport and 25 to 27 the three shortcuts; slot 1 has no plot
        // and queues nothing.
        for (int slot : new int[] {12, 25, 26, 27, 1}) {
            click(mc, slot, 0, 0);
        }
        // A middle-button click on a plot adds nothing either.
        click(mc, 7, 2, 0);
        mc.tick();
        // All four queued commands go out on the single tick that follows.
        assertEquals(List.of("plottp Alpha", "plottp barn", "desk", "warp garden", "setspawn"), sent);
        // With the close switch off, the inventory stays open after clicks.
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
    }

    @Test
    void pestPlotsFromTheTabListGetARedBackgroundAndATooltipLine() {
        Minecraft mc = garden();
        mc.setTabList(List.of("§aArea: Garden", "§bPlots: §c1, x, 30", "Plots: 21"));
        mc.gui.setScreen(mc.gui.screen());
        // Hovering slot 7 both renders the frame and places the mouse for the tooltip read further
        // down.
        List<GuiDraw> red = hover(mc, 7).stream().filter(d -> d.kind() == Kind.FILL && d.color() == 0x66FF3B30).toList();
        // X + 44, Y + 36 is slot 7's corner: column 2 at 8 + 2 * 18 and row 1 at 18 + 18.
        assertEquals(List.of(List.of(X + 44, Y + 36, 16, 16)), red.stream().map(d -> List.of(d.x(), d.y(), d.w(), d.h())).toList());
        assertEquals(List.of("Beta-Two", "有害虫!", ""), tooltip(mc, 7).subList(0, 3));
        // Alpha has no pest line, so its name is followed directly by the blank line.
        assertEquals(List.of("Alpha", ""), tooltip(mc, 0).subList(0, 2));
    }

    @Test
    void rightClickPicksTheIconAndShiftRightClickRestoresTheDefault() {
        // Loads the item repository so the selector has items to list.
        NeuItemRepositoryTest.ready();
        Minecraft mc = garden();
        Screen inventory = mc.gui.screen();
        // Right-clicking the barn slot opens nothing.
        click(mc, 12, 1, 0);
        assertSame(inventory, mc.gui.screen());
        click(mc, 0, 1, 0);
        assertInstanceOf(NeuItemSelectScreen.class, mc.gui.screen());
        // Key 256 is GLFW's Escape, which returns to the same inventory screen.
        mc.pressKey(256);
        assertSame(inventory, mc.gui.screen());
        click(mc, 0, 1, 0);
        // Typing H narrows the list to these three items, in the drawn order.
        mc.typeChars("H");
        assertEquals(List.of("§fEnchanted Book", "§dHyperion", "§9Tide Shard"), mc.renderFrame().draws().stream()
                .filter(d -> d.kind() == Kind.ITEM).map(d -> d.stack().getHoverName().getString()).toList());
        // The click at (40, 50) picks an entry whose item is a diamond sword, which becomes slot
        // 0's icon.
        mc.moveMouse(40, 50);
        mc.clickMouse(0, 0);
        assertSame(inventory, mc.gui.screen());
        assertEquals(Items.DIAMOND_SWORD, grid(mc).get(0));
        // Modifier 1 is GLFW's Shift, so this shift-right-click restores the captured paper.
        click(mc, 0, 1, 1);
        assertEquals(CAPTURED, grid(mc));
    }
}
