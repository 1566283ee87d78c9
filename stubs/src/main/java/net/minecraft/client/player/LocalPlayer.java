// Stand-in for the host (game): not the real game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    /**
     * Null until set; final in the game.
     */
    public ClientPacketListener connection;

    public LocalPlayer(GameProfile profile) {
        super(profile);
    }
}
