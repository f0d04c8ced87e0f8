// Stand-in for Minecraft's DamageSource: a melee hit, so the attacking entity is also the direct one.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    @Nullable private final Entity entity;

    public DamageSource(@Nullable Entity entity) { this.entity = entity; }

    @Nullable public Entity getEntity() { return entity; }

    @Nullable public Entity getDirectEntity() { return entity; }
}
