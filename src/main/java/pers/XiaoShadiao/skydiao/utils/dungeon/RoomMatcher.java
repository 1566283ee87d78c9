package pers.XiaoShadiao.skydiao.utils.dungeon;

import net.minecraft.core.BlockPos;

// TODO(issue): skeleton
public final class RoomMatcher {
    private RoomMatcher() {
    }

    public record Match(String roomName) {
        /** Room-relative to world coordinates. */
        public BlockPos relativeToActual(BlockPos relative) {
            return relative;
        }
    }
}
