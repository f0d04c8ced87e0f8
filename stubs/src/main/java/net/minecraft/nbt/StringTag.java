// Stand-in for Minecraft's StringTag: the value behind CompoundTag.putString.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Package-private here; Minecraft's StringTag is public.
 */
final class StringTag implements Tag {
    final String value;

    StringTag(String value) { this.value = java.util.Objects.requireNonNull(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return TagTypes.quote(value); }
}
