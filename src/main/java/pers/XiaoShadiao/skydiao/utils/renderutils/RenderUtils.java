/*
 * Draws boxes and lines into the world during one level render. A caller creates a WorldRender per
 * pipeline with createWorldRenderInstance, feeds it through renderESP and renderWorldLine, then
 * calls finishDraw once to build and submit the mesh. Every vertex is stored minus the camera
 * position, so the float casts keep their precision far from the origin. Filled boxes produce
 * quads and outlines produce line pairs, so fill must go with a QUADS pipeline and outlines and
 * world lines with a LINES one.
 */
package pers.XiaoShadiao.skydiao.utils.renderutils;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import pers.XiaoShadiao.skydiao.utils.ToolList;

/** World drawing: positions are written relative to the camera. */
public final class RenderUtils {
    private static final float LINE_WIDTH = 2.0F;

    private RenderUtils() {
    }

    /** The vertices of one pipeline in one level render; finishDraw() draws them. */
    public static final class WorldRender {
        private final RenderPipeline pipeline;
        private final BufferBuilder buffer;
        private final Vec3 camera;

        private WorldRender(RenderPipeline pipeline, Vec3 camera) {
            this.pipeline = pipeline;
            // Each instance owns its own buffer, sized for the pipeline's vertex mode.
            this.buffer = new BufferBuilder(pipeline.getVertexFormatMode());
            this.camera = camera;
        }

        private VertexConsumer vertex(double x, double y, double z, float r, float g, float b, float a) {
            // Example: with the camera at x 1000.5, a vertex at x 1001 is stored as 0.5.
            return buffer.addVertex((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z)).setColor(r, g, b, a);
        }

        private void line(double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
            // The normal is the line's direction and is shared by both ends. When the two points
            // coincide, normalize gives the zero vector.
            Vec3 n = new Vec3(x2 - x1, y2 - y1, z2 - z1).normalize();
            vertex(x1, y1, z1, r, g, b, a).setNormal((float) n.x, (float) n.y, (float) n.z).setLineWidth(LINE_WIDTH);
            vertex(x2, y2, z2, r, g, b, a).setNormal((float) n.x, (float) n.y, (float) n.z).setLineWidth(LINE_WIDTH);
        }

        public void finishDraw() {
            // build gives null when no vertex was added, so an empty frame submits no draw.
            MeshData mesh = buffer.build();
            if (mesh != null) {
                RenderSystem.drawMesh(pipeline, mesh);
            }
        }
    }

    public static WorldRender createWorldRenderInstance(LevelRenderContext context, RenderPipeline pipeline) {
        // The camera position is taken once, here, and used for every vertex of this instance.
        return new WorldRender(pipeline, context.levelState().cameraRenderState.pos);
    }

    /** The block's outline shape when blockShape is set (a full cube when it has none), else the full cube. */
    public static void renderESP(WorldRender wr, BlockPos pos, float r, float g, float b, float a, boolean fill, boolean blockShape) {
        ClientLevel level = ToolList.mc.level;
        // The unit cube, moved to pos below. It is used when blockShape is off, when there is no
        // level, and when the block's shape is empty, as with air.
        List<AABB> boxes = List.of(new AABB(0, 0, 0, 1, 1, 1));
        if (blockShape && level != null) {
            VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
            if (!shape.isEmpty()) {
                // Shapes made of several boxes, such as stairs, give one outline or fill per box.
                boxes = shape.toAabbs();
            }
        }
        for (AABB box : boxes) {
            // The boxes are relative to the block, so each is moved by pos into world coordinates.
            renderBox(wr, box.move(pos), r, g, b, a, fill);
        }
    }

    public static void renderESP(WorldRender wr, Entity entity, float r, float g, float b, float a, boolean fill) {
        // Uses the bounding box as it is at this call, with no interpolation between ticks.
        renderBox(wr, entity.getBoundingBox(), r, g, b, a, fill);
    }

    public static void renderWorldLine(WorldRender wr, Vec3 from, Vec3 to, float r, float g, float b, float a) {
        wr.line(from.x, from.y, from.z, to.x, to.y, to.z, r, g, b, a);
    }

    /** The 6 faces (fill) or the 12 edges of the box. */
    private static void renderBox(WorldRender wr, AABB box, float r, float g, float b, float a, boolean fill) {
        double x0 = box.minX, y0 = box.minY, z0 = box.minZ, x1 = box.maxX, y1 = box.maxY, z1 = box.maxZ;
        if (fill) {
            // Each row holds one face as four corners of x, y, z, in winding order; the loop below
            // emits each row as one quad.
            double[][] faces = {
                    {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
                    {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                    {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                    {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                    {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                    {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}
            };
            for (double[] face : faces) {
                // Steps of three walk the four corners of a 12-value row.
                for (int i = 0; i < 12; i += 3) {
                    wr.vertex(face[i], face[i + 1], face[i + 2], r, g, b, a);
                }
            }
            return;
        }
        double[] xs = {x0, x1};
        double[] ys = {y0, y1};
        double[] zs = {z0, z1};
        // Each of the four (i, j) pairs draws one edge along each axis, 4 × 3 = 12 edges. Example:
        // i=0, j=1 draws the X edge at y0 z1, the Y edge at x0 z1 and the Z edge at x0 y1.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                wr.line(x0, ys[i], zs[j], x1, ys[i], zs[j], r, g, b, a);
                wr.line(xs[i], y0, zs[j], xs[i], y1, zs[j], r, g, b, a);
                wr.line(xs[i], ys[j], z0, xs[i], ys[j], z1, r, g, b, a);
            }
        }
    }

    /** The Y rotation, in degrees, that turns a quad on the south face to this side. */
    public enum SideDirection {
        SOUTH(0F), EAST(90F), NORTH(180F), WEST(-90F);

        private final float angle;

        SideDirection(float angle) {
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }
    }

    /** The X tilt, in degrees: a side quad upright, or laid on the top or bottom. */
    public enum TopMode {
        NONE(0F), TOP(-90F), BOTTOM(90F);

        private final float angle;

        TopMode(float angle) {
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }
    }
}
