/*
 * Checks the storage preview, where chest screens with storage titles are replaced by
 * ContainerStoragePreviewScreen. That screen draws every captured ender chest and backpack page
 * beside the chest. Pages are captured on tick from open screens and kept per SkyBlock profile.
 * They are written to a JSON file named after the profile id when the profile changes, and read
 * back when it returns. Pages seen before any profile is known go to unknown.json, and are merged
 * in only where the profile has no page of its own.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu.Click;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.screen.ContainerStoragePreviewScreen;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.storage.ContainerStorageCache;

class StoragePreviewTest {

    /**
     * Opens a 54-slot chest with the given stacks in its first slots, then returns the screen that
     * was actually set, which may replace the ContainerScreen passed in.
     */
    private static Screen open(Minecraft mc, String title, ItemStack... items) {
        SimpleContainer chest = new SimpleContainer(54);
        for (int i = 0; i < items.length; i++) {
            chest.setItem(i, items[i]);
        }
        mc.gui.setScreen(new ContainerScreen(ChestMenu.sixRows(1, mc.player.getInventory(), chest), mc.player.getInventory(), Component.literal(title)));
        return mc.gui.screen();
    }

    private static List<GuiDraw> draws(Minecraft mc, GuiDraw.Kind kind) {
        return mc.renderFrame().draws().stream().filter(d -> d.kind() == kind).toList();
    }

    /**
     * Returns the first text draw of a fresh frame equal to the given string, and fails when no
     * such text is drawn.
     */
    private static GuiDraw text(Minecraft mc, String text) {
        return draws(mc, GuiDraw.Kind.TEXT).stream().filter(d -> text.equals(d.text())).findFirst().orElseThrow();
    }

    @Test
    void storageTitlesGetThePreviewOnlyWithTheSwitchOn() {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        TestHost.config("betterStorage", true);
        // Matching titles may start with a colour code; the next list shows that a missing page or
        // slot number, or text after it, stops the match.
        for (String title : List.of("Storage", "§5Ender Chest (2/9)", "Jumbo Backpack (Slot #12)")) {
            assertInstanceOf(ContainerStoragePreviewScreen.class, open(mc, title), title);
        }
        for (String title : List.of("Chest", "Storage Chest", "Ender Chest", "Ender Chest (2/9) x", "Backpack (Slot #)")) {
            assertFalse(open(mc, title) instanceof ContainerStoragePreviewScreen, title);
        }
        TestHost.config("betterStorage", false);
        assertFalse(open(mc, "Storage") instanceof ContainerStoragePreviewScreen);
        TestHost.config("betterStorage", true);
    }

    @Test
    void pagesAreSavedPerProfileShownAgainAndOpenedFromTheirHeader() throws Exception {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        TestHost.config("betterStorage", true);
        String a = UUID.randomUUID().toString();
        String b = UUID.randomUUID().toString();
        // Profile a arrives with the §8 prefix and profile b without it, so both forms of the chat
        // line are read.
        mc.receiveChat(Component.literal("§8Profile ID: " + a), false);
        ItemStack sword = TestHost.item(Items.DIAMOND_SWORD, 1, Component.literal("Storage Sword"), "STORAGE_SWORD", new CompoundTag(), "Stored lore");
        open(mc, "Ender Chest (2/9)", sword);
        mc.tick();
        // The empty first slot leaves the bone in slot 1, and the tick after each open captures
        // that page.
        open(mc, "Small Backpack (Slot #3)", ItemStack.EMPTY, TestHost.item(Items.BONE, 5, Component.literal("Bone"), "BONE", new CompoundTag()));
        mc.tick();
        mc.gui.setScreen(null);

        // Switching profile saves the pages to the old profile's file and shows the new one's.
        mc.receiveChat(Component.literal("Profile ID: " + b), false);
        // The save path is the container-storage folder, then the user's profile id, then the
        // SkyBlock profile id with .json added.
        Path fileA = ConfigManager.getCustomConfigFileName("container-storage").toPath()
                .resolve(mc.getUser().getProfileId().toString()).resolve(a + ".json");
        assertTrue(Files.exists(fileA));
        // The preview's own menu is kept so that it can later show which clicks reached the chest.
        ChestMenu menu = ((ContainerStoragePreviewScreen) open(mc, "Storage")).getMenu();
        // Profile b has no captured pages, so no item is drawn beside the chest.
        assertEquals(List.of(), draws(mc, GuiDraw.Kind.ITEM));

        // Back on the first profile its pages come back from the file, right of the chest.
        mc.receiveChat(Component.literal("Profile ID: " + a), false);
        // Switching back to a reloads both pages while the screen is still open; the empty slot is
        // skipped, so only the sword and the bone are drawn.
        List<GuiDraw> items = draws(mc, GuiDraw.Kind.ITEM);
        assertEquals(List.of("Storage Sword", "Bone"), items.stream().map(d -> d.stack().getHoverName().getString()).toList());
        // The SkyBlock id survives the round trip through the file.
        assertEquals("STORAGE_SWORD", ToolList.getInstance().tryGetSkyblockItemId(items.get(0).stack()));
        // Only the bone's count of 5 is drawn, because the sword's count of 1 shows no text.
        assertEquals(List.of("5"), draws(mc, GuiDraw.Kind.ITEM_COUNT).stream().map(GuiDraw::text).toList());
        GuiDraw ec = text(mc, "末影箱 2");
        GuiDraw bp = text(mc, "背包 3");
        // The ender chest header sits above the backpack header, items start right of x 180, and
        // neighbouring slots are 18 px apart.
        assertTrue(ec.y() < bp.y() && items.get(0).x() > 180 && items.get(1).x() == items.get(0).x() + 18);

        // Pointing at the centre of the 16 px item brings up its tooltip, with the stored name and
        // lore.
        mc.moveMouse(items.get(0).x() + 8, items.get(0).y() + 8);
        List<Component> tooltip = draws(mc, GuiDraw.Kind.TOOLTIP).get(0).lines();
        assertEquals(List.of("Storage Sword", "Stored lore"), tooltip.subList(0, 2).stream().map(Component::getString).toList());

        // A header click opens its page; a chest slot click still goes to the chest.
        mc.moveMouse(bp.x() + 1, bp.y() + 1);
        mc.clickMouse(0, 0);
        // Clicking the backpack page's header sends the command that opens backpack 3.
        assertEquals("bp 3", TestHost.sentCommands().getLast());
        mc.moveMouse(12, 27); // chest slot 0: the chest is docked at x 4 and centred in the 240 px height
        mc.clickMouse(0, 0);
        // Only the click on the chest slot reaches the menu, as a left pickup on slot 0.
        assertEquals(List.of(new Click(0, 0, ClickType.PICKUP)), menu.clicks());

        // Recapturing an unchanged page leaves nothing to save.
        Files.delete(fileA);
        // With fileA deleted, a recapture that marked the page as changed would write the file
        // again on the switch to b.
        open(mc, "Ender Chest (2/9)", sword);
        mc.tick();
        mc.receiveChat(Component.literal("Profile ID: " + b), false);
        assertFalse(Files.exists(fileA));
    }

    @Test
    void pagesLeftInTheUnknownProfileFillOnlyPagesTheProfileDoesNotHold() throws Exception {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        String a = UUID.randomUUID().toString();
        mc.receiveChat(Component.literal("Profile ID: " + a), false);
        // This page 1 is saved to a's file when the next line switches to another profile.
        open(mc, "Ender Chest (1/9)", TestHost.item(Items.DIAMOND_SWORD, "New Sword", "NEW_SWORD"));
        mc.tick();
        mc.receiveChat(Component.literal("Profile ID: " + UUID.randomUUID()), false);

        // An earlier game session saw page 1 before it knew the profile: unknown.json holds only it.
        Files.deleteIfExists(ConfigManager.getCustomConfigFileName("container-storage").toPath()
                .resolve(mc.getUser().getProfileId().toString()).resolve("unknown.json"));
        // TestHost.fresh gives a new copy of ContainerStorageCache with its own INSTANCE, as a
        // separate game session would have, and that instance has seen no profile line yet.
        Object earlier = TestHost.fresh(ContainerStorageCache.class).getField("INSTANCE").get(null);
        open(mc, "Ender Chest (1/9)", TestHost.item(Items.DIAMOND_SWORD, "Old Sword", "OLD_SWORD"));
        // Capture has to come before flush, or there is nothing dirty to write; with no profile
        // set, the page lands in unknown.json.
        earlier.getClass().getMethod("captureCurrentScreen").invoke(earlier);
        earlier.getClass().getMethod("flushIfDirty").invoke(earlier);

        // The next session loads it first; when the profile line arrives, the profile's own page wins.
        Object next = TestHost.fresh(ContainerStorageCache.class).getField("INSTANCE").get(null);
        // Calls go through reflection because the fresh copy's type is not the
        // ContainerStorageCache this test refers to; the pages map is read live, so the supplier
        // below sees later changes.
        Map<?, List<ItemStack>> pages = (Map<?, List<ItemStack>>) next.getClass().getMethod("pages").invoke(next);
        Supplier<List<String>> firstNames = () -> pages.values().stream().map(p -> p.getFirst().getHoverName().getString()).toList();
        assertEquals(List.of("Old Sword"), firstNames.get());
        // Setting the profile loads a's file, and its page 1 replaces the page taken from
        // unknown.json.
        next.getClass().getMethod("setProfileId", String.class).invoke(next, a);
        List<String> names = firstNames.get();
        assertTrue(names.contains("New Sword") && !names.contains("Old Sword"), names.toString());
    }
}
