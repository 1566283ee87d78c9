// Stand-in for the host (game): not the real game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;

public class PlayerInfo {
    private final GameProfile profile;
    @Nullable
    private final Component tabListDisplayName;

    /**
     * The game sets the display name from server updates instead.
     */
    public PlayerInfo(GameProfile profile, @Nullable Component tabListDisplayName) {
        this.profile = profile;
        this.tabListDisplayName = tabListDisplayName;
    }

    public GameProfile getProfile() {
        return profile;
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }
}
