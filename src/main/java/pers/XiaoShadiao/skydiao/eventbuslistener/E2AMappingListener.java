/*
 * Each client tick, rebuilds a map from mobs to the named armor stands floating above them, so
 * other listeners can read a mob's name-tag stand. Named armor stands and non-player living
 * entities are gathered from the rendered entities. Each stand then claims the closest mob within
 * the bounds described on the class. The new map replaces the old one in a single assignment.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * "Entity to armor stand": pairs each named armor stand with the mob whose name tag it carries,
 * the nearest living entity (not an armor stand or a player) within 0.5 blocks horizontally and
 * up to 3 blocks below it. Rebuilt every client tick.
 */
public class E2AMappingListener extends AbstractListener {
    private static final double MAX_HORIZONTAL = 0.5;
    private static final double MAX_BELOW = 3.0;

    /**
     * Replaced whole each tick and never changed in place, so a reader always sees either the last
     * complete map or the new one.
     */
    private Map<LivingEntity, MobInfo> mobInfos = Map.of();

    public E2AMappingListener() {
        // Whichever instance was constructed last is the one every AbstractListener reaches
        // through the shared field.
        e2AMappingListener = this;
    }

    @Override
    public String getListenerName() {
        return "E2AMappingListener";
    }

    @Override
    public void registerListeners() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    /**
     * Null when no stand was paired with this entity on the last tick.
     */
    public MobInfo getMobInfo(LivingEntity entity) {
        return mobInfos.get(entity);
    }

    private void onTick(Minecraft client) {
        // With no level loaded, the map is cleared, so stale entities are not kept.
        if (client.level == null) {
            mobInfos = Map.of();
            return;
        }
        List<ArmorStand> stands = new ArrayList<>();
        List<LivingEntity> mobs = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof ArmorStand stand) {
                // Armor stands without a custom name are neither labels nor mobs, so they are
                // skipped.
                if (stand.hasCustomName()) {
                    stands.add(stand);
                }
            } else if (entity.asLivingEntity() != null && !(entity instanceof Player)) {
                mobs.add(entity.asLivingEntity());
            }
        }
        Map<LivingEntity, MobInfo> result = new HashMap<>();
        for (ArmorStand stand : stands) {
            LivingEntity nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (LivingEntity mob : mobs) {
                double dx = mob.getX() - stand.getX();
                double dz = mob.getZ() - stand.getZ();
                double below = stand.getY() - mob.getY();
                // The horizontal check compares squared values, so no square root is needed: dx =
                // 0.3 and dz = 0.4 give 0.25, which is exactly the limit and is kept. A negative
                // below means the mob is higher than the stand, and that is rejected.
                if (dx * dx + dz * dz > MAX_HORIZONTAL * MAX_HORIZONTAL || below < 0 || below > MAX_BELOW) {
                    continue;
                }
                // The vertical gap counts too, so among mobs right under a stand the nearest one
                // wins. For example, dx = 0.1 and below = 2 gives 4.01, while dx = 0.3 and below =
                // 1 gives 1.09, so the second mob wins.
                double distance = dx * dx + dz * dz + below * below;
                if (distance < nearestDistance) {
                    nearest = mob;
                    nearestDistance = distance;
                }
            }
            if (nearest != null) {
                // If two stands pick the same mob, the stand processed later overwrites the
                // earlier pairing.
                result.put(nearest, new MobInfo(stand));
            }
        }
        mobInfos = result;
    }

    public static class MobInfo {
        public final ArmorStand armorStand;

        public MobInfo(ArmorStand armorStand) {
            this.armorStand = armorStand;
        }
    }
}
