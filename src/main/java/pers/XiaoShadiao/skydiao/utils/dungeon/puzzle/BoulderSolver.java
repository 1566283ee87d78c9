package pers.XiaoShadiao.skydiao.utils.dungeon.puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.dungeon.RoomMatcher;
import pers.XiaoShadiao.skydiao.utils.renderutils.CustomRenderPipeline;
import pers.XiaoShadiao.skydiao.utils.renderutils.RenderUtils;

public final class BoulderSolver extends DungeonPuzzleSolver {
    private static final int BASE_Y = 65;
    private static final int BOARD_SIZE = 7;

    private static final float[] ORANGE = color(DyeColor.ORANGE);
    private static final float[] RED = color(DyeColor.RED);
    private static final int[][] DIRECTIONS = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};

    private static final int MAX_ITERATIONS = 50000;
    private static final int RESOLVE_INTERVAL = 10;

    private Vec3[] linePoints;
    private BlockPos button;
    private String lastBoard;
    private int ticks;
    private String solvingBoard;
    private int solveVersion;

    public BoulderSolver() {
        super("boxes-room", "boulder");
    }

    @Override
    public void tick(Minecraft mc, RoomMatcher.Match room) {
        if (mc.level == null) {
            return;
        }

        ticks++;
        Board board = readBoard(mc.level, room);
        String key = board.key();
        boolean boardChanged = !key.equals(lastBoard);
        // If the block at the known button is no longer a stone button, a re-solve happens at
        // once.
        boolean buttonGone = button != null && !mc.level.getBlockState(button).is(Blocks.STONE_BUTTON);
        if (!boardChanged && !buttonGone && ticks % RESOLVE_INTERVAL != 0) {
            return;
        }
        // A solve for this exact layout is still running. Once it finishes, solvingBoard is
        // cleared, so the same layout is solved again on the next interval tick.
        if (key.equals(solvingBoard)) {
            return;
        }

        lastBoard = key;
        solvingBoard = key;
        int version = ++solveVersion;
        // The states are built here on the client thread. Each one copies the cells, so the worker
        // thread never reads the live board array.
        List<GameState> initialStates = initialStates(board);
        // Solve off-thread, then apply the result on the client thread if it is still current
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return aStarSolve(initialStates);
                    } catch (Throwable throwable) {
                        ToolList.getInstance().log.warn("推箱子解算失败", throwable);
                        return null;
                    }
                })
                .thenAcceptAsync(solution -> {
                    // A newer solve or reset() has bumped the version. solvingBoard now belongs to
                    // that newer solve, so it is left untouched.
                    if (version != solveVersion) {
                        return;
                    }
                    solvingBoard = null;
                    if (!key.equals(lastBoard) || mc.level == null) {
                        return;
                    }
                    if (solution == null) {
                        linePoints = null;
                        button = null;
                        return;
                    }

                    Vec3[] points = new Vec3[solution.size()];
                    for (int i = 0; i < solution.size(); i++) {
                        int[] coordinate = solution.get(i);
                        // The coordinate is [column, row], matching how positions are stored. The
                        // point is placed one block below BASE_Y.
                        BlockPos relative = board.position(coordinate[0], coordinate[1]).relative(Direction.Axis.Y, -1);
                        points[i] = Vec3.atCenterOf(room.relativeToActual(relative));
                    }
                    linePoints = points;
                    button = findButton(mc.level, points);
                    // If no stone button lies along the path, the line is hidden as well.
                    if (button == null) {
                        linePoints = null;
                    }
                }, mc);
    }

    @Override
    public void render(LevelRenderContext context, RoomMatcher.Match room) {
        if (linePoints == null) {
            return;
        }

        RenderUtils.WorldRender line = RenderUtils.createWorldRenderInstance(context, CustomRenderPipeline.THROUGH_WALLS_LINE);
        for (int i = 0; i < linePoints.length - 1; i++) {
            RenderUtils.renderWorldLine(line, linePoints[i], linePoints[i + 1], ORANGE[0], ORANGE[1], ORANGE[2], 1F);
        }
        if (button != null) {
            RenderUtils.renderESP(line, button, RED[0], RED[1], RED[2], 1F, false, true);
            line.finishDraw();
            RenderUtils.WorldRender fill = RenderUtils.createWorldRenderInstance(context, CustomRenderPipeline.THROUGH_WALLS_FILL);
            RenderUtils.renderESP(fill, button, RED[0], RED[1], RED[2], 0.5F, true, true);
            fill.finishDraw();
        } else {
            line.finishDraw();
        }
    }

    @Override
    public void reset() {
        linePoints = null;
        button = null;
        lastBoard = null;
        solvingBoard = null;
        // Bumping the version causes the result of any solve still in flight to be discarded.
        solveVersion++;
        ticks = 0;
    }

    private static Board readBoard(ClientLevel level, RoomMatcher.Match room) {
        Board board = new Board();
        int column = 0;
        // Each board cell is a 3x3 block area; sample the centre block of every cell
        for (int z = 25; z > 5; z--) {
            int row = 0;
            for (int x = 25; x > 5; x--) {
                // Offsets 1, 4, ..., 19 below 25 give x and z values 24, 21, ..., 6, seven on each
                // axis. Board columns follow z and rows follow x.
                if (Math.abs(25 - x) % 3 == 1 && Math.abs(25 - z) % 3 == 1) {
                    Block block = level.getBlockState(room.relativeToActual(new BlockPos(x, BASE_Y, z))).getBlock();
                    // Either plank type counts as a box, and every other block is treated as
                    // empty.
                    boolean box = block == Blocks.BIRCH_PLANKS || block == Blocks.JUNGLE_PLANKS;
                    board.set(column, row, new BlockPos(x, BASE_Y, z), box ? 'B' : '.');
                    row++;
                }
            }
            // The column only advances after a z line that yielded all seven samples.
            if (row == BOARD_SIZE) {
                column++;
            }
        }
        return board;
    }

    private static List<GameState> initialStates(Board board) {
        char[][] cells = board.cells();
        List<GameState> states = new ArrayList<>(BOARD_SIZE);
        for (int row = 0; row < BOARD_SIZE; row++) {
            // There is one start per row on column 6 (z = 6). The search succeeds on reaching
            // column 0 (z = 24) in any row.
            states.add(new GameState(cells, BOARD_SIZE - 1, row, 0));
        }
        return states;
    }

    private static BlockPos findButton(ClientLevel level, Vec3[] points) {
        for (int i = 0; i < points.length - 1; i++) {
            Vec3 first = points[i];
            Vec3 second = points[i + 1];
            double x1 = first.x();
            // This adds back the block dropped when the path points were built, so sampling
            // happens on the board layer.
            double y1 = first.y() + 1D;
            double z1 = first.z();
            double x2 = second.x();
            double y2 = second.y() + 1D;
            double z2 = second.z();
            // Adjacent cells are 3 blocks apart, so a segment usually gives steps = 3, with four
            // samples covering both ends and every block between.
            int steps = (int) Math.max(Math.abs(x2 - x1), Math.max(Math.abs(y2 - y1), Math.abs(z2 - z1)));
            if (steps <= 0) {
                continue;
            }
            double xStep = (x2 - x1) / steps;
            double yStep = (y2 - y1) / steps;
            double zStep = (z2 - z1) / steps;
            for (int step = 0; step <= steps; step++) {
                BlockPos pos = BlockPos.containing(x1 + step * xStep, y1 + step * yStep, z1 + step * zStep);
                if (level.getBlockState(pos).is(Blocks.STONE_BUTTON)) {
                    return pos;
                }
            }
        }
        return null;
    }

    private static List<int[]> aStarSolve(List<GameState> initialStates) {
        Set<GameState> visited = new HashSet<>();
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingInt(Node::cost));
        for (GameState state : initialStates) {
            queue.add(new Node(state, List.of()));
        }

        int iterations = 0;
        // Only expanded nodes count toward the limit; polls skipped as already visited do not. The
        // method returns null when the limit is hit or the queue empties.
        while (!queue.isEmpty() && iterations < MAX_ITERATIONS) {
            Node node = queue.poll();
            if (!visited.add(node.state())) {
                continue;
            }

            // A node's stored path leaves out its own cell, which is added here. The returned path
            // therefore runs from the start cell to the goal cell, both included.
            List<int[]> path = new ArrayList<>(node.path());
            path.add(new int[]{node.state().playerX, node.state().playerY});
            if (node.state().isSolved()) {
                return path;
            }

            for (int[] direction : DIRECTIONS) {
                // The constructor copies the grid, so movePlayer can change next without touching
                // the parent state.
                GameState next = new GameState(node.state().grid, node.state().playerX, node.state().playerY, node.state().movedBoxes);
                if (next.movePlayer(direction[0], direction[1])) {
                    // Each child gets its own copy of the path so siblings never share one list.
                    queue.add(new Node(next, new ArrayList<>(path)));
                }
            }
            iterations++;
        }
        return null;
    }

    private static float[] color(DyeColor dye) {
        int rgb = dye.getTextureDiffuseColor();
        return new float[]{
                ((rgb >> 16) & 0xff) / 255F,
                ((rgb >> 8) & 0xff) / 255F,
                (rgb & 0xff) / 255F
        };
    }

    private record Node(GameState state, List<int[]> path) {
        private int cost() {
            // Nodes are ranked by cells walked, plus two per box pushed, plus the heuristic, so
            // routes that walk around boxes are preferred over routes that push them. For example,
            // a path of 3 cells with 1 push and the player at (4, 3) costs 3 + 2 + 4 = 9.
            return path.size() + state.movedBoxes() * 2 + state.heuristic();
        }
    }

    private static final class Board {
        private final char[][] cells = new char[BOARD_SIZE][BOARD_SIZE];
        private final BlockPos[][] positions = new BlockPos[BOARD_SIZE][BOARD_SIZE];

        private Board() {
            for (char[] row : cells) {
                Arrays.fill(row, '.');
            }
            for (int row = 0; row < BOARD_SIZE; row++) {
                positions[BOARD_SIZE - 1][row] = new BlockPos(24 - 3 * row, BASE_Y, 6);
            }
        }

        private void set(int column, int row, BlockPos position, char type) {
            cells[column][row] = type;
            positions[column][row] = position;
        }

        private char[][] cells() {
            return cells;
        }

        private BlockPos position(int column, int row) {
            return positions[column][row];
        }

        private String key() {
            // The key has 49 characters, one per cell in column order. It detects layout changes
            // and marks which layout is being solved.
            StringBuilder builder = new StringBuilder(BOARD_SIZE * BOARD_SIZE);
            for (char[] row : cells) {
                builder.append(row);
            }
            return builder.toString();
        }
    }

    private static final class GameState {
        private final char[][] grid;
        private int playerX;
        private int playerY;
        private int movedBoxes;

        private GameState(char[][] grid, int playerX, int playerY, int movedBoxes) {
            this.grid = copyGrid(grid);
            this.playerX = playerX;
            this.playerY = playerY;
            this.movedBoxes = movedBoxes;
        }

        private int movedBoxes() {
            return movedBoxes;
        }

        @Override
        public boolean equals(Object obj) {
            // movedBoxes is part of a state's identity, so the same layout and player cell reached
            // with a different push count is searched again.
            return obj instanceof GameState other
                    && Arrays.deepEquals(grid, other.grid)
                    && playerX == other.playerX
                    && playerY == other.playerY
                    && movedBoxes == other.movedBoxes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Arrays.deepHashCode(grid), playerX, playerY, movedBoxes);
        }

        // Moves the player one cell, pushing a box if it is in the way and the cell behind it is free
        private boolean movePlayer(int dx, int dy) {
            int newX = playerX + dx;
            int newY = playerY + dy;
            if (!isValidPosition(newX, newY)) {
                return false;
            }
            // Only a single box can be pushed; a second box or the board edge behind it blocks the
            // move.
            if (grid[newX][newY] == 'B') {
                int boxX = newX + dx;
                int boxY = newY + dy;
                if (isValidPosition(boxX, boxY) && grid[boxX][boxY] == '.') {
                    grid[newX][newY] = '.';
                    grid[boxX][boxY] = 'B';
                    playerX = newX;
                    playerY = newY;
                    movedBoxes++;
                    return true;
                }
                return false;
            }
            playerX = newX;
            playerY = newY;
            return true;
        }

        private boolean isValidPosition(int x, int y) {
            return x >= 0 && y >= 0 && x < grid.length && y < grid[0].length;
        }

        // Reaching the far side of the board counts as solved
        private boolean isSolved() {
            return playerX == 0;
        }

        private int heuristic() {
            // This is the columns left to reach column 0 plus the distance from the middle row,
            // index 3. A start at (6, 0) scores 6 + 3 = 9.
            return Math.abs(playerX) + Math.abs(playerY - grid[0].length / 2);
        }

        private static char[][] copyGrid(char[][] original) {
            char[][] copy = new char[original.length][];
            for (int i = 0; i < original.length; i++) {
                copy[i] = original[i].clone();
            }
            return copy;
        }
    }
}
