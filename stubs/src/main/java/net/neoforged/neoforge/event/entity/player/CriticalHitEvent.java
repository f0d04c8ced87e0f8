// Stand-in for NeoForge's CriticalHitEvent: whether a player's hit is critical and its damage multiplier.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final boolean vanillaCritical;
    private boolean criticalHit;
    private float damageMultiplier;

    /** The hit starts critical when vanilla rolled a crit; the game passes 1.5 then, else 1.0. */
    public CriticalHitEvent(Player player, Entity target, float damageMultiplier, boolean isCriticalHit) {
        super(player);
        this.vanillaCritical = isCriticalHit;
        this.criticalHit = isCriticalHit;
        this.damageMultiplier = damageMultiplier;
    }

    public boolean isVanillaCritical() { return vanillaCritical; }

    public boolean isCriticalHit() { return criticalHit; }

    public void setCriticalHit(boolean criticalHit) { this.criticalHit = criticalHit; }

    public float getDamageMultiplier() { return damageMultiplier; }

    public void setDamageMultiplier(float damageMultiplier) { this.damageMultiplier = damageMultiplier; }
}
