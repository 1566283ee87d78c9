/*
 * Checks StatusManager. Joining a world sends locraw, and a JSON chat reply with server, game type
 * and mode then sets whether the player is in SkyBlock or a dungeon. That reply is hidden from
 * chat while other lines are still shown.
 */
package pers.XiaoShadiao.skydiao.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class StatusManagerTest {

    @Test
    void joiningSendsLocrawAndTheHiddenReplySetsTheMode() {
        Minecraft mc = TestHost.mc();
        List<String> sent = TestHost.sentCommands();
        int shown = TestHost.shownChat().size();
        mc.joinWorld();
        assertEquals("locraw", sent.getLast());
        // Before any reply the player does not count as in SkyBlock.
        assertFalse(StatusManager.get().isInSkyblock());

        mc.receiveChat(Component.literal("{\"server\":\"mini12A\",\"gametype\":\"SKYBLOCK\",\"mode\":\"dungeon\"}"), false);
        // This line is not valid JSON, so it shows as normal chat and changes nothing.
        mc.receiveChat(Component.literal("{not json}"), false);
        assertTrue(StatusManager.get().isInSkyblock());
        assertTrue(StatusManager.get().isInDungeon());
        assertEquals(List.of("{not json}"), TestHost.shownChat().subList(shown, TestHost.shownChat().size()));

        // Mode dungeon outside the SKYBLOCK game type does not count as a dungeon.
        mc.receiveChat(Component.literal("{\"server\":\"lobby3\",\"gametype\":\"BEDWARS\",\"mode\":\"dungeon\"}"), false);
        assertFalse(StatusManager.get().isInDungeon());
        // Rejoining clears the mode to null until the next reply.
        mc.joinWorld();
        assertEquals(null, StatusManager.get().getMode());
    }
}
