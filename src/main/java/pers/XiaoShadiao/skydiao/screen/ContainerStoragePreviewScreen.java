/*
 * A replacement screen for a storage chest. The chest sits pinned near the left edge, and the
 * cached pages of stored items are laid out in columns to its right. Drawing and clicking share
 * one layout walk, forEachPage, so the header a player clicks is the one drawn there. A left click
 * on a header sends that page's chat command.
 */
package pers.XiaoShadiao.skydiao.screen;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.storage.ContainerStorageCache;
import pers.XiaoShadiao.skydiao.utils.storage.ContainerStorageCache.Page;

/**
 * A storage chest docked to the left, with every cached page of the current profile beside it.
 * Clicking a page's header opens that page.
 */
public class ContainerStoragePreviewScreen extends AbstractContainerScreen<ChestMenu> {
    private static final int CELL = 18;
    /**
     * 9 slots of 18 pixels plus a 2-pixel margin gives 164 pixels.
     */
    private static final int PAGE_WIDTH = 9 * CELL + 2;
    private static final int HEADER = 12;
    private static final int GAP = 4;

    public ContainerStoragePreviewScreen(ChestMenu menu, Component title) {
        super(menu, ToolList.mc.player.getInventory(), title);
        // 114 pixels of fixed chrome plus 18 per chest row; for example, 6 rows gives 222.
        imageHeight = 114 + menu.getRowCount() * CELL;
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init has centred the chest, moving it to 4 pixels from the left to
        // leave room for the pages.
        leftPos = GAP;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The action always returns false, so the walk goes on and every page that fits is drawn.
        forEachPage((page, items, x, y) -> {
            graphics.fill(x, y, x + PAGE_WIDTH, y + height(items), 0xEE1B1B1B);
            String label = (page.enderChest() ? "末影箱 " : "背包 ") + page.number();
            // The header turns yellow while hovered, showing it can be clicked.
            graphics.text(font, label, x + 2, y + 2, inside(mouseX, mouseY, x, y, HEADER) ? 0xFFFFFF55 : 0xFFFFC66D);
            for (int i = 0; i < items.size(); i++) {
                ItemStack stack = items.get(i);
                // Row-major slots of 9: index 10 is column 1, row 1, at x + 20 and y + 31, below
                // the 12-pixel header.
                int sx = x + 2 + i % 9 * CELL;
                int sy = y + HEADER + 1 + i / 9 * CELL;
                if (stack.isEmpty()) continue;
                graphics.item(stack, sx, sy);
                graphics.itemDecorations(font, stack, sx, sy);
                // The hover box is the 18-pixel slot around the 16-pixel item.
                if (mouseX >= sx - 1 && mouseX < sx + 17 && mouseY >= sy - 1 && mouseY < sy + 17) {
                    graphics.setComponentTooltipForNextFrame(font, minecraft.getTooltipLines(stack), mouseX, mouseY);
                }
            }
            return false;
        });
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the left button checks the headers. Returning true from the action stops the walk,
        // so only one page's command is sent. Any other click falls through to the normal chest
        // handling.
        if (event.button() == 0 && forEachPage((page, items, x, y) -> {
            if (!inside(event.x(), event.y(), x, y, HEADER)) return false;
            ToolList.sendChatMessage(page.command());
            return true;
        })) {
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    /**
     * Lays the pages out in columns right of the chest; a page that does not fit below starts the
     * next column, and pages past the right edge are not shown. Stops when the action returns true.
     */
    private boolean forEachPage(PageAction action) {
        // Columns start just right of the chest image, and pages come in the order pages()
        // iterates them.
        int x = leftPos + imageWidth + GAP;
        int y = GAP;
        for (Map.Entry<Page, List<ItemStack>> entry : ContainerStorageCache.INSTANCE.pages().entrySet()) {
            int h = height(entry.getValue());
            // Without the y > GAP check, a page taller than the screen would start a new column
            // and still not fit, every time. This way it is placed at the top of a column anyway.
            if (y + h > height && y > GAP) {
                x += PAGE_WIDTH + GAP;
                y = GAP;
            }
            // Once a column would pass the right edge, that page and all pages after it are
            // skipped.
            if (x + PAGE_WIDTH > width) return false;
            if (action.apply(entry.getKey(), entry.getValue(), x, y)) return true;
            y += h + GAP;
        }
        return false;
    }

    private static int height(List<ItemStack> items) {
        // Rows round up: 27 items give 3 rows, so 12 + 54 + 2 = 68 pixels, and 10 items give 2
        // rows, 50 pixels. An empty page is 14 pixels, just its header.
        return HEADER + (items.size() + 8) / 9 * CELL + 2;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int h) {
        return mouseX >= x && mouseX < x + PAGE_WIDTH && mouseY >= y && mouseY < y + h;
    }

    private interface PageAction {
        boolean apply(Page page, List<ItemStack> items, int x, int y);
    }
}
