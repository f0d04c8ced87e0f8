// Stand-in for NeoForge's CriticalHitEvent: whether a player's hit is critical and its damage multiplier.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final boolean vanillaCritical;
    private boolean criticalHit;
    private double damageModifier;

    /** criticalHit starts as vanillaCritical. */
    public CriticalHitEvent(Player attacker, double damageModifier, boolean vanillaCritical) {
        super(attacker);
        this.vanillaCritical = vanillaCritical;
        this.criticalHit = vanillaCritical;
        this.damageModifier = damageModifier;
    }

    public boolean isVanillaCritical() { return vanillaCritical; }

    public boolean isCriticalHit() { return criticalHit; }

    public void setCriticalHit(boolean criticalHit) { this.criticalHit = criticalHit; }

    public double getDamageModifier() { return damageModifier; }

    public void setDamageModifier(double damageModifier) { this.damageModifier = damageModifier; }
}
