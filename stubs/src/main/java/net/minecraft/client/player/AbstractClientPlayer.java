// Stand-in for Minecraft's AbstractClientPlayer: a client-side Player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(GameProfile profile) { super(profile); }
}
