/*
 * Declares the mod's own Fabric events and the rules that combine their listeners. Mixins fire the
 * screen, item render and count events from the game's code. Rare drops are fired through
 * fireRareItemDropIfRare, which applies the price threshold. Each event's invoker walks its
 * listeners in registration order.
 */
package pers.XiaoShadiao.skydiao.fabriccustomevent;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class CustomFabricEvents {
    /** Unit price, in coins, from which a drop counts as rare. */
    public static final double RARE_DROP_THRESHOLD = 1_000_000D;

    /** Each listener gets the count text the previous one returned (null: the stack's own count). */
    public static final Event<RenderItemCountOverride> RENDER_ITEM_COUNT_OVERRIDE = EventFactory.createArrayBacked(
            RenderItemCountOverride.class, listeners -> (stack, count) -> {
                // Each result feeds the next listener. For example, an original count of null,
                // then a first listener returning "64" and a second returning "1k", ends with "1k"
                // as the text drawn.
                for (RenderItemCountOverride listener : listeners) {
                    count = listener.getCount(stack, count);
                }
                return count;
            });

    /** The first non-null screen wins; null keeps the screen. */
    public static final Event<ReplaceScreen> REPLACE_SCREEN = EventFactory.createArrayBacked(
            ReplaceScreen.class, listeners -> screen -> {
                for (ReplaceScreen listener : listeners) {
                    Screen replacement = listener.replace(screen);
                    if (replacement != null) {
                        return replacement;
                    }
                }
                return null;
            });

    public static final Event<OnRenderItem> ON_RENDER_ITEM = EventFactory.createArrayBacked(
            OnRenderItem.class, listeners -> (graphics, stack, x, y) -> {
                // Every listener is called in turn; none can stop the others or change the
                // arguments.
                for (OnRenderItem listener : listeners) {
                    listener.onRenderItem(graphics, stack, x, y);
                }
            });

    public static final Event<OnRareItemDrop> ON_RARE_ITEM_DROP = EventFactory.createArrayBacked(
            OnRareItemDrop.class, listeners -> (source, itemId, displayName, example, value) -> {
                for (OnRareItemDrop listener : listeners) {
                    listener.onRareItemDrop(source, itemId, displayName, example, value);
                }
            });

    private CustomFabricEvents() {
    }

    public static void fireRareItemDropIfRare(String source, String itemId, String displayName, ItemStack example, double unitPrice) {
        // The threshold is inclusive: exactly 1,000,000 coins fires the event, while 999,999 does
        // not.
        if (unitPrice >= RARE_DROP_THRESHOLD) {
            ON_RARE_ITEM_DROP.invoker().onRareItemDrop(source, itemId, displayName, example, unitPrice);
        }
    }

    @FunctionalInterface
    public interface RenderItemCountOverride {
        /**
         * Returning null means "the stack's own count" to whatever renders the text next.
         */
        @Nullable
        String getCount(ItemStack stack, @Nullable String count);
    }

    @FunctionalInterface
    public interface ReplaceScreen {
        /**
         * Returning null leaves the decision to later listeners, or keeps the screen if none
         * replaces it.
         */
        @Nullable
        Screen replace(Screen screen);
    }

    @FunctionalInterface
    public interface OnRenderItem {
        void onRenderItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y);
    }

    @FunctionalInterface
    public interface OnRareItemDrop {
        void onRareItemDrop(String source, String itemId, String displayName, ItemStack example, double value);
    }
}
