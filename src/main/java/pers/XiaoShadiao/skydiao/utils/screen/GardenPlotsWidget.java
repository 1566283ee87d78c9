/*
 * Draws a panel beside the player's inventory screen with a five-column grid of garden plot icons
 * from GardenPlotsCache and three shortcut buttons, and turns clicks on it into chat commands.
 * Each render pass moves the panel next to the parent screen, rebuilds the item stacks when the
 * cache revision or the NEU repository's load state changes, and re-reads pest-infested plots from
 * the tab list at most every three seconds. The same pass records which slot or button is under
 * the mouse, and onClick acts only on those hover fields, so a click needs a prior render. Static
 * fields expose the visible widget and the position of the pest item being drawn to code outside
 * the widget.
 */
package pers.XiaoShadiao.skydiao.utils.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.mixin.client.MixinAbstractContainerScreenPosGetter;
import pers.XiaoShadiao.skydiao.screen.NeuItemSelectScreen;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.garden.GardenPlotsCache;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;
import pers.XiaoShadiao.skydiao.utils.tab.TabReader;

/**
 * A 5×5 grid of garden-plot icons docked to the side of the player's
 * inventory GUI, with a row of command shortcut buttons below it.
 */
public class GardenPlotsWidget extends AbstractWidget {

    private static final Identifier SLOT_TEXTURE
            = Identifier.fromNamespaceAndPath("skydiao", "textures/gui/storage_slot.png");
    private static final Identifier SLOT_HIGHLIGHT_FRONT
            = Identifier.withDefaultNamespace("container/slot_highlight_front");

    /**
     * Panel size in GUI pixels. The title is drawn at y+5, and the grid starts below it at GRID_Y.
     */
    private static final int PANEL_WIDTH = 104;
    private static final int PANEL_HEIGHT = 132;
    private static final int GRID_X = 7;
    private static final int GRID_Y = 17;
    private static final int CELL = 18;
    private static final int BUTTON_Y = 110;
    /**
     * BUTTON_X, BUTTON_COMMANDS, buttonItems and the cases in buttonName share one index, 0 to 2.
     * With 18-pixel cells, the last button at x 79 ends at 97, which leaves a 7-pixel margin
     * inside the 104-pixel width, the same as on the left.
     */
    private static final int[] BUTTON_X = {7, 43, 79};
    private static final String[] BUTTON_COMMANDS = {"/desk", "/warp garden", "/setspawn"};

    /**
     * ARGB colour with alpha 0x66, so the red tint is mostly see-through.
     */
    public static final int PEST_BACKGROUND = 0x66FF3B30;
    /**
     * In milliseconds, compared against System.currentTimeMillis.
     */
    private static final long PEST_REFRESH_INTERVAL = 3000L;

    /** The currently visible widget, if any. */
    @Nullable
    private static GardenPlotsWidget active;

    /**
     * Render position of the pest-infested plot item currently being drawn,
     * {@link Integer#MIN_VALUE} when no such item is being drawn.
     */
    private static int pestRenderX = Integer.MIN_VALUE;
    private static int pestRenderY = Integer.MIN_VALUE;

    private final InventoryScreen parent;
    /**
     * Holds grid slot indices, not plot numbers. refreshPests converts each plot number through
     * slotForPlot.
     */
    private final Set<Integer> pestSlots = new HashSet<>();
    /**
     * Indexed by grid slot. Entries may be null or empty stacks, and both are skipped when
     * drawing.
     */
    private final ItemStack[] items = new ItemStack[GardenPlotsCache.SLOT_COUNT];
    private final ItemStack[] buttonItems = {
            new ItemStack(Items.BOOK),
            new ItemStack(Items.ENDER_EYE),
            new ItemStack(Items.BED.red()),
    };
    /**
     * Starts at a sentinel, so the first refreshItems rebuilds the stacks unless the cache
     * revision happens to equal it.
     */
    private int itemsRevision = Integer.MIN_VALUE;
    private boolean itemsNeuLoaded;
    /**
     * Starts at 0, so the first refreshPests call always reads the tab list.
     */
    private long lastPestRefresh;
    /**
     * -1 means nothing is hovered. Both hover fields are reset at the start of every render pass.
     */
    private int hoveredSlot = -1;
    private int hoveredButton = -1;

    public GardenPlotsWidget(InventoryScreen parent) {
        super(0, 0, PANEL_WIDTH, PANEL_HEIGHT, Component.literal("花园地皮"));
        this.parent = parent;
        // Creating a widget replaces whatever widget was active before.
        active = this;
        updatePosition();
    }

    @Nullable
    public static GardenPlotsWidget active() {
        return active;
    }

    /** Clears the active widget if it still is this instance. */
    public static void deactivate(GardenPlotsWidget widget) {
        // The identity check keeps an older widget's deactivate call from clearing a newer active
        // widget.
        if (active == widget) {
            active = null;
        }
    }

    /** True while the item at the given position is drawn for a pest-infested plot. */
    public static boolean isRenderingPestItem(int x, int y) {
        return x == pestRenderX && y == pestRenderY;
    }

    private void updatePosition() {
        MixinAbstractContainerScreenPosGetter accessor = (MixinAbstractContainerScreenPosGetter) parent;
        // Docks 4 pixels to the right of the parent's image. For example, leftPos 100 and
        // imageWidth 176 give x 280.
        setX(accessor.getLeftPos() + accessor.getImageWidth() + 4);
        setY(accessor.getTopPos());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Recomputed every frame, so the panel follows the parent when its layout changes.
        updatePosition();
        hoveredSlot = -1;
        hoveredButton = -1;

        GardenPlotsCache cache = GardenPlotsCache.INSTANCE;
        cache.ensureLoaded();
        refreshItems(cache);
        refreshPests();

        int x = getX();
        int y = getY();
        Font font = ToolList.mc.font;
        drawPanel(graphics, x, y, font);

        for (int slot = 0; slot < GardenPlotsCache.SLOT_COUNT; slot++) {
            // Slot 7 maps to column 2 and row 1, giving x+7+36 and y+17+18.
            int sx = x + GRID_X + (slot % 5) * CELL;
            int sy = y + GRID_Y + (slot / 5) * CELL;
            drawSlot(graphics, sx, sy);
            ItemStack stack = items[slot];
            boolean hovered = isInside(mouseX, mouseY, sx, sy, CELL);

            if (stack != null && !stack.isEmpty()) {
                boolean pest = pestSlots.contains(slot);
                if (pest) {
                    // The pest coordinates are set only around this single renderItem call and are
                    // reset right after it. So isRenderingPestItem matches only while an infested
                    // plot's item is being drawn.
                    pestRenderX = sx + 1;
                    pestRenderY = sy + 1;
                }
                // The +1 offset puts the 16-pixel item inside the 18-pixel slot frame.
                renderItem(graphics, stack, sx + 1, sy + 1);
                pestRenderX = Integer.MIN_VALUE;
                pestRenderY = Integer.MIN_VALUE;
            }
            if (hovered) {
                hoveredSlot = slot;
                // The 24-pixel highlight, shifted by 3, sits centred over the 18-pixel cell.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT, sx - 3, sy - 3, 24, 24);
                List<Component> tooltip = tooltipFor(cache, slot);
                if (!tooltip.isEmpty()) {
                    graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
                }
            }
        }

        // The buttons use the same hover tracking as the grid, but their tooltip is always a
        // single line from buttonName.
        for (int i = 0; i < BUTTON_X.length; i++) {
            int sx = x + BUTTON_X[i];
            int sy = y + BUTTON_Y;
            drawSlot(graphics, sx, sy);
            renderItem(graphics, buttonItems[i], sx + 1, sy + 1);
            if (isInside(mouseX, mouseY, sx, sy, CELL)) {
                hoveredButton = i;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT, sx - 3, sy - 3, 24, 24);
                graphics.setComponentTooltipForNextFrame(font, List.of(Component.literal(buttonName(i))), mouseX, mouseY);
            }
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, Font font) {
        // Fills a semi-opaque dark background first, then draws four 1-pixel border strips over
        // its edges.
        graphics.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xEE1B1B1B);
        int border = 0xFF4A4A4A;
        graphics.fill(x, y, x + PANEL_WIDTH, y + 1, border);
        graphics.fill(x, y + PANEL_HEIGHT - 1, x + PANEL_WIDTH, y + PANEL_HEIGHT, border);
        graphics.fill(x, y, x + 1, y + PANEL_HEIGHT, border);
        graphics.fill(x + PANEL_WIDTH - 1, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, border);
        graphics.text(font, "地皮传送", x + 8, y + 5, 0xFFFFC66D);
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE, x, y, 0.0F, 0.0F, CELL, CELL, CELL, CELL);
    }

    private static void renderItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        // Uses the player-aware item render when a player exists and falls back to the plain
        // overload otherwise.
        if (ToolList.mc.player != null) {
            graphics.item(ToolList.mc.player, stack, x, y, 0);
        } else {
            graphics.item(stack, x, y);
        }
        graphics.itemDecorations(ToolList.mc.font, stack, x, y);
    }

    private static boolean isInside(int mouseX, int mouseY, int x, int y, int size) {
        // The bounds are half-open: a size-18 cell at x 10 covers mouse x 10 to 27.
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    private void refreshItems(GardenPlotsCache cache) {
        NeuItemRepository.INSTANCE.ensureLoaded();
        boolean neuLoaded = NeuItemRepository.INSTANCE.isLoaded();
        // Rebuilding is skipped unless the cache revision changed or the NEU repository's load
        // state flipped. The stacks are therefore rebuilt again once the repository reports
        // loaded.
        if (cache.revision() == itemsRevision && neuLoaded == itemsNeuLoaded) {
            return;
        }
        itemsRevision = cache.revision();
        itemsNeuLoaded = neuLoaded;
        for (int slot = 0; slot < items.length; slot++) {
            items[slot] = cache.itemFor(slot);
        }
    }

    /** Reads the infested plot numbers from the tab list's "Plots:" line, at most once per refresh interval. */
    private void refreshPests() {
        long now = System.currentTimeMillis();
        // Throttles the tab list scan to once per PEST_REFRESH_INTERVAL.
        if (now - lastPestRefresh < PEST_REFRESH_INTERVAL) {
            return;
        }
        lastPestRefresh = now;
        // Cleared before parsing, so if no "Plots:" line is found, no plot is marked as infested.
        pestSlots.clear();
        for (String line : TabReader.getNoColorLines()) {
            if (!line.startsWith("Plots:")) {
                continue;
            }
            // The limit of 2 keeps everything after the first colon. For example, "Plots: 3, 7"
            // gives " 3, 7", which yields plot numbers 3 and 7. Negative slot results and
            // non-numeric entries are skipped.
            String[] parts = line.split(":", 2);
            if (parts.length < 2) {
                continue;
            }
            for (String value : parts[1].split(",")) {
                try {
                    int slot = GardenPlotsCache.slotForPlot(Integer.parseInt(value.trim()));
                    if (slot >= 0) {
                        pestSlots.add(slot);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // Only the first "Plots:" line is used.
            break;
        }
    }

    private List<Component> tooltipFor(GardenPlotsCache cache, int slot) {
        List<Component> lines = new ArrayList<>();
        // The barn slot gets a fixed tooltip without a cache lookup.
        if (slot == GardenPlotsCache.BARN_SLOT) {
            lines.add(Component.literal("The Barn"));
            lines.add(Component.empty());
            lines.add(Component.literal("§e左键传送"));
            return lines;
        }
        GardenPlotsCache.GardenPlot plot = cache.plot(slot);
        if (plot == null) {
            // An empty list tells the caller to show no tooltip.
            return List.of();
        }
        lines.add(Component.literal(plot.name()));
        if (pestSlots.contains(slot)) {
            lines.add(Component.literal("有害虫!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        lines.add(Component.empty());
        lines.add(Component.literal("§e左键传送§7 · 右键选择图标"));
        // The shift-right-click hint appears only when the plot has a custom icon to reset.
        if (plot.customIcon() != null) {
            lines.add(Component.literal("§7Shift+右键恢复默认图标"));
        }
        return lines;
    }

    private static String buttonName(int index) {
        return switch (index) {
            case 0 -> "打开花园桌面 §7(/desk)";
            case 1 -> "返回花园出生点 §7(/warp garden)";
            default -> "设置花园出生点 §7(/setspawn)";
        };
    }

    /**
     * Handles a click on the panel: a shortcut button runs its command,
     * a right click (button 1) on a plot opens the icon chooser (with shift: resets the icon),
     * a left click (button 0) on a plot teleports to it.
     */
    public void onClick(MouseButtonEvent click, boolean doubled) {
        // Buttons take priority, and they fire for either accepted mouse button, left or right.
        if (hoveredButton >= 0) {
            runCommand(BUTTON_COMMANDS[hoveredButton]);
            return;
        }
        if (hoveredSlot < 0) {
            return;
        }
        if (click.button() == 1) {
            GardenPlotsCache cache = GardenPlotsCache.INSTANCE;
            // Right clicks on the barn or on an empty plot slot do nothing.
            if (hoveredSlot == GardenPlotsCache.BARN_SLOT || cache.plot(hoveredSlot) == null) {
                return;
            }
            if (click.hasShiftDown()) {
                // Shift resets the icon to the default.
                cache.setCustomIcon(hoveredSlot, null);
                return;
            }
            // Copied into a local because hoveredSlot is overwritten every frame, while the
            // callback runs later.
            int slot = hoveredSlot;
            // The selection callback stores the chosen item's internalName as this plot's custom
            // icon.
            ToolList.mc.gui.setScreen(new NeuItemSelectScreen(parent, "选择地皮图标",
                    item -> cache.setCustomIcon(slot, item.internalName())));
            return;
        }
        if (click.button() != 0) {
            return;
        }
        if (hoveredSlot == GardenPlotsCache.BARN_SLOT) {
            teleport("barn");
            return;
        }
        GardenPlotsCache.GardenPlot plot = GardenPlotsCache.INSTANCE.plot(hoveredSlot);
        if (plot != null) {
            teleport(plot.name());
        }
    }

    private void teleport(String plotName) {
        // When the config option is on, the screen is closed before the teleport command is
        // queued.
        if (ConfigManager.gardenPlotsCloseScreen.getValue()) {
            ToolList.mc.gui.setScreen(null);
        }
        // The barn passes "barn", which gives "/plottp barn". Other plots pass their cached name.
        runCommand("/plottp " + plotName);
    }

    private static void runCommand(String command) {
        // Sent one tick later.
        AbstractListener.delayTickExecutor.delayExec(() -> ToolList.sendChatMessage(command), 1);
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Only the left (0) and right (1) buttons reach onClick. Any other button is rejected here.
        return buttonInfo.button() == 0
                || buttonInfo.button() == 1;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        // no narration
    }
}
