/*
 * Draws the mod's HUD overlay. Registration hooks a HUD render callback that draws the big title
 * each frame. Code anywhere sets the title's text and how long it stays up.
 */
package pers.XiaoShadiao.skydiao.hud;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import pers.XiaoShadiao.skydiao.utils.ToolList;

public final class XSDHUD {
    public static final BigTitle bigTitle = new BigTitle();

    private XSDHUD() {
    }

    public static void register() {
        // Called every HUD frame; the title decides for itself whether anything is drawn.
        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> bigTitle.render(graphics));
    }

    /** One centred line of text, shown until its time runs out. May be updated from any thread. */
    public static final class BigTitle {
        private volatile String text;
        private volatile long expireAt;

        private BigTitle() {
        }

        public void updateTitleMsg(String text, long millis) {
            // The expiry is written before the text. render reads the text first, so a frame that
            // sees the new text also sees its new expiry.
            this.expireAt = System.currentTimeMillis() + millis;
            this.text = text;
        }

        private void render(GuiGraphicsExtractor graphics) {
            String current = text;
            // Nothing is drawn before the first update, or once the time has passed.
            if (current == null || System.currentTimeMillis() > expireAt) {
                return;
            }
            // Centred horizontally, 30 pixels above the middle of the screen, in opaque white.
            graphics.centeredText(ToolList.mc.font, current, graphics.guiWidth() / 2, graphics.guiHeight() / 2 - 30, 0xFFFFFFFF);
        }
    }
}
