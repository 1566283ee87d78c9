package pers.XiaoShadiao.skydiao.eventbuslistener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepositoryTest;

class ItemPriceTooltipListenerTest {

    private static Minecraft start() {
        NeuItemRepositoryTest.ready();
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        TestHost.config("itemPriceTooltip", true);
        return mc;
    }

    private static List<String> lines(ItemStack stack) {
        return TestHost.mc().getTooltipLines(stack).stream().map(Component::getString).toList();
    }

    /** The colour of the price on a tooltip line. */
    private static int priceColor(Component line) {
        return line.getSiblings().get(0).getStyle().getColor().getValue();
    }

    @Test
    void pricesBazaarAndAuctionItemsWithTheEstimatedValue() {
        Minecraft mc = start();
        ItemStack plate = TestHost.item(Items.PLAYER_HEAD, 2, Component.literal("Umber Plate"), "UMBER_PLATE", new CompoundTag());
        assertEquals(List.of("Umber Plate", "Bazaar Buy Price: 62,000.0 Coins (31,000.0 each)", "Bazaar Sell Price: 60,000.0 Coins (30,000.0 each)",
                "NPC Sell Price: 80,000.0 Coins (40,000.0 each)"), lines(plate));
        // the NPC pays more than the bazaar: red; less than the lowest BIN: gray
        assertEquals(ChatFormatting.RED.getColor(), priceColor(mc.getTooltipLines(plate).get(3)));

        // a book of one enchantment is priced as it; one of two is worth its enchantments
        CompoundTag tag = new CompoundTag();
        CompoundTag enchantments = new CompoundTag();
        enchantments.putInt("ultimate_wise", 5);
        tag.put("enchantments", enchantments);
        assertEquals(List.of("Book", "Bazaar Buy Price: 2,550,000.0 Coins", "Bazaar Sell Price: 2,500,000.0 Coins"), lines(book(tag)));
        enchantments.putInt("telekinesis", 1);
        assertEquals(List.of("Book", "Est. Item Value: 2,500,000.0 Coins"), lines(book(tag)));

        tag.putInt("rarity_upgrades", 1);
        tag.putInt("hot_potato_count", 12);
        ItemStack hyperion = TestHost.item(Items.DIAMOND_SWORD, 2, Component.literal("Hyperion"), "HYPERION", tag);
        // 920M (3-day average) + 2.5M Ultimate Wise + 6M recombobulator + 10 x 80k + 2 x 1M potato books
        assertEquals(List.of("Hyperion", "Lowest BIN Price: 1,900,000,000.0 Coins (950,000,000.0 each)", "NPC Sell Price: 200,000.0 Coins (100,000.0 each)",
                "3 Day Avg. Price: 1,840,000,000.0 Coins (920,000,000.0 each)", "Est. Item Value: 1,862,600,000.0 Coins (931,300,000.0 each)"), lines(hyperion));
        assertEquals(ChatFormatting.GRAY.getColor(), priceColor(mc.getTooltipLines(hyperion).get(2)));
    }

    private static ItemStack book(CompoundTag tag) {
        return TestHost.item(Items.ENCHANTED_BOOK, 1, Component.literal("Book"), "ENCHANTED_BOOK", tag);
    }

    @Test
    void pricesHuntingBoxShardsByDisplayName() {
        Minecraft mc = start();
        ItemStack shard = new ItemStack(Items.PAPER);
        shard.set(DataComponents.CUSTOM_NAME, Component.literal("§9Tide"));
        assertEquals(List.of("§9Tide"), lines(shard));
        mc.gui.setScreen(new ContainerScreen(ChestMenu.sixRows(1, mc.player.getInventory(), new SimpleContainer(54)), mc.player.getInventory(), Component.literal("Hunting Box")));
        assertEquals(List.of("§9Tide", "Bazaar Buy Price: 1,500.0 Coins", "Bazaar Sell Price: 1,200.0 Coins"), lines(shard));
        mc.gui.setScreen(null);
    }
}
