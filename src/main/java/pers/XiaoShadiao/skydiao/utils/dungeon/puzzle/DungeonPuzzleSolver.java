/*
 * Base type for per-room puzzle helpers. Each solver names the room it serves, and getRoomName
 * exposes that name. Its tick and render receive the matched room, whose relativeToActual maps
 * room-relative positions into the world. reset clears whatever a subclass kept for the current
 * room.
 */
package pers.XiaoShadiao.skydiao.utils.dungeon.puzzle;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;

import pers.XiaoShadiao.skydiao.utils.dungeon.RoomMatcher;

/** A puzzle solver, ticked and rendered by DungeonPuzzleListener while the player is in its room. */
public abstract class DungeonPuzzleSolver {
    /**
     * The room name this solver serves, as it appears in the rooms table.
     */
    protected final String roomName;
    /**
     * The solver's own name, separate from the room it handles.
     */
    protected final String name;

    protected DungeonPuzzleSolver(String roomName, String name) {
        this.roomName = roomName;
        this.name = name;
    }

    public String getRoomName() {
        return roomName;
    }

    public abstract void tick(Minecraft mc, RoomMatcher.Match room);

    public abstract void render(LevelRenderContext context, RoomMatcher.Match room);

    /** Forgets the room's state and drawing; called on a world change. */
    public abstract void reset();
}
