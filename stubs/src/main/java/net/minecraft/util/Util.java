// Stand-in for the host (game): not the real game.
package net.minecraft.util;

import java.util.function.Supplier;

public final class Util {
    private Util() {
    }

    public static <T> T make(Supplier<T> supplier) {
        return supplier.get();
    }
}
