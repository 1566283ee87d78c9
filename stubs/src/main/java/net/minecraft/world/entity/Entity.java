// Stand-in for the host (game): not the real game.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Component typeName;
    private final float width;
    private final float height;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    @Nullable
    private Component customName;
    private boolean invisible;
    private boolean shiftKeyDown;

    protected Entity(String typeName, float width, float height) {
        this.typeName = Component.literal(typeName);
        this.width = width;
        this.height = height;
    }

    public Component getName() {
        return customName != null ? customName : typeName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    @Nullable
    public LivingEntity asLivingEntity() {
        return null;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public AABB getBoundingBox() {
        return new AABB(getX() - width / 2, getY(), getZ() - width / 2, getX() + width / 2, getY() + height, getZ() + width / 2);
    }

    public float getEyeHeight() {
        return height * 0.85F;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    // No movement between ticks is kept, so every partial tick gives the current eye position.
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The look vector: yaw 0 faces +Z (south), pitch 90 faces down. */
    public Vec3 getForward() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Returns the shift-key flag itself; the game's isCrouching checks for the CROUCHING pose
     * instead.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}
