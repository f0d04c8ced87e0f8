// Stand-in for Mojang's GameProfile: a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }

    @Override public String toString() { return "GameProfile[" + id + ", " + name + "]"; }
}
