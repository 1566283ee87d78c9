/*
 * At the end of the main world render, outlines living entities whose linked armor-stand name
 * contains the mythological icon, drawing them through walls. Each match gets a filled box and an
 * edge outline, pink when the name also has the rare icon and green otherwise. One fill renderer
 * and one line renderer are shared by every entity in the frame, and each is finished once after
 * the loop.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.diana;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.eventbuslistener.E2AMappingListener;
import pers.XiaoShadiao.skydiao.utils.renderutils.CustomRenderPipeline;
import pers.XiaoShadiao.skydiao.utils.renderutils.RenderUtils;

public class MythologicalMobESPListener extends AbstractListener {
    // Icon constants
    private static final char MYTHOLOGICAL_ICON = '\ue07e'; // mythological mob icon
    private static final char RARE_ICON = '\ue077';     // rare icon (pink)

    // Color constants (normalized to 0.0–1.0 range)
    private static final float GREEN_RED = 0.1f;
    private static final float GREEN_GREEN = 0.55f;
    private static final float GREEN_BLUE = 0.1f;

    private static final float PINK_RED = 1.0f;
    private static final float PINK_GREEN = 0.4f;
    private static final float PINK_BLUE = 0.8f;

    @Override
    public String getListenerName() {
        return "MythologicalMobESPListener";
    }

    @Override
    public void registerListeners() {
        LevelRenderEvents.END_MAIN.register(this::onRenderWorld);
    }

    private void onRenderWorld(LevelRenderContext context) {
        if (!ConfigManager.mythologicalMobESP.getValue() || mc.level == null || mc.player == null) return;

        // Both renderers are created once per frame, and every matched entity adds to them until
        // finishDraw is called.
        RenderUtils.WorldRender wrLine = RenderUtils.createWorldRenderInstance(context, CustomRenderPipeline.THROUGH_WALLS_LINE);
        RenderUtils.WorldRender wrFill = RenderUtils.createWorldRenderInstance(context, CustomRenderPipeline.THROUGH_WALLS_FILL);

        for (Entity entity : mc.level.entitiesForRendering()) {
            // Entities that are not living give null here and are skipped.
            LivingEntity living = entity.asLivingEntity();
            if (living == null) continue;

            // Get mob info from E2A mapping listener
            E2AMappingListener.MobInfo mobInfo = e2AMappingListener.getMobInfo(living);
            // Only mobs that E2AMappingListener has linked to a nameplate armor stand can be
            // checked for icons.
            if (mobInfo == null || mobInfo.armorStand == null) continue;

            // Check if armor stand has the mythological icon
            String name = mobInfo.armorStand.getName().getString();
            // The icons are single characters inside the armor stand's display name, so a
            // character search is enough.
            if (name.indexOf(MYTHOLOGICAL_ICON) < 0) continue;

            // Check for rare icon; use pink if found
            boolean rare = name.indexOf(RARE_ICON) >= 0;
            float red = rare ? PINK_RED : GREEN_RED;
            float green = rare ? PINK_GREEN : GREEN_GREEN;
            float blue = rare ? PINK_BLUE : GREEN_BLUE;

            // Render filled overlay
            RenderUtils.renderESP(wrFill, living, red, green, blue, 1.0f, true);

            // Render outline edges
            RenderUtils.renderESP(wrLine, living, red, green, blue, 1.0f, false);
        }

        // Nothing queued above is drawn until these calls.
        wrLine.finishDraw();
        wrFill.finishDraw();
    }
}
