// Stand-in for Minecraft's tag type table: reads a tag payload of a given type id.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

final class TagTypes {
    private TagTypes() {}

    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deep");
        return switch (id) {
            case Tag.TAG_INT -> new IntTag(in.readInt());
            case Tag.TAG_FLOAT -> new FloatTag(in.readFloat());
            case Tag.TAG_STRING -> new StringTag(in.readUTF());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] b = new byte[checkedLength(in.readInt())];
                in.readFully(b);
                yield new ByteArrayTag(b);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            case Tag.TAG_LIST -> ListTag.read(in, depth);
            case Tag.TAG_COMPOUND -> CompoundTag.read(in, depth);
            // Only seven tag types are readable here; Minecraft also reads end, byte, short, long,
            // double and long-array tags.
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }

    private static int checkedLength(int n) throws IOException {
        if (n < 0 || n > (1 << 24)) throw new IOException("Bad NBT array length " + n);
        return n;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
