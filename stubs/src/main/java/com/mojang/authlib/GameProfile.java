// Stand-in for Mojang's GameProfile: a player's name.
package com.mojang.authlib;

import java.util.UUID;

public final class GameProfile {
    private final String name;

    public GameProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
