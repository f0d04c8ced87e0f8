// Stand-in for Minecraft's ListTag: only what weaponcraft calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a java.util.List here, with no get, remove or iteration, whereas Minecraft's ListTag is an
 * AbstractList of its tags.
 */
public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType = 0; // 0 = empty, no type yet

    public boolean add(Tag tag) {
        if (elementType != 0 && tag.getId() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        elementType = tag.getId();
        return list.add(tag);
    }

    public int size() { return list.size(); }

    public boolean isEmpty() { return list.isEmpty(); }

    /** The compound at i, or a new empty compound when out of range or not a compound. */
    public CompoundTag getCompound(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    int getElementType() { return list.isEmpty() ? 0 : elementType; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.add(t.copy());
        return out;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag read(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int n = in.readInt();
        if (n < 0 || (type == 0 && n > 0)) throw new IOException("Bad NBT list header");
        ListTag out = new ListTag();
        for (int i = 0; i < n; i++) out.add(TagTypes.read(type, in, depth + 1));
        return out;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
