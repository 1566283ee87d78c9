/*
 * Checks rare drop detection. A RARE DROP chat line is held until a matching item shows up in the
 * inventory. Then ON_RARE_ITEM_DROP fires and the drop is reported with its coin value, both in
 * chat and as on-screen text.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;

class RareDropTest {

    @Test
    void rareDropChatLineWaitsForTheItemThenReportsItInChatAndTitle() throws InterruptedException {
        Minecraft mc = TestHost.joinSkyblock("combat_1");
        // Waits for bazaar prices for up to 100 x 100 ms = 10 s, and carries on either way.
        for (int i = 0; i < 100 && !PriceDataManager.isBazaarReady(); i++) {
            Thread.sleep(100);
        }
        TestHost.config("rareDropDetector", true);
        List<String> events = new ArrayList<>();
        // Each event is recorded as source, item id, the example's count and value; the source is
        // the island name passed to joinSkyblock.
        CustomFabricEvents.ON_RARE_ITEM_DROP.register((source, itemId, name, example, value) -> events.add(source + " " + itemId + " " + example.getCount() + " " + value));
        mc.tick();

        mc.receiveChat(Component.literal("RARE DROP! Enchanted Book (Ultimate Wise V) (+312 ✯ Magic Find)"), false);
        mc.receiveChat(Component.literal("RARE DROP! Enchanted Book (Ice Cold I)"), false);
        mc.tick();
        // The chat lines alone fire nothing, because the item has to appear first.
        assertEquals(List.of(), events);

        CompoundTag enchantments = new CompoundTag();
        enchantments.putInt("ultimate_wise", 5);
        CompoundTag data = new CompoundTag();
        data.put("enchantments", enchantments);
        // Puts a stack of two Ultimate Wise V books in slot 5, and the next tick matches it to the
        // waiting chat line.
        mc.player.getInventory().setItem(5, TestHost.item(Items.ENCHANTED_BOOK, 2,
                Component.literal("Enchanted Book").withStyle(ChatFormatting.LIGHT_PURPLE), "ENCHANTED_BOOK", data));
        mc.tick();

        // The item id is built from the enchantment and its level, and the example count is 1
        // although the slot holds 2; the value of 2,500,000 is the Ultimate Wise price.
        assertEquals(List.of("combat_1 ENCHANTMENT_ULTIMATE_WISE_5 1 2500000.0"), events);
        assertEquals("§a[小助手] Enchanted Book §7(§6+2,500,000 Coins§7)", TestHost.shownChat().getLast());
        // The on-screen text keeps the book's light purple name colour as §d, while the chat line
        // prefixes a green tag.
        assertTrue(mc.renderFrame().draws().stream().anyMatch(d -> d.kind() == GuiDraw.Kind.TEXT
                && d.text().equals("§dEnchanted Book §7(§6+2,500,000 Coins§7)")));
        // The Ice Cold drop never arrives: after its wait it is dropped, below the rare threshold.
        Thread.sleep(2_100);
        mc.tick();
        assertEquals(1, events.size());
    }
}
