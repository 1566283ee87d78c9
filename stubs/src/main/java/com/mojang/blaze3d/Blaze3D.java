// Stand-in for the host (game): not the real game.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    private static final List<URI> OPENED = new ArrayList<>();

    private Blaze3D() {
    }

    /** Would open the browser; here the address is recorded, read with {@link #openedUris()}. */
    public static void openUri(URI uri) {
        OPENED.add(uri);
    }

    public static List<URI> openedUris() {
        return OPENED;
    }
}
