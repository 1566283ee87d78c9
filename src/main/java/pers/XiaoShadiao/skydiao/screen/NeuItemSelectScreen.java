package pers.XiaoShadiao.skydiao.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

// TODO(issue): skeleton
public class NeuItemSelectScreen extends Screen {
    private final Screen parent;
    private final Consumer<NeuItemRepository.NeuItem> onSelect;

    public NeuItemSelectScreen(Screen parent, String title, Consumer<NeuItemRepository.NeuItem> onSelect) {
        super(Component.literal(title));
        this.parent = parent;
        this.onSelect = onSelect;
    }
}
