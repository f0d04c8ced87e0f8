// Stand-in for Minecraft's FloatTag: the value behind CompoundTag.putFloat.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Package-private here; Minecraft's FloatTag is public.
 */
final class FloatTag implements Tag {
    final float value;

    FloatTag(float value) { this.value = value; }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public String toString() { return value + "f"; }
}
