/*
 * A screen for picking an item from the repository. The search box calls filter on every edit.
 * filter rebuilds the matching items, sorted by name and capped to what the grid holds, along with
 * their display stacks. Rendering and clicking find the cell under the mouse through indexAt. A
 * left click hands the chosen item to the callback and returns to the parent screen.
 */
package pers.XiaoShadiao.skydiao.screen;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/** A search box over a grid of the repository's items; a click picks one and returns to the parent. */
public class NeuItemSelectScreen extends Screen {
    private static final int CELL = 18;
    private static final int GRID_Y = 46;

    private final Screen parent;
    private final Consumer<NeuItemRepository.NeuItem> onSelect;
    /**
     * shown and stacks are parallel lists: stacks.get(i) is the display stack for shown.get(i).
     * filter is the only method that rebuilds them, and it always rebuilds both together.
     */
    private List<NeuItemRepository.NeuItem> shown = List.of();
    private List<ItemStack> stacks = List.of();
    /**
     * Kept across init, which runs again on resize, so the search text and results survive.
     */
    private String query = "";
    private int columns;
    private int gridX;

    public NeuItemSelectScreen(Screen parent, String title, Consumer<NeuItemRepository.NeuItem> onSelect) {
        super(Component.literal(title));
        this.parent = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        // For example, width 320 gives 16 columns and gridX = (320 - 288) / 2 = 16, which centres
        // the grid.
        columns = (width - 20) / CELL;
        gridX = (width - columns * CELL) / 2;
        EditBox search = new EditBox(font, width / 2 - 100, 20, 200, 20, Component.literal("搜索"));
        search.setValue(query);
        search.setResponder(this::filter);
        addRenderableWidget(search);
        setFocused(search);
        // Runs after columns is set, since the result cap depends on it.
        filter(query);
    }

    /** Keeps the items whose names contain the text, by name, as many as the grid holds. */
    private void filter(String text) {
        query = text;
        // Matching ignores case, so "hyp" finds "Hyperion"; an empty query keeps every item, up to
        // the cap.
        String needle = text.toLowerCase(Locale.ROOT);
        shown = NeuItemRepository.INSTANCE.items().stream()
                .filter(item -> item.cleanName().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparing(NeuItemRepository.NeuItem::cleanName))
                .limit((long) columns * ((height - GRID_Y) / CELL))
                .toList();
        stacks = shown.stream().map(NeuItemRepository.INSTANCE::createDisplayStack).toList();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The title is drawn before the widgets, which super draws.
        graphics.centeredText(font, title, width / 2, 6, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        for (int i = 0; i < stacks.size(); i++) {
            graphics.item(stacks.get(i), gridX + (i % columns) * CELL + 1, GRID_Y + (i / columns) * CELL + 1);
        }
        int hovered = indexAt(mouseX, mouseY);
        if (hovered >= 0) {
            graphics.setTooltipForNextFrame(font, Component.literal(shown.get(hovered).cleanName()), mouseX, mouseY);
        }
    }

    /** The grid index under the point, or -1. */
    private int indexAt(double mouseX, double mouseY) {
        // floor keeps points left of or above the grid negative rather than rounding them to 0.
        int col = (int) Math.floor((mouseX - gridX) / CELL);
        int row = (int) Math.floor((mouseY - GRID_Y) / CELL);
        int index = row * columns + col;
        // The index check also rejects empty cells after the last item, and any row below it.
        return col >= 0 && col < columns && row >= 0 && index < shown.size() ? index : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets, such as the search box, get the click first.
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        int index = indexAt(event.x(), event.y());
        if (event.button() != 0 || index < 0) {
            return false;
        }
        onSelect.accept(shown.get(index));
        // The callback runs before the screen is left, and the parent screen is what gets shown.
        onClose();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
