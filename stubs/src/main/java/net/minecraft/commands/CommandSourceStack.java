// Stand-in for Minecraft's CommandSourceStack: the source of a command line; the stand-in keeps nothing of it.
package net.minecraft.commands;

import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    public CommandSourceStack(Player player) {}
}
