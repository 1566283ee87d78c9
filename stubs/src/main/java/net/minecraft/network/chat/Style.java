// Stand-in for the host (game): not the real game.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;

/** Immutable: a colour and a hover event (bold, italic ... are not kept: nothing reads them). */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    @Nullable
    private final TextColor color;
    @Nullable
    private final HoverEvent hoverEvent;

    private Style(@Nullable TextColor color, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    @Nullable
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, hoverEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withHoverEvent(@Nullable HoverEvent hoverEvent) {
        return new Style(color, hoverEvent);
    }

    /** This style over another: what this one sets wins, the rest comes from the other. */
    public Style applyTo(Style other) {
        return new Style(color != null ? color : other.color, hoverEvent != null ? hoverEvent : other.hoverEvent);
    }

    /** What a § code does: a colour replaces the colour, RESET clears everything. */
    public Style applyFormat(ChatFormatting formatting) {
        return formatting == ChatFormatting.RESET ? EMPTY : formatting.isColor() ? withColor(formatting) : this;
    }
}
