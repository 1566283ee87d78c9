/*
 * Checks the status line added to the end of an accessory's tooltip. Once the catalog has loaded
 * and a profile id arrives by chat, chest screens titled as accessory bag pages are captured for
 * that profile. Each tooltip then compares its item with what the captured pages hold, and shows
 * no status for a profile that has no pages.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.accessory.AccessoryCatalog;

class AccessoryTooltipListenerTest {

    /**
     * Fills the first slots of a 54-slot chest with player heads, each named and given its id as
     * passed, opens the chest under the title, and ticks once so the page is captured.
     */
    private static void openBagPage(Minecraft mc, String title, String... ids) {
        SimpleContainer chest = new SimpleContainer(54);
        for (int i = 0; i < ids.length; i++) {
            chest.setItem(i, TestHost.item(Items.PLAYER_HEAD, ids[i], ids[i]));
        }
        mc.gui.setScreen(new ContainerScreen(ChestMenu.sixRows(1, mc.player.getInventory(), chest), mc.player.getInventory(), Component.literal(title)));
        mc.tick();
    }

    /**
     * Only the final tooltip line is kept, because the status goes there; an item with no status
     * ends with its own name, as RIFT_X does.
     */
    private static List<String> lastLines(Minecraft mc, String... ids) {
        return Stream.of(ids).map(id -> mc.getTooltipLines(TestHost.item(Items.PLAYER_HEAD, id, id)).getLast().getString()).toList();
    }

    @Test
    void tooltipComparesTheAccessoryWithTheCapturedBagPages() {
        Minecraft mc = TestHost.joinSkyblock("hub");
        TestHost.config("accessoryTooltip", true);
        // The catalog loads off the test thread; the loop polls every 50 ms and fails after 10 s.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (AccessoryCatalog.get("ART_2") == null) Thread.sleep(50);
        });
        mc.receiveChat(Component.literal("§8Profile ID: 0c5e2a64-9b1f-4d2e-8a7c-3f6b1d2e4a5b"), false);
        openBagPage(mc, "Accessory Bag (1/2)", "TALISMAN_A", "RING_4");
        openBagPage(mc, "Accessory Bag (2/2)", "RING_2");
        // a page seen again holds only what it holds now
        openBagPage(mc, "Accessory Bag", "TALISMAN_A");
        mc.gui.setScreen(null);
        // Reopening the untitled page replaced page 1 and dropped RING_4, so RING_2 is the highest
        // ring held. That makes RING_1 a downgrade from 2 to 1 of 4, RING_2 itself upgradable, and
        // RING_3 an upgrade from 2 to 3.
        assertEquals(List.of("Accessory: ✔ Collected", "Accessory: ✖ Missing", "Accessory: ↓ Downgrade (2→1/4)", "Accessory: ↑ Upgradable (2/4)",
                        "Accessory: ✦ Upgrade (2→3/4)", "Accessory: ✖ Missing (1/2)", "RIFT_X"),
                lastLines(mc, "TALISMAN_A", "TALISMAN_B", "RING_1", "RING_2", "RING_3", "ART_1", "RIFT_X"));

        // another profile with no captured page: no status rather than a wrong "Missing"
        mc.receiveChat(Component.literal("Profile ID: 7d1f0b3e-2c4a-4e5f-9a8b-6c7d8e9f0a1b"), false);
        assertEquals(List.of("RING_1"), lastLines(mc, "RING_1"));
    }
}
