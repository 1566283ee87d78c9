/*
 * Checks that in a screen titled Pets the level read from an item's name replaces its count text.
 * This does not happen at levels 100 and 200, for names with no level, or while petLevelRender is
 * off.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class PetLevelRenderTest {

    /** The count text drawn over each chest slot holding an item, in slot order. */
    private static List<String> countTexts(Minecraft mc, String... names) {
        SimpleContainer chest = new SimpleContainer(54);
        for (int i = 0; i < names.length; i++) {
            chest.setItem(i, TestHost.item(Items.BONE, 3, Component.literal(names[i]), "PET", new CompoundTag()));
        }
        mc.gui.setScreen(new ContainerScreen(ChestMenu.sixRows(1, mc.player.getInventory(), chest), mc.player.getInventory(), Component.literal("Pets")));
        // Renders one frame and keeps only the count texts, so each stack of 3 bones yields
        // exactly one entry.
        return mc.renderFrame().draws().stream().filter(d -> d.kind() == GuiDraw.Kind.ITEM_COUNT).map(GuiDraw::text).toList();
    }

    @Test
    void petLevelReplacesTheCountExceptAtLevels100And200() {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        TestHost.config("petLevelRender", true);
        // A colour code before the bracket still gives level 57, while "Stone" has no level and
        // keeps its count of 3.
        assertEquals(List.of("57", "3", "3", "3"), countTexts(mc, "§6[Lvl 57] Ender Dragon", "[Lvl 100] Tiger", "[Lvl 200] Golden Dragon", "Stone"));
        TestHost.config("petLevelRender", false);
        assertEquals(List.of("3"), countTexts(mc, "§6[Lvl 57] Ender Dragon"));
        // The switch is turned back on before the test ends.
        TestHost.config("petLevelRender", true);
    }
}
