/*
 * Drives the dungeon puzzle solvers. Each tick it works out which room the player stands in, but
 * only while in a dungeon, and ticks the solvers whose room name matches. Each level render it
 * lets the same solvers draw, using the room found on the last tick. Changing level clears the
 * room and resets every solver.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.dungeon;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.utils.StatusManager;
import pers.XiaoShadiao.skydiao.utils.dungeon.RoomMatcher;
import pers.XiaoShadiao.skydiao.utils.dungeon.puzzle.BoulderSolver;
import pers.XiaoShadiao.skydiao.utils.dungeon.puzzle.DungeonPuzzleSolver;

/** In a dungeon, matches the player's room every tick and ticks and renders that room's puzzle solvers. */
public class DungeonPuzzleListener extends AbstractListener {
    /**
     * Only the boulder solver is registered; add further solvers here.
     */
    private final List<DungeonPuzzleSolver> solvers = List.of(new BoulderSolver());
    /**
     * Written by the tick handler and read by the render handler, so rendering always uses the
     * last tick's match.
     */
    private RoomMatcher.Match room;

    @Override
    public String getListenerName() {
        return "DungeonPuzzleListener";
    }

    @Override
    public void registerListeners() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        LevelRenderEvents.END_MAIN.register(this::onRender);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            room = null;
            // Solver state from the previous level is dropped here, so nothing carries over into
            // the next dungeon.
            solvers.forEach(DungeonPuzzleSolver::reset);
        });
    }

    private void onTick() {
        // Null outside a dungeon or with no level or player, which turns forRoom into a no-op.
        // Otherwise the room comes from the player's x and z position.
        room = mc.level == null || mc.player == null || !StatusManager.get().isInDungeon()
                ? null : RoomMatcher.match(mc.level, mc.player.getX(), mc.player.getZ());
        forRoom(solver -> solver.tick(mc, room));
    }

    private void onRender(LevelRenderContext context) {
        forRoom(solver -> solver.render(context, room));
    }

    private void forRoom(Consumer<DungeonPuzzleSolver> action) {
        if (room != null) {
            // A solver runs only when its getRoomName equals the matched room's name exactly.
            solvers.stream().filter(solver -> solver.getRoomName().equals(room.roomName())).forEach(action);
        }
    }
}
