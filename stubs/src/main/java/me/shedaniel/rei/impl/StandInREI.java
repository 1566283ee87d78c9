// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.display.DynamicDisplayGenerator;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.item.ItemStack;

/** Loads the rei_client plugins once and shows the displays their generators give for a stack. */
public final class StandInREI {
    private static final Map<CategoryIdentifier<?>, DisplayCategory<?>> CATEGORIES = new HashMap<>();
    private static final List<DynamicDisplayGenerator<?>> GENERATORS = new ArrayList<>();
    private static boolean loaded;

    public record ViewedDisplay(Display display, List<Widget> widgets) {
    }

    private StandInREI() {
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        DisplayRegistry displays = new DisplayRegistry() {
            @Override
            public <D extends Display> void registerDisplayGenerator(CategoryIdentifier<D> category, DynamicDisplayGenerator<D> generator) {
                // The category argument is dropped, so every generator is asked about every stack,
                // whatever category it was registered under.
                GENERATORS.add(generator);
            }
        };
        for (REIClientPlugin plugin : FabricLoader.getInstance().getEntrypoints("rei_client", REIClientPlugin.class)) {
            plugin.registerCategories(category -> CATEGORIES.put(category.getCategoryIdentifier(), category));
            plugin.registerDisplays(displays);
        }
    }

    /** The recipes and usages of the stack, each with its category's widgets laid out at (0, 0). */
    @SuppressWarnings("unchecked")
    public static synchronized List<ViewedDisplay> view(ItemStack stack) {
        load();
        EntryStack<ItemStack> entry = EntryStacks.of(stack);
        // A display given by several generators, or as both a recipe and a usage, is kept only
        // once, in the order it was first found.
        Set<Display> found = new LinkedHashSet<>();
        for (DynamicDisplayGenerator<?> generator : GENERATORS) {
            generator.getRecipeFor(entry).ifPresent(found::addAll);
            generator.getUsageFor(entry).ifPresent(found::addAll);
        }
        List<ViewedDisplay> out = new ArrayList<>();
        for (Display display : found) {
            DisplayCategory<Display> category = (DisplayCategory<Display>) CATEGORIES.get(display.getCategoryIdentifier());
            if (category != null) {
                Rectangle bounds = new Rectangle(0, 0, category.getDisplayWidth(display), category.getDisplayHeight());
                out.add(new ViewedDisplay(display, category.setupDisplay(display, bounds)));
            }
        }
        return out;
    }

    /** Gives the click to the widgets in order until one takes it. */
    public static boolean click(List<Widget> widgets, double x, double y, int button) {
        for (Widget widget : widgets) {
            if (widget.mouseClicked(x, y, button)) {
                return true;
            }
        }
        return false;
    }
}
