/*
 * Tests the server's checks on blueprint requests. Grids are 40x20 fine cells, each coarse cell of
 * the 20x10 model being a 2x2 block, and they are turned into NBT through BitmapPayload. Each case
 * copies a valid tag, breaks one field, sends it over the client connection and compares the
 * newest chat line with the expected reason. Layouts covered are the three-layer form (materialsM
 * and materialsR), the single materials list and a "layers" list. A last test round-trips the
 * balance payload through its codec.
 */
package org.melvotix.weaponcraft.features.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.melvotix.weaponcraft.config.feature.BalanceConfig;
import org.melvotix.weaponcraft.features.net.payload.RequestBlueprintItemPayload;
import org.melvotix.weaponcraft.features.net.payload.RequestForgeWeaponPayload;
import org.melvotix.weaponcraft.features.net.payload.ServerBalanceConfigPayload;
import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;
import standin.Host;

class NetworkingRulesTest {
    private static final String ACCEPTED = "Blueprint accepted";

    /** Fine 40x20 grid with coarse cells x0..x1 of row cy filled with gold. */
    private static byte[][] bar(byte[][] g, int x0, int x1, int cy) {
        // Coarse cell (cx, cy) fills fine rows cy*2..cy*2+1 and columns cx*2..cx*2+1; d/2 picks
        // the row offset and d%2 the column, so cx 2 on cy 5 fills rows 10-11, columns 4-5.
        for (int cx = x0; cx <= x1; cx++)
            for (int d = 0; d < 4; d++) g[cy * 2 + d / 2][cx * 2 + d % 2] = 2;
        return g;
    }

    /**
     * Bars default to coarse row 5, which contains the default anchor at fine (5, 11).
     */
    private static byte[][] bar(int x0, int x1) { return bar(new byte[20][40], x0, x1, 5); }

    private static CompoundTag layered(byte[][] m, int ax, int ay) {
        // Only the middle layer is given; the outer layers are null.
        return BitmapPayload.fromFineMaterials3(20, 10, 2, null, m, null, ax, ay).toNBT();
    }

    private static CompoundTag single(byte[][] m) {
        return BitmapPayload.fromFineMaterials(20, 10, 2, m, 5, 11).toNBT();
    }

    /** Copies the first n rows of a list, putting repl at index at. */
    private static ListTag rows(ListTag src, int n, int at, CompoundTag repl) {
        ListTag out = new ListTag();
        // An at of -1 copies rows unchanged, so only the row count changes.
        for (int i = 0; i < n; i++) out.add(i == at ? repl : src.getCompound(i).copy());
        return out;
    }

    /** A "layers" list of one layer with the given rows. */
    private static ListTag layers(ListTag materials) {
        CompoundTag layer = new CompoundTag();
        layer.put("materials", materials);
        ListTag out = new ListTag();
        out.add(layer);
        return out;
    }

    /**
     * Returns the newest chat line, so a request that printed nothing would return an older
     * message.
     */
    private static String mint(Host h, CompoundTag tag, boolean forge) throws Exception {
        var conn = h.mc.getConnection();
        if (forge) conn.send(new RequestForgeWeaponPayload(tag)); else conn.send(new RequestBlueprintItemPayload(tag));
        // The empty run lets the host handle the sent packet before the log is read.
        h.run("");
        List<String> log = h.mc.player.chatLog;
        return log.get(log.size() - 1);
    }

    private static void expect(Host h, String reason, CompoundTag base, Consumer<CompoundTag> breakIt) throws Exception {
        // Each case breaks its own copy, so base stays valid for the next case.
        CompoundTag t = base.copy();
        breakIt.accept(t);
        // Every expect goes through the item request; only the last check in the grip test uses
        // the forge request.
        assertEquals(reason, mint(h, t, false));
    }

    /**
     * 39 bytes, one less than the 40 fine columns a row needs.
     */
    private static CompoundTag shortRow() { CompoundTag r = new CompoundTag(); r.put("r", new ByteArrayTag(new byte[39])); return r; }

    /**
     * Column 7 holds material 5, which the server rejects as an index.
     */
    private static CompoundTag badRow() { byte[] b = new byte[40]; b[7] = 5; CompoundTag r = new CompoundTag(); r.put("r", new ByteArrayTag(b)); return r; }

    @Test
    void rowAndSizeRejectionsInEveryLayout() throws Exception {
        Host h = new Host();
        CompoundTag alt = layered(bar(2, 9), 5, 11), one = single(bar(2, 9));
        // 10 is the compound tag type, so the lists are read as row compounds.
        ListTag m = alt.getList("materialsM", 10), s = one.getList("materials", 10);
        expect(h, "invalid size", alt, t -> t.putInt("w", 0));
        expect(h, "invalid size", alt, t -> t.putInt("h", -3));
        // The limit in the message is the coarse 20x10 size, so 21 or 11 is one over.
        expect(h, "exceeds server max size (20x10)", alt, t -> t.putInt("w", 21));
        expect(h, "exceeds server max size (20x10)", alt, t -> t.putInt("h", 11));

        expect(h, "materialsM: row count mismatch (expected 20)", alt, t -> t.put("materialsM", rows(m, 19, -1, null)));
        expect(h, "materialsM: row 3 missing data", alt, t -> t.put("materialsM", rows(m, 20, 3, new CompoundTag())));
        expect(h, "materialsM: row 4 too short", alt, t -> t.put("materialsM", rows(m, 20, 4, shortRow())));
        expect(h, "materialsM: invalid material index at row 6", alt, t -> t.put("materialsM", rows(m, 20, 6, badRow())));
        expect(h, "layers contain no filled cells", layered(new byte[20][40], 5, 11), t -> { });

        expect(h, "row count mismatch (expected 20)", one, t -> t.put("materials", rows(s, 21, -1, null)));
        expect(h, "row 0 missing data", one, t -> t.put("materials", rows(s, 20, 0, new CompoundTag())));
        expect(h, "row 19 too short", one, t -> t.put("materials", rows(s, 20, 19, shortRow())));
        expect(h, "invalid material index at row 2", one, t -> t.put("materials", rows(s, 20, 2, badRow())));

        // An empty layers list is rejected even though materials is present, so layers is checked
        // when it is there.
        expect(h, "layers list is empty", one, t -> t.put("layers", new ListTag()));
        expect(h, "layer 0: row count mismatch (expected 20)", one, t -> t.put("layers", layers(rows(s, 18, -1, null))));
        expect(h, "layer 0: row 5 missing data", one, t -> t.put("layers", layers(rows(s, 20, 5, new CompoundTag()))));
        expect(h, "layer 0: row 8 too short", one, t -> t.put("layers", layers(rows(s, 20, 8, shortRow()))));
        expect(h, "layer 0: invalid material index at row 1", one, t -> t.put("layers", layers(rows(s, 20, 1, badRow()))));
        expect(h, "layers contain no filled cells", one, t -> t.put("layers", layers(single(new byte[20][40]).getList("materials", 10))));
    }

    @Test
    void gripSizeAndShapeRejections() throws Exception {
        Host h = new Host();
        CompoundTag ok = layered(bar(2, 9), 5, 11);
        expect(h, "grip not set (middle-click to set grip on Middle layer)", layered(bar(2, 9), -1, -1), t -> { });
        expect(h, "grip not set (middle-click to set grip on Middle layer)", layered(bar(2, 9), 5, -1), t -> { });
        // 40 is one past the last fine column, 39.
        expect(h, "anchorX out of bounds", ok, t -> t.putInt("ax", 40));
        expect(h, "anchorX out of bounds", ok, t -> t.putInt("ax", -1));
        expect(h, "anchorY out of bounds", ok, t -> t.putInt("ay", 20));
        String fit = "grip box must fully fit on the grid";
        // The box fits only for ax 4..37 and ay 2..17; each pair of checks tests one step outside
        // and the last step inside.
        expect(h, fit, ok, t -> t.putInt("ax", 3));
        expect(h, fit, ok, t -> t.putInt("ax", 38));
        expect(h, fit, ok, t -> t.putInt("ay", 1));
        expect(h, fit, ok, t -> t.putInt("ay", 18));
        expect(h, ACCEPTED, ok, t -> { t.putInt("ax", 37); t.putInt("ay", 17); });
        expect(h, ACCEPTED, ok, t -> { t.putInt("ax", 4); t.putInt("ay", 2); });

        BalanceConfig bc = BalanceConfig.get();
        int min = bc.minCells, max = bc.maxCells;
        try {
            // Size is counted in coarse cells: bar(2, 4) is 3, bar(2, 5) is 4 and bar(2, 12) is
            // 11.
            bc.minCells = 4;
            bc.maxCells = 10;
            expect(h, "too small (model size 3 < 4)", layered(bar(2, 4), 5, 11), t -> { });
            expect(h, ACCEPTED, layered(bar(2, 5), 5, 11), t -> { });
            expect(h, ACCEPTED, layered(bar(2, 11), 5, 11), t -> { });
            expect(h, "too large (model size 11 > 10)", layered(bar(2, 12), 5, 11), t -> { });
        } finally {
            bc.minCells = min;
            bc.maxCells = max;
        }
        String apart = "blueprint must be one connected shape (no diagonal-only connections)";
        // Row 5 holds cells 2..5 and 10..14 with a gap between them.
        expect(h, apart, layered(bar(bar(2, 5), 10, 14, 5), 5, 11), t -> { });
        // Row 6 starts at cell 6, touching cell 5 of row 5 only at a corner.
        expect(h, apart, layered(bar(bar(2, 5), 6, 9, 6), 5, 11), t -> { });
        // Starting at cell 5 shares an edge with row 5, so the shape joins.
        expect(h, ACCEPTED, layered(bar(bar(2, 5), 5, 9, 6), 5, 11), t -> { });
        CompoundTag split = layered(bar(2, 5), 5, 11);
        // The R layer holds cells 7..9 on rows 4 and 5, which do not touch the middle bar 2..5, so
        // the shape splits across layers.
        split.put("materialsR", layered(bar(bar(new byte[20][40], 7, 9, 5), 7, 9, 4), 5, 11).getList("materialsM", 10));
        expect(h, apart, split, t -> { });
        // The forge request gives the same reason with a "Forge rejected: " prefix.
        assertEquals("Forge rejected: " + apart, mint(h, split, true));
    }

    @Test
    void balancePayloadKeepsWireOrder() {
        var p = new ServerBalanceConfigPayload(true, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f, 13f, 14f,
                15f, 16f, 17f, 18f, 19f, 20f, 21f, 22f, 23f, 24f, 25f, 26f, 27f, 28f, 29f);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        ServerBalanceConfigPayload.CODEC.encode(buf, p);
        // One byte for the boolean plus four for each of the 29 floats: 1 + 116 = 117.
        assertEquals(1 + 29 * 4, buf.readableBytes());
        // Decoding must give back an equal payload, so every float comes back in its original
        // place.
        assertEquals(p, ServerBalanceConfigPayload.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
