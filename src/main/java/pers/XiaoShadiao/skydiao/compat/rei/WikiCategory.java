/*
 * Defines a REI display category that shows one item slot above two buttons: one opens the item's
 * wiki page in the system browser, the other sends a bazaar or auction search command for the
 * item. setupDisplay builds every widget from the WikiDisplay's stack, url and item. The search
 * button's enabled state and its choice of command are fixed when the widgets are built, from
 * price lookups keyed by the item's API id.
 */
package pers.XiaoShadiao.skydiao.compat.rei;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Button;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/**
 * REI 'Wiki' 分类: 物品槽 + "打开 Wiki" 与 "在 AH/BZ 查找" 按钮.
 */
public class WikiCategory implements DisplayCategory<WikiDisplay> {

    private static final ItemStack ICON = new ItemStack(Items.BOOK);

    @Override
    public CategoryIdentifier<? extends WikiDisplay> getCategoryIdentifier() {
        return CategoryIdentifier.of(WikiDisplay.CATEGORY_ID);
    }

    @Override
    public Component getTitle() {
        return Component.literal("Wiki");
    }

    @Override
    public Renderer getIcon() {
        return EntryStacks.of(ICON);
    }

    @Override
    public int getDisplayHeight() {
        // The layout in setupDisplay needs this height: slot at y+8, buttons at y+38 and y+62,
        // each 20 tall, so the last button ends at y+82.
        return 90;
    }

    @Override
    public int getDisplayWidth(WikiDisplay display) {
        return 160;
    }

    /**
     * 为拍卖行/BZ 搜索得到精炼名称: {@code [Lvl 200] Shadow'sEnder Helmet ✦} -> {@code Shadow'sEnder Helmet}.
     */
    private static String searchName(NeuItemRepository.NeuItem item) {
        String name = item.cleanName();
        // The pattern is anchored at the start, so only a leading "[Lvl ...]" tag and the
        // whitespace after it are removed.
        name = name.replaceAll("^\\[Lvl [^\\]]*\\]\\s*", "");
        // Strips a trailing run of star characters and the spaces around it; stars inside the name
        // are kept.
        name = name.replaceAll("\\s*[✦✧]+\\s*$", "");
        return name.trim();
    }

    @Override
    public List<Widget> setupDisplay(WikiDisplay display, Rectangle bounds) {
        List<Widget> widgets = new ArrayList<>();
        widgets.add(Widgets.createRecipeBase(bounds));
        // Subtracting 9 centres the slot horizontally.
        widgets.add(Widgets.createSlot(new Point(bounds.getCenterX() - 9, bounds.getY() + 8))
                .backgroundEnabled(true)
                .entry(EntryStacks.of(display.stack())));

        String url = display.url();
        Button wikiButton = Widgets.createButton(
                new Rectangle(bounds.getCenterX() - 50, bounds.getY() + 38, 100, 20),
                url == null ? Component.literal("无 Wiki 页面") : Component.literal("打开 Wiki"));
        // With no URL the button is disabled and relabelled, and the click handler checks for null
        // again.
        wikiButton.setEnabled(url != null);
        wikiButton.setOnClick(b -> {
            if (url != null) {
                // URI.create throws IllegalArgumentException if the URL string is malformed.
                Blaze3D.openUri(URI.create(url));
            }
        });
        widgets.add(wikiButton);

        String apiId = ToolList.getInstance().tryGetSkyblockItemApiId(display.stack());
        // If no API id can be read from the stack, the NEU internal name is used as the price key
        // instead.
        if (apiId.isEmpty()) {
            apiId = display.item().internalName();
        }
        // Both flags are computed once here and captured by the click lambda, so later price
        // updates take effect only when the display is rebuilt.
        boolean hasBazaarPrice = PriceDataManager.getBazaarProduct(apiId) != null;
        boolean hasAuctionPrice = PriceDataManager.getLowestBin(apiId) != null;

        Button searchButton = Widgets.createButton(
                new Rectangle(bounds.getCenterX() - 50, bounds.getY() + 62, 100, 20),
                Component.literal("在AH/BZ查找"));
        searchButton.setEnabled(hasBazaarPrice || hasAuctionPrice);
        searchButton.setOnClick(b -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a player or connection, for example outside a world, no command can be sent.
            if (minecraft.player == null || minecraft.player.connection == null) {
                return;
            }
            String name = searchName(display.item());
            // Bazaar takes priority: an item with both prices gets "bz", never "ahs".
            if (hasBazaarPrice) {
                minecraft.player.connection.sendCommand("bz " + name);
            } else if (hasAuctionPrice) {
                minecraft.player.connection.sendCommand("ahs " + name);
            }
        });
        widgets.add(searchButton);
        return widgets;
    }
}
