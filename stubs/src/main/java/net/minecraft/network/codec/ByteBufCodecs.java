// Stand-in for Minecraft's ByteBufCodecs: only the codecs weaponcraft uses (BOOL, STRING_UTF8, VAR_INT, COMPOUND_TAG).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    private static final int MAX_STRING_BYTES = 32767 * 3;

    public static final StreamCodec<ByteBuf, Boolean> BOOL =
            StreamCodec.of((buf, v) -> buf.writeBoolean(v), ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
            StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, s) -> {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_STRING_BYTES) throw new IllegalArgumentException("String too long: " + bytes.length + " bytes");
                writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            },
            buf -> {
                int n = readVarInt(buf);
                // Only the byte count is checked here. Minecraft also rejects a decoded string
                // longer than 32767 characters.
                if (n < 0 || n > MAX_STRING_BYTES || n > buf.readableBytes()) throw new IllegalStateException("Bad string length " + n);
                byte[] bytes = new byte[n];
                buf.readBytes(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            });

    /** A compound written as type id 10 followed by its payload. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> {
                try (DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf))) {
                    out.writeByte(10);
                    tag.write(out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                // Reads with no byte quota. Minecraft bounds a network compound with an
                // NbtAccounter size limit and reports failures as a netty DecoderException, not
                // UncheckedIOException.
                try (DataInputStream in = new DataInputStream(new ByteBufInputStream(buf))) {
                    byte id = in.readByte();
                    if (id != 10) throw new IOException("Expected a compound tag, got type " + id);
                    return CompoundTag.read(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
