// Stand-in for Minecraft's Entity: rotations, level and a seeded random.
package net.minecraft.world.entity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public class Entity {
    public float yRotO, xRotO;
    private float yRot, xRot;
    private Level level;
    private RandomSource random = RandomSource.create(0L);

    public Entity() {}

    public float getYRot() { return yRot; }
    public void setYRot(float v) { yRot = v; }
    public float getXRot() { return xRot; }
    public void setXRot(float v) { xRot = v; }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }
    /** Lets the host seed the entity's random. */
    public void setRandom(RandomSource random) { this.random = random; }
}
