// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Axis;

/** A stack of 4x4 model matrices; each operation multiplies the top one on the right. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}));
    }

    public void pushPose() {
        poses.push(new Pose(last().m.clone()));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().mul(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    /** Right-handed rotation about the axis (counter-clockwise looking down it towards the origin). */
    public void rotateDegrees(Axis axis, float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        float t = 1 - c;
        float x = axis.x;
        float y = axis.y;
        float z = axis.z;
        last().mul(new float[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1});
    }

    /**
     * Only the position matrix is kept here. The game's Pose also holds a normal matrix, which
     * this stub does not have.
     */
    public static final class Pose {
        /** Row-major: m[row * 4 + column]. */
        private final float[] m;

        private Pose(float[] m) {
            this.m = m;
        }

        private void mul(float[] r) {
            float[] out = new float[16];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        out[i * 4 + j] += m[i * 4 + k] * r[k * 4 + j];
                    }
                }
            }
            System.arraycopy(out, 0, m, 0, 16);
        }

        public float[] transformPosition(float x, float y, float z) {
            return new float[] {
                    m[0] * x + m[1] * y + m[2] * z + m[3],
                    m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11]};
        }
    }
}
