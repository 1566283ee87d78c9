/*
 * Checks that a corpse loot block in chat gets one summary line, placed just before the closing
 * divider. Its hover lists each item's value, the key cost and the profit. corpse sends the lines
 * and returns that summary; the test first waits for bazaar prices so item values can be found.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;

class CorpseProfitListenerTest {
    private static final String DIVIDER = "▬".repeat(30);

    private static Component corpse(Minecraft mc, String... lines) {
        int shown = mc.gui.getChat().getRecordedMessages().size();
        for (String line : lines) {
            mc.receiveChat(Component.literal(line), false);
        }
        List<Component> added = mc.gui.getChat().getRecordedMessages();
        // every line is still shown; one summary line comes just before the divider
        assertEquals(lines.length + 1, added.size() - shown);
        // The summary sits right before the divider, so it is the second to last recorded line.
        return added.get(added.size() - 2);
    }

    private static String hover(Component summary) {
        return ((HoverEvent.ShowText) summary.getStyle().getHoverEvent()).value().getString();
    }

    @Test
    void corpseLootBlockBecomesOneSummaryWithHoverLines() throws InterruptedException {
        Minecraft mc = TestHost.joinSkyblock("mineshaft");
        // Up to 100 waits of 100 ms, about ten seconds, for prices to load.
        for (int i = 0; i < 100 && !PriceDataManager.isBazaarReady(); i++) {
            Thread.sleep(100);
        }
        TestHost.config("corpseProfitTracker", true);

        Component summary = corpse(mc, "  UMBER CORPSE LOOT! ", "    Enchanted Book (Ice Cold I) x3", "    Glacite Powder x1,200",
                "    +1,500 HOTM Experience", "    Mystery Stone", DIVIDER);
        // Profit is items minus key: 90,000 - 50,000 = 40,000. The trailing red note is added
        // because two entries have no price.
        assertEquals("§a[小助手] §6Umber Corpse §a利润 §a+40,000 Coins §7(物品 §690,000 §7- 钥匙 §c50,000§7) §c(价格数据不完整)", summary.getString());
        String hover = hover(summary);
        assertTrue(hover.contains("§7Enchanted Book (Ice Cold I) §8x3 §7- §690,000 Coins"), hover);
        // The count's thousands separator is dropped: x1,200 shows as x1200.
        assertTrue(hover.contains("§7Glacite Powder §8x1200 §7- §8无市场价"), hover);
        // A line with no count is taken as x1.
        assertTrue(hover.contains("§7Mystery Stone §8x1 §7- §c未知物品ID"), hover);
        assertTrue(hover.contains("§c钥匙 UMBER_KEY §8x1 §7- §c-50,000 Coins"), hover);

        // This line makes the next corpse's key free: key 0, so the 30,000 profit equals the
        // items, and no note is added since every item is priced.
        mc.receiveChat(Component.literal("LUCKY! Your Resourceful perk saved your key from being consumed!"), false);
        summary = corpse(mc, "  UMBER CORPSE LOOT! ", "    Enchanted Book (Ice Cold I)", DIVIDER);
        assertEquals("§a[小助手] §6Umber Corpse §a利润 §a+30,000 Coins §7(物品 §630,000 §7- 钥匙 §c0§7)", summary.getString());
        assertTrue(hover(summary).contains("§a钥匙被 Resourceful 天赋保住 §7- §a0 Coins"));

        // A block with no item lines gives a summary that reports nothing was parsed, and the
        // Lapis name takes another colour.
        summary = corpse(mc, "  LAPIS CORPSE LOOT! ", DIVIDER);
        assertEquals("§a[小助手] §9Lapis Corpse §c没有解析到掉落物", summary.getString());
    }
}
