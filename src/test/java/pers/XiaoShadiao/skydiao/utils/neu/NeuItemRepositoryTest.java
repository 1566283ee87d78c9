package pers.XiaoShadiao.skydiao.utils.neu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;

public class NeuItemRepositoryTest {
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the mod (TestHost first: it sets the data URLs) and waits for the repository and prices it loads. */
    public static NeuItemRepository ready() {
        TestHost.mc();
        await(() -> NeuItemRepository.INSTANCE.isLoaded() && PriceDataManager.getNpcSellPrice("UMBER_PLATE") != null);
        return NeuItemRepository.INSTANCE;
    }

    private static long downloads() {
        return TestHost.DATA.requests().stream().filter(r -> r.target().equals("/neurepo.zip")).count();
    }

    @Test
    void repositoryLoadsAndAnswersLookups() {
        NeuItemRepository repo = ready();
        assertEquals(Optional.of("HYPERION"), repo.findInternalNameByDisplayName("§dHyperion"));
        assertEquals(Optional.empty(), repo.findInternalNameByDisplayName("Hyperion Blade"));
        // the first wiki link; info that is not WIKI_URL gives none
        assertEquals("https://wiki.example/Hyperion", repo.find("HYPERION").orElseThrow().wikiUrl());
        assertNull(repo.find("UMBER_PLATE").orElseThrow().wikiUrl());
        ItemStack hyperion = repo.createItemStack("HYPERION");
        assertEquals(Items.DIAMOND_SWORD, hyperion.getItem());
        assertEquals("§dHyperion", hyperion.getHoverName().getString());
        assertEquals("§7Damage: §c+260", hyperion.get(DataComponents.LORE).lines().get(0).getString());
        assertEquals("HYPERION", ToolList.getInstance().tryGetSkyblockItemId(hyperion));
        // 1.8's skull, an id the game lacks, an unknown item
        assertEquals(List.of(Items.PLAYER_HEAD, Items.PAPER, Items.BARRIER),
                List.of(repo.createItemStack("UMBER_PLATE").getItem(), repo.createItemStack("SHARD_TIDE").getItem(), repo.createItemStack("NOPE").getItem()));
        long before = downloads();
        repo.refreshAsync(true);
        await(() -> downloads() > before);
    }

    @Test
    void corpseLootIsPricedThroughRepositoryNames() {
        ready();
        Minecraft mc = TestHost.joinSkyblock("mineshaft");
        TestHost.config("corpseProfitTracker", true);
        for (String line : List.of("  UMBER CORPSE LOOT! ", "    Enchanted Book (Wise V)", "    Umber Plate x2", "    Onyx Crystal x3", "▬".repeat(30))) {
            mc.receiveChat(Component.literal(line), false);
        }
        List<Component> chat = mc.gui.getChat().getRecordedMessages().stream().filter(c -> c.getString().startsWith("§a[小助手]")).toList();
        // Wise V is priced as the ultimate enchantment and reaches the rare drop threshold, shown as the repository's book
        assertEquals(List.of("§a[小助手] §fEnchanted Book §7(§6+2,500,000 Coins§7)",
                "§a[小助手] §6Umber Corpse §a利润 §a+2,510,000 Coins §7(物品 §62,560,000 §7- 钥匙 §c50,000§7)"),
                chat.stream().map(Component::getString).toList().subList(chat.size() - 2, chat.size()));
        HoverEvent.ShowText hover = (HoverEvent.ShowText) chat.get(chat.size() - 1).getStyle().getHoverEvent();
        assertEquals(String.join("\n", "§7Enchanted Book (Wise V) §8x1 §7- §62,500,000 Coins", "§7Umber Plate §8x2 §7- §660,000 Coins",
                "§7Onyx Crystal §8x3 §7- §8无市场价", "§c钥匙 UMBER_KEY §8x1 §7- §c-50,000 Coins", "", "§7物品总价值: §62,560,000 Coins",
                "§7钥匙成本: §c50,000 Coins", "§7利润: §a2,510,000 Coins"), hover.value().getString());
    }

    @Test
    void rareDropResolvedByDisplayNameFiresAtOnceWhenPriced() {
        ready();
        Minecraft mc = TestHost.joinSkyblock("combat_1");
        TestHost.config("rareDropDetector", true);
        mc.receiveChat(Component.literal("RARE DROP! Onyx Crystal (+150 Magic Find)"), false);
        mc.receiveChat(Component.literal("RARE DROP! Hyperion (+150 Magic Find)"), false);
        List<String> shown = TestHost.shownChat();
        // the mod's line comes before the chat line it was made from
        assertEquals(List.of("RARE DROP! Onyx Crystal (+150 Magic Find)", "§a[小助手] §dHyperion §7(§6+950,000,000 Coins§7)",
                "RARE DROP! Hyperion (+150 Magic Find)"), shown.subList(shown.size() - 3, shown.size()));
    }
}
