/*
 * Tells whether the block at a position in the client's current level has a non-empty collision
 * shape. With no level loaded, every position counts as free.
 */
package pers.XiaoShadiao.skydiao.utils.pathfinderv2;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import pers.XiaoShadiao.skydiao.utils.ToolList;

public final class BlockHelper {
    private BlockHelper() {
    }

    public static boolean hasCollision(BlockPos pos) {
        ClientLevel level = ToolList.mc.level;
        return level != null && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
