package pers.XiaoShadiao.skydiao.screen;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

import pers.XiaoShadiao.skydiao.utils.ToolList;

// TODO(issue): skeleton
public class ContainerStoragePreviewScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerStoragePreviewScreen(ChestMenu menu, Component title) {
        super(menu, ToolList.mc.player.getInventory(), title);
    }
}
