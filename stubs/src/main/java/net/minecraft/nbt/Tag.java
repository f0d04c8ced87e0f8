// Stand-in for Minecraft's Tag: only what weaponcraft calls, plus binary write for the network.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_INT = 3;
    int TAG_FLOAT = 5;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    byte getId();

    /** Deep copy. */
    Tag copy();

    /** Writes the payload (without type id or name). */
    void write(DataOutput out) throws IOException;
}
