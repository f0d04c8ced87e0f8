// Stand-in for Minecraft's PlayerSkin: only its Model (arm width) kind.
package net.minecraft.client.resources;

public final class PlayerSkin {
    private PlayerSkin() {}

    public enum Model { SLIM, WIDE }
}
