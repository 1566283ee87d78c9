/*
 * Checks dungeon auto-GFS: after the inventory screen closes, a check runs 100 ticks later and
 * sends one gfs command for the first low item whose switch is on, but only while the inventory
 * has a free slot. commandsOfNextCheck drives that timing by opening and closing a screen. It
 * asserts that nothing is sent during the first 99 ticks and returns what the 100th tick adds.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class DungeonAutoGFSListenerTest {

    /**
     * A paper stack whose display name and item id are both the given id, with an empty extra tag.
     */
    private static ItemStack stack(String id, int count) {
        return TestHost.item(Items.PAPER, count, Component.literal(id), id, new CompoundTag());
    }

    /** Ticks until just before the next check, which comes 100 ticks after a screen closes. */
    private static List<String> commandsOfNextCheck(Minecraft mc) {
        // One tick with the inventory open, so the close that follows is seen; the 100-tick wait
        // counts from that close.
        mc.gui.setScreen(new InventoryScreen(mc.player));
        mc.tick();
        mc.gui.setScreen(null);
        List<String> sent = TestHost.sentCommands();
        int before = sent.size();
        for (int i = 0; i < 99; i++) {
            mc.tick();
        }
        // Nothing may be sent before the hundredth tick, which pins the delay exactly.
        assertEquals(before, sent.size());
        mc.tick();
        return List.copyOf(sent.subList(before, sent.size()));
    }

    @Test
    void requestsTheFirstEnabledLowItemOnlyWithAFreeSlot() {
        Minecraft mc = TestHost.joinSkyblock("dungeon");
        TestHost.config("dungeonautogfs", true);
        TestHost.config("dungeonautogfsleap", false);
        TestHost.config("dungeonautogfstnt", true);
        Inventory inventory = mc.player.getInventory();
        // The leap stack is low, but its switch is off above, so the check must pass over slot 0.
        inventory.setItem(0, stack("SPIRIT_LEAP", 2));
        inventory.setItem(1, stack("SUPERBOOM_TNT", 20));
        inventory.setItem(2, stack("SUPERBOOM_TNT", 5));
        inventory.setItem(3, stack("DUNGEON_DECOY", 30));

        // Only one command comes per check, for the first enabled low item, and a chat line naming
        // it is shown.
        assertEquals(List.of("gfs SUPERBOOM_TNT 20"), commandsOfNextCheck(mc));
        assertTrue(TestHost.shownChat().getLast().contains("SUPERBOOM_TNT"));

        // Slots 4 to 35 fill every remaining main inventory slot, so no slot is free and the next
        // check sends nothing.
        for (int slot = 4; slot < 36; slot++) {
            inventory.setItem(slot, stack("STONE", 64));
        }
        assertEquals(List.of(), commandsOfNextCheck(mc));
        TestHost.config("dungeonautogfs", false);
    }
}
