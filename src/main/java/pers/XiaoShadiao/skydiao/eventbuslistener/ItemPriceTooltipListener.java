/*
 * Appends Skyblock price lines to item tooltips when the tooltip option is on and the player is in
 * Skyblock. The price key is the stack's API id. Inside a screen whose title contains "Hunting
 * Box", it falls back to a shard id looked up by display name. Bazaar buy and sell prices take
 * precedence. Only when no bazaar product is found does the lowest BIN apply. The chosen market
 * price then colours the NPC sell line. Non-bazaar items also get a three-day average and an
 * estimated value. The helpers multiply per-unit prices by the stack size and add a per-unit
 * figure for stacks above one.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.itemprice.AttributeShardRegistry;
import pers.XiaoShadiao.skydiao.utils.itemprice.NetworthDataManager;
import pers.XiaoShadiao.skydiao.utils.itemprice.PriceDataManager;

public class ItemPriceTooltipListener extends AbstractListener {
    private static final boolean SHOW_ONE_DAY_AVERAGE = false;
    private static final boolean SHOW_THREE_DAY_AVERAGE = true;
    private static final ChatFormatting LABEL_COLOR = ChatFormatting.GOLD;
    private static final ChatFormatting PRICE_COLOR = ChatFormatting.DARK_AQUA;

    @Override
    public String getListenerName() {
        return "ItemPriceTooltipListener";
    }

    @Override
    public void registerListeners() {
        ItemTooltipCallback.EVENT.register(this::onItemTooltip);
    }

    private void onItemTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines) {
        if (!ConfigManager.itemPriceTooltip.getValue()) {
            return;
        }

        if (stack.isEmpty() || !ToolList.isInSkyblock()) {
            return;
        }
        ToolList toolList = ToolList.getInstance();
        String itemId = toolList.tryGetSkyblockItemApiId(stack);
        if (itemId.isEmpty()) {
            itemId = resolveHuntingBoxShardId(stack);
            if (itemId.isEmpty()) {
                return;
            }
        }
        // The count is at least 1 and multiplies every per-unit price below, e.g. 64 items at 2.5
        // coins show "160.0 Coins (2.5 each)".
        int count = Math.max(stack.getCount(), 1);

        boolean bazaarItem = false;
        Double marketPrice = null;
        if (PriceDataManager.isBazaarReady()) {
            PriceDataManager.BazaarProduct bazaarProduct = PriceDataManager.getBazaarProduct(itemId);
            if (bazaarProduct != null) {
                // The buy line uses the weighted buy price, while the best bid is both the sell
                // line and the market price later compared against the NPC price.
                lines.add(priceLine("Bazaar Buy Price:", bazaarProduct.weightedBuyPrice(), count));
                lines.add(priceLine("Bazaar Sell Price:", bazaarProduct.bestBid(), count));
                marketPrice = bazaarProduct.bestBid();
                bazaarItem = true;
            }
        }

        // The auction lookup runs only when no bazaar product was found, so a tooltip never shows
        // both bazaar and BIN prices.
        if (!bazaarItem && PriceDataManager.isAuctionDataReady()) {
            Double lowestBin = PriceDataManager.getLowestBin(itemId);
            if (lowestBin != null) {
                lines.add(priceLine("Lowest BIN Price:", lowestBin, count));
                marketPrice = lowestBin;
            }
        }

        Double npcSellPrice = PriceDataManager.getNpcSellPrice(itemId);
        if (npcSellPrice != null) {
            lines.add(npcSellLine(npcSellPrice, count, marketPrice));
        }

        // Bazaar items skip the average and the estimated value; the estimate is looked up with
        // both the Skyblock item id and the API id and is shown only when positive.
        if (!bazaarItem) {
            if (SHOW_THREE_DAY_AVERAGE) {
                Double avg3Day = PriceDataManager.getAverage3Day(itemId);
                if (avg3Day != null) {
                    lines.add(priceLine("3 Day Avg. Price:", avg3Day, count));
                }
            }
            // The result is treated as the value of the whole stack: formatPreCountedPrice divides
            // it by count for the per-unit figure instead of multiplying.
            double estimatedValue = NetworthDataManager.getEstimatedValue(stack, toolList.tryGetSkyblockItemId(stack), itemId, count);
            if (estimatedValue > 0) {
                lines.add(estimatedValueLine(estimatedValue, count));
            }
        }

    }

    /**
     * Returns "" unless the open screen's title contains "Hunting Box". The attribute-shard
     * registry is tried before the price data's shard-name table, and a null from both becomes "",
     * which makes the caller skip the tooltip.
     */
    private static String resolveHuntingBoxShardId(ItemStack stack) {
        Screen screen = ToolList.mc.gui.screen();
        if (screen == null) {
            return "";
        }
        Component title = screen.getTitle();
        if (!title.getString().contains("Hunting Box")) {
            return "";
        }
        String name = stack.getHoverName().getString();
        String id = AttributeShardRegistry.getBazaarNameByDisplayName(name);
        if (id == null) {
            id = PriceDataManager.getShardBazaarIdByDisplayName(name);
        }
        return id == null ? "" : id;
    }

    private static Component priceLine(String label, Double price, int count) {
        return priceLine(label, price, count, PRICE_COLOR);
    }

    private static Component priceLine(String label, Double price, int count, ChatFormatting color) {
        MutableComponent out = Component.literal(label + " ").withStyle(LABEL_COLOR);
        return out.append(formatPrice(price, count, color));
    }

    /**
     * With a positive market price the NPC line is grey when the NPC price is lower and red when
     * it is equal or higher, e.g. NPC 10 against a bid of 8 is red; without one it keeps the
     * normal price colour.
     */
    private static Component npcSellLine(Double price, int count, Double marketPrice) {
        ChatFormatting color = PRICE_COLOR;
        if (marketPrice != null && marketPrice > 0.0)
        {
            color = price < marketPrice ? ChatFormatting.GRAY : ChatFormatting.RED;
        }
        return priceLine("NPC Sell Price:", price, count, color);
    }

    private static Component estimatedValueLine(double total, int count) {
        MutableComponent out = Component.literal("Est. Item Value: ").withStyle(LABEL_COLOR);
        return out.append(formatPreCountedPrice(total, count));
    }

    /**
     * A null or non-positive price shows a red "No data". A single item shows only one figure.
     * Otherwise, e.g. 1250 with count 3 gives "3,750.0 Coins (1,250.0 each)".
     */
    private static Component formatPrice(Double price, int count, ChatFormatting color) {
        if (price == null || price <= 0.0) {
            return Component.literal("No data").withStyle(ChatFormatting.RED);
        }
        if (count <= 1) {
            return Component.literal(format(price) + " Coins").withStyle(color);
        }
        return Component.literal(format(price * count) + " Coins ").withStyle(color)
                .append(Component.literal("(" + format(price) + " each)").withStyle(ChatFormatting.GRAY));
    }

    private static Component formatPreCountedPrice(double total, int count) {
        if (count <= 1) {
            return Component.literal(format(total) + " Coins").withStyle(PRICE_COLOR);
        }
        return Component.literal(format(total) + " Coins ").withStyle(PRICE_COLOR)
                .append(Component.literal("(" + format(total / count) + " each)").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Locale.ENGLISH fixes comma grouping and a dot decimal whatever the system locale, with one
     * decimal place, e.g. 1234567.89 becomes "1,234,567.9".
     */
    private static String format(double value) {
        return String.format(Locale.ENGLISH, "%1$,.1f", value);
    }
}
