/*
 * Checks the fast-warp key. A pending warp command shows a hint text on screen, and pressing the
 * key sends it once, never while a screen is open and not after the command has expired.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.SkydiaoClient;
import pers.XiaoShadiao.skydiao.TestHost;

class FastWarpListenerTest {
    /**
     * This is GLFW's key code for R.
     */
    private static final int KEY_R = 82; // the fast-warp key's default

    @Test
    void pendingWarpIsSentOnTheKeyOnceAndNeverWithAScreenOpenOrAfter12Seconds() throws InterruptedException {
        Minecraft mc = TestHost.joinSkyblock("hub");
        List<String> sent = TestHost.sentCommands();
        int before = sent.size();

        SkydiaoClient.fastWarpListener.addPendingCommand("warp dungeon_hub", "Dungeon Hub");
        assertTrue(mc.renderFrame().draws().stream().anyMatch(d -> d.kind() == GuiDraw.Kind.TEXT && d.text().contains("§a传送到§bDungeon Hub")));

        mc.gui.setScreen(new InventoryScreen(mc.player));
        mc.pressKey(KEY_R);
        mc.tick();
        assertEquals(before, sent.size());

        mc.gui.setScreen(null);
        mc.pressKey(KEY_R);
        // Two presses before a single tick send the command only once.
        mc.pressKey(KEY_R);
        mc.tick();
        assertEquals(List.of("warp dungeon_hub"), sent.subList(before, sent.size()));

        SkydiaoClient.fastWarpListener.addPendingCommand("/warp hub", null);
        // Waiting 12.1 s takes this second command past its 12 s limit, so the tick drops it, the
        // key press sends nothing, and only the first warp stays counted.
        Thread.sleep(12_100);
        mc.tick();
        mc.pressKey(KEY_R);
        mc.tick();
        assertEquals(before + 1, sent.size());
    }
}
