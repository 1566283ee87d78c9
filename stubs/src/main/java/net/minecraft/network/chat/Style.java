// Stand-in for the host (game): not the real game.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;

/** Immutable: a colour, the non-colour formats (bold, italic ...) and a hover event. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null);

    @Nullable
    private final TextColor color;
    private final Set<ChatFormatting> formats;
    @Nullable
    private final HoverEvent hoverEvent;

    private Style(@Nullable TextColor color, Set<ChatFormatting> formats, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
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
        return new Style(color, formats, hoverEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withHoverEvent(@Nullable HoverEvent hoverEvent) {
        return new Style(color, formats, hoverEvent);
    }

    /** This style over another: what this one sets wins, the rest comes from the other. */
    public Style applyTo(Style other) {
        Set<ChatFormatting> set = EnumSet.noneOf(ChatFormatting.class);
        set.addAll(other.formats);
        set.addAll(formats);
        return new Style(color != null ? color : other.color, set, hoverEvent != null ? hoverEvent : other.hoverEvent);
    }

    /** What a § code does: a colour replaces the colour, RESET clears everything, the rest add a format. */
    public Style applyFormat(ChatFormatting formatting) {
        return formatting == ChatFormatting.RESET ? EMPTY : formatting.isColor() ? withColor(formatting) : withFormat(formatting);
    }

    private Style withFormat(ChatFormatting formatting) {
        Set<ChatFormatting> set = EnumSet.noneOf(ChatFormatting.class);
        set.addAll(formats);
        set.add(formatting);
        return new Style(color, set, hoverEvent);
    }
}
