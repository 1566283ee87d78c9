// Stand-in for the host (game): not the real game.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Every item here is registered in BuiltInRegistries.ITEM under minecraft:<name>. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item BARRIER = register("barrier");
    public static final Item BOOK = register("book");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
    public static final Item PAPER = register("paper");
    public static final Item BONE = register("bone");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item LODESTONE = register("lodestone");
    public static final Item OAK_BUTTON = register("oak_button");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    /**
     * The game has one constant per colour, such as RED_BED; here one Dyed family holds all
     * sixteen.
     */
    public static final Dyed STAINED_GLASS_PANE = new Dyed("stained_glass_pane");
    public static final Dyed BED = new Dyed("bed");

    private Items() {
    }

    private static Item register(String name) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item());
    }

    /** A family of items, one per dye colour, with ids such as minecraft:red_bed. */
    public static final class Dyed {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        private Dyed(String name) {
            for (DyeColor color : DyeColor.values()) {
                items.put(color, register(color.getName() + "_" + name));
            }
        }

        public Item get(DyeColor color) {
            return items.get(color);
        }

        public Item red() {
            return get(DyeColor.RED);
        }

        public Item black() {
            return get(DyeColor.BLACK);
        }
    }
}
