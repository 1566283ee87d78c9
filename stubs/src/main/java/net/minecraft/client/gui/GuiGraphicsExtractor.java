// Stand-in for the host (game): not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw.Kind;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** One GUI frame. Nothing is rasterised: every call is recorded in order, read with {@link #draws()}. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<GuiDraw> draws = new ArrayList<>();

    /** x, y, w, h: the area drawn (FILL: x1 - x0, y1 - y0; TOOLTIP: the mouse, w = h = 0). */
    public record GuiDraw(Kind kind, int x, int y, int w, int h, int color, @Nullable String text,
                          @Nullable ItemStack stack, @Nullable Identifier id, List<Component> lines) {
        public enum Kind { FILL, TEXT, ITEM, ITEM_COUNT, BLIT, SPRITE, TOOLTIP }
    }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<GuiDraw> draws() {
        return draws;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    private void record(Kind kind, int x, int y, int w, int h, int color, String text, ItemStack stack, Identifier id, List<Component> lines) {
        draws.add(new GuiDraw(kind, x, y, w, h, color, text, stack, id, lines));
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        record(Kind.FILL, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), argb, null, null, null, List.of());
    }

    /**
     * The shadow flag is ignored here; the game draws a drop shadow when it is true.
     */
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        record(Kind.TEXT, x, y, font.width(text), font.lineHeight, argb, text, null, null, List.of());
    }

    public void text(Font font, String text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        // Only the plain string is kept, so the component's styling is lost; the game draws the
        // styled text.
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void centeredText(Font font, String text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        centeredText(font, text.getString(), centreX, y, argb);
    }

    public void item(ItemStack stack, int x, int y) {
        renderItem(null, stack, x, y, 0);
    }

    public void item(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        renderItem(entity, stack, x, y, seed);
    }

    private void renderItem(@Nullable LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        if (!stack.isEmpty()) {
            record(Kind.ITEM, x, y, 16, 16, -1, null, stack, null, List.of());
        }
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countText) {
        if (!stack.isEmpty()) {
            renderItemCount(font, stack, x, y, countText);
        }
    }

    /** Recorded at the item's own x, y. */
    private void renderItemCount(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        String s = text == null ? String.valueOf(stack.getCount()) : text;
        if (stack.getCount() != 1 || text != null) {
            record(Kind.ITEM_COUNT, x, y, 16, 16, -1, s, stack, null, List.of());
        }
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, w, h, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texW, int texH, int argb) {
        record(Kind.BLIT, x, y, w, h, argb, null, null, texture, List.of());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        record(Kind.SPRITE, x, y, w, h, -1, null, null, sprite, List.of());
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        // Recorded at the point of the call; the game holds tooltips back and draws them after
        // everything else in the frame.
        record(Kind.TOOLTIP, x, y, 0, 0, -1, null, null, null, List.copyOf(lines));
    }

    public void setTooltipForNextFrame(Font font, Component line, int x, int y) {
        setComponentTooltipForNextFrame(font, List.of(line), x, y);
    }
}
