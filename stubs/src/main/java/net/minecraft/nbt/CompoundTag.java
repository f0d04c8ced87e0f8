// Stand-in for Minecraft's CompoundTag: only what weaponcraft calls, plus binary read/write for the network.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Type checks and number getters know only int and float entries: contains(key, type) matches the
 * exact id, with no any-number type 99, and getInt or getFloat give 0 for other numeric tags,
 * where Minecraft's accept every numeric tag.
 */
public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public void put(String key, Tag tag) { tags.put(key, java.util.Objects.requireNonNull(tag)); }
    public void putInt(String key, int v) { tags.put(key, new IntTag(v)); }
    public void putFloat(String key, float v) { tags.put(key, new FloatTag(v)); }
    public void putString(String key, String v) { tags.put(key, new StringTag(v)); }

    @Nullable public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        return t != null && t.getId() == type;
    }

    public int getInt(String key) {
        Tag t = tags.get(key);
        if (t instanceof IntTag i) return i.value;
        if (t instanceof FloatTag f) return (int) f.value;
        return 0;
    }

    public float getFloat(String key) {
        Tag t = tags.get(key);
        if (t instanceof FloatTag f) return f.value;
        if (t instanceof IntTag i) return i.value;
        return 0f;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.value : "";
    }

    /** The stored compound (live), or a new empty one when missing or mistyped. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The stored list (live) if its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag b ? b.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /** Reads a compound payload as written by {@link #write}. */
    public static CompoundTag read(DataInput in) throws IOException { return read(in, 0); }

    static CompoundTag read(DataInput in, int depth) throws IOException {
        CompoundTag out = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != 0) {
            String key = in.readUTF();
            out.tags.put(key, TagTypes.read(type, in, depth + 1));
        }
        return out;
    }

    /** SNBT-like text with keys sorted, so equal contents always print the same. */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : new TreeMap<>(tags).entrySet()) {
            if (!first) sb.append(',');
            first = false;
            String k = e.getKey();
            sb.append(PLAIN_KEY.matcher(k).matches() ? k : TagTypes.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
