/*
 * Checks the wiki display shown for a repository item, where a left click at a button's centre
 * either opens the item's wiki page or sends a market search command. view looks the item up by id
 * in the loaded repository and requires exactly one display for it.
 */
package pers.XiaoShadiao.skydiao.compat.rei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.List;

import me.shedaniel.rei.api.client.gui.widgets.Button;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.impl.StandInREI;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepositoryTest;

class WikiCategoryTest {

    private static List<Widget> view(String id) {
        List<StandInREI.ViewedDisplay> views = StandInREI.view(NeuItemRepositoryTest.ready().createItemStack(id));
        assertEquals(1, views.size());
        return views.get(0).widgets();
    }

    @Test
    void wikiButtonOpensThePageAndSearchButtonTheMarket() {
        TestHost.joinSkyblock("dynamic");
        // the buttons: wiki at (30, 38), search at (30, 62), 100 x 20
        StandInREI.click(view("HYPERION"), 80, 48, 0);
        // The click at (80, 48) hits the centre of the 100 x 20 wiki button at (30, 38), so the
        // last opened URI must be Hyperion's page.
        List<URI> opened = Blaze3D.openedUris();
        assertEquals(URI.create("https://wiki.example/Hyperion"), opened.get(opened.size() - 1));
        List<Widget> plate = view("UMBER_PLATE");
        // Widget index 2 is taken to be the wiki button; for UMBER_PLATE it is disabled, so
        // clicking it must leave the number of opened pages unchanged.
        assertFalse(((Button) plate.get(2)).isEnabled());
        int count = opened.size();
        StandInREI.click(plate, 80, 48, 0);
        assertEquals(count, Blaze3D.openedUris().size());

        // (80, 72) is the centre of the search button at (30, 62); the bazaar item sends a "bz"
        // search, and the pet id with its ";4" suffix sends an "ahs" search under its display
        // name.
        StandInREI.click(plate, 80, 72, 0);
        StandInREI.click(view("GOLDEN_DRAGON;4"), 80, 72, 0);
        List<String> sent = TestHost.sentCommands();
        assertEquals(List.of("bz Umber Plate", "ahs Golden Dragon"), sent.subList(sent.size() - 2, sent.size()));
        // An id missing from the repository yields no display at all.
        assertTrue(StandInREI.view(TestHost.item(Items.STONE, "Stone", "NOT_IN_REPO")).isEmpty());
    }
}
