/*
 * While the player crouches holding an Aspect of the End or Void, draws an outline on the block
 * under the crosshair at the end of main level rendering. The block is found by a 50-block ray
 * from the eyes. The outline uses one configured colour and alpha when the two blocks above the
 * target have no collision, and the other pair otherwise.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.awt.Color;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.pathfinderv2.BlockHelper;
import pers.XiaoShadiao.skydiao.utils.renderutils.CustomRenderPipeline;
import pers.XiaoShadiao.skydiao.utils.renderutils.RenderUtils;

public class EtherwarpPreviewerListener extends AbstractListener{

    @Override
    public String getListenerName() {
        return "EtherwarpPreviewerListener";
    }

    @Override
    public void registerListeners() {
        LevelRenderEvents.END_MAIN.register(this::onLastRender);
    }

    //潜行手持虚空/末界法杖时, 用射线预测准星瞄准的方块, 按其上方两格是否无碰撞选择颜色绘制预览框
    private void onLastRender(LevelRenderContext levelRenderContext) {
        if(mc.player == null) return;
        if(mc.player.isCrouching() && isHoldAOTV(mc.player.getMainHandItem())) {
            // The line renderer is created before the hit test, and finishDraw below runs whether
            // or not a block was hit.
            RenderUtils.WorldRender wrLine = RenderUtils.createWorldRenderInstance(levelRenderContext, CustomRenderPipeline.NO_THROUGH_WALLS_LINE);
            // Partial ticks interpolate the eye position between ticks, so the box does not jitter
            // with movement.
            Vec3 eyePos = mc.player.getEyePosition(levelRenderContext.levelState().worldPartialTicks);
            // The ray end is 50 blocks along the look direction from the eyes.
            Vec3 predictPos = eyePos.add(mc.player.getForward().multiply(50,50,50));
            HitResult hitResult = ToolList.getInstance().predictPlayerAimBlock(eyePos, predictPos);
            // A BlockHitResult can also have type MISS, so both the class and the type are
            // checked.
            if(hitResult instanceof  BlockHitResult blockHitResult && hitResult.getType() == HitResult.Type.BLOCK) {
                Color previewColor;
                float previewAlpha;
                BlockPos target = blockHitResult.getBlockPos();
                // Both blocks above the target must be free of collision, giving two blocks of
                // headroom on top of it.
                if(!BlockHelper.hasCollision(target.above()) && !BlockHelper.hasCollision(target.above(2))) {
                    previewColor = new Color(ConfigManager.etherwarpCanWarpPreviewColor.getValue());
                    previewAlpha = ConfigManager.etherwarpCanWarpPreviewColorAlpha.getValue().floatValue();
                } else {
                    previewColor = new Color(ConfigManager.etherwarpCannotWarpPreviewColor.getValue());
                    previewAlpha = ConfigManager.etherwarpCannotWarpPreviewColorAlpha.getValue().floatValue();
                }
                // The configured alpha is clamped to 0–1 before drawing.
                previewAlpha = Math.clamp(previewAlpha, 0, 1.0f);
                // Colour channels go from 0–255 to 0–1, e.g. 128 becomes about 0.502.
                RenderUtils.renderESP(wrLine, target, previewColor.getRed()/255f, previewColor.getGreen()/255f, previewColor.getBlue()/255f, previewAlpha, false, true);
            }
            wrLine.finishDraw();
        }
    }

    private boolean isHoldAOTV(ItemStack itemStack) {
        // The item id must match exactly; an empty id from a non-Skyblock item matches neither
        // entry.
        return Set.of(
                "ASPECT_OF_THE_END",
                "ASPECT_OF_THE_VOID"
        ).contains(ToolList.getInstance().tryGetSkyblockItemId(itemStack));
    }
}
