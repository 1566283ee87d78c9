// Stand-in for the host (game): not the real game.
package com.mojang.authlib;

public record GameProfile(String name) {
}
