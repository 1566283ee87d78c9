/*
 * Checks that, with the mythologicalMobESP switch on in the hub, a mob is highlighted when an
 * armour stand near it carries a name with the private-use icon character. The highlight colour
 * follows that name: green for a Minos Hunter, pink for the rare form that carries a second icon
 * character, and no highlight once the name loses the icon. Each check ticks, renders one frame
 * and reads the colour of every world draw.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.diana;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class MythologicalMobESPListenerTest {

    /** The colour of each highlight drawn this frame (fill and outline). */
    private static List<Integer> highlightColours(Minecraft mc) {
        // Ticks before rendering so the listener sees entity and name changes made since the last
        // frame. Each draw's colour is read from its first vertex, so the fill and the outline
        // each count once.
        mc.tick();
        mc.renderFrame();
        return RenderSystem.worldDraws().stream().map(d -> d.vertices().getFirst().argb()).toList();
    }

    @Test
    void mobsNamedWithTheIconAreHighlightedGreenOrPinkWhenRare() {
        Minecraft mc = TestHost.joinSkyblock("hub");
        TestHost.config("mythologicalMobESP", true);
        Zombie mob = new Zombie();
        mob.setPos(10, 64, 10);
        ArmorStand nameTag = new ArmorStand();
        // The name stand is 0.2 blocks to the side of the zombie and two blocks above it, so the
        // pairing has to work across this offset.
        nameTag.setPos(10.2, 66, 10);
        nameTag.setCustomName(Component.literal("§2\ue07e §aMinos Hunter §a15k❤"));
        mc.level.addEntity(mob);
        mc.level.addEntity(nameTag);

        int green = 0xFF198C19;
        // Two entries, the fill and the outline, both in the same colour.
        assertEquals(List.of(green, green), highlightColours(mc));
        nameTag.setCustomName(Component.literal("§d\ue07e\ue077 §dMinos Inquisitor"));
        int pink = 0xFFFF66CC;
        assertEquals(List.of(pink, pink), highlightColours(mc));
        // A plain name without the icon character removes the highlight on the next frame.
        nameTag.setCustomName(Component.literal("§aZombie"));
        assertEquals(List.of(), highlightColours(mc));
    }
}
