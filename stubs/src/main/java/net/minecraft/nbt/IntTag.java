// Stand-in for Minecraft's IntTag: the value behind CompoundTag.putInt.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Package-private here; Minecraft's IntTag is public.
 */
final class IntTag implements Tag {
    final int value;

    IntTag(int value) { this.value = value; }

    @Override public byte getId() { return TAG_INT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return Integer.toString(value); }
}
