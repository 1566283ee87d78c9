// Stand-in for the host (game): not the real game.
package net.minecraft.client.gui;

/** Widths of the default font: 6 px a glyph, 9 px a wide (CJK) glyph; § codes take none. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                // The game measures each glyph's own width; here there are only these two.
                width += c >= 0x2E80 && !Character.isHighSurrogate(c) ? 9 : 6;
            }
        }
        return width;
    }
}
