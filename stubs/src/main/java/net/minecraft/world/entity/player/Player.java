// Stand-in for Minecraft's Player: profile, inventory, permissions, chat and drops as the host sees them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public int opLevel;
    public final List<String> chatLog = new ArrayList<>();
    public final List<ItemStack> dropped = new ArrayList<>();

    protected Player(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public boolean hasPermissions(int level) { return opLevel >= level; }

    public void displayClientMessage(Component message, boolean actionBar) {
        String text = message.getString();
        chatLog.add(text);
        System.out.println("[chat] " + text);
    }

    /** Hands the stack to the host (see {@link #dropped}); no item entity exists here. */
    @Nullable
    public Entity drop(ItemStack stack, boolean includeThrowerName) {
        dropped.add(stack);
        return null;
    }
}
