/*
 * Runs one scripted session and prints what the mod produced at each step. It joins Skyblock in
 * mode combat_1, opens a chest holding a pet to read the count drawn over it, and waits for bazaar
 * prices. It then feeds a rare-drop chat line with the matching book in the inventory, queues a
 * fast warp and presses a key to send it. Each printout reads either the rendered frame's recorded
 * draws or the chat and commands recorded through TestHost.
 */
package pers.XiaoShadiao.skydiao;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Items;

import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;

/**
 * The README's example: the stand-in host plays a short Skyblock session with the mod loaded, and prints what
 * the mod did. Data comes from the stand-in data server on src/test/resources/dataserver (through TestHost).
 */
public final class ExampleSession {

    public static void main(String[] args) throws InterruptedException {
        Minecraft mc = TestHost.joinSkyblock("combat_1");
        System.out.println("joined; commands sent: " + TestHost.sentCommands() + "; mode answered: combat_1");

        SimpleContainer chest = new SimpleContainer(54);
        chest.setItem(0, TestHost.item(Items.BONE, "§6[Lvl 57] Ender Dragon", "PET"));
        mc.gui.setScreen(new ContainerScreen(ChestMenu.sixRows(1, mc.player.getInventory(), chest), mc.player.getInventory(), Component.literal("Pets")));
        System.out.println("chest open, count drawn over the pet: " + texts(mc, GuiDraw.Kind.ITEM_COUNT));
        mc.gui.setScreen(null);

        // Waits up to 100 × 100 ms, 10 s in all, for bazaar prices, then continues either way.
        for (int i = 0; i < 100 && !PriceDataManager.isBazaarReady(); i++) {
            Thread.sleep(100);
        }
        mc.tick();
        mc.receiveChat(Component.literal("RARE DROP! Enchanted Book (Ultimate Wise V) (+312 ✯ Magic Find)"), false);
        CompoundTag data = new CompoundTag();
        CompoundTag enchantments = new CompoundTag();
        enchantments.putInt("ultimate_wise", 5);
        data.put("enchantments", enchantments);
        // The book carries the enchantment named in the chat line, ultimate_wise at level 5, in
        // its custom data.
        mc.player.getInventory().setItem(4, TestHost.item(Items.ENCHANTED_BOOK, 1, Component.literal("§dEnchanted Book"), "ENCHANTED_BOOK", data));
        mc.tick();
        System.out.println("rare drop, chat report: " + TestHost.shownChat().getLast());
        System.out.println("rare drop, big title: " + texts(mc, GuiDraw.Kind.TEXT));

        SkydiaoClient.fastWarpListener.addPendingCommand("warp dungeon_hub", "Dungeon Hub");
        System.out.println("fast warp pending, big title: " + texts(mc, GuiDraw.Kind.TEXT));
        mc.pressKey(82);
        mc.tick();
        System.out.println("key R pressed, command sent: /" + TestHost.sentCommands().getLast());
        System.exit(0);
    }

    private static List<String> texts(Minecraft mc, GuiDraw.Kind kind) {
        // Renders one frame and keeps the text of the draws of the given kind.
        return mc.renderFrame().draws().stream().filter(d -> d.kind() == kind).map(GuiDraw::text).toList();
    }
}
