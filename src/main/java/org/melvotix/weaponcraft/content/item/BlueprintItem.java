/*
 * Defines the blueprint item, whose data lives in the stack's custom data component under a single
 * root key and is encoded by BitmapPayload. writePayload stores a payload, and the hover text
 * reads it back to show the grid size, the detail scale and a per-material count of fine cells.
 */
package org.melvotix.weaponcraft.content.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

import org.melvotix.weaponcraft.features.rendering.util.BitmapPayload;

public class BlueprintItem extends Item {

    /** CustomData root key that stores the Blueprint payload. */
    public static final String TAG_ROOT = "Blueprint";

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // A stack without custom data, or without the root key, is shown as an empty blueprint.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd != null && cd.contains(TAG_ROOT)) {
            // copyTag returns a copy, so reading the payload for the tooltip does not change the
            // stack.
            var root = cd.copyTag();
            var bp = root.getCompound(TAG_ROOT);
            var payload = BitmapPayload.fromNBT(bp);

            tooltip.add(Component.literal("Grid: " + payload.width + "×" + payload.height + "  |  detail: " + payload.detailScale));

            // Slots 0 to 4 are material ids; slot 0 is counted but left out of the pixel total
            // below.
            int[] counts = new int[5];
            for (int y = 0; y < payload.fineMaterials.length; y++) {
                byte[] row = payload.fineMaterials[y];
                for (int x = 0; x < row.length; x++) {
                    // Masking reads the byte as unsigned 0 to 255, so the lower-bound check always
                    // passes and ids of 5 or more are skipped; for example, byte -1 becomes 255
                    // and is ignored.
                    int id = row[x] & 0xFF;
                    if (id >= 0 && id < counts.length) counts[id]++;
                }
            }
            int total = 0;
            // Sums ids 1 to 4 only; for example, counts {10,3,2,0,1} give a total of 6.
            for (int i = 1; i <= 4; i++) total += counts[i];

            tooltip.add(Component.literal("Pixels: " + total + "  (I:" + counts[1] + " G:" + counts[2] + " D:" + counts[3] + " N:" + counts[4] + ")"));
        } else {
            tooltip.add(Component.literal("Empty blueprint"));
        }
    }

    /** Persist payload into the stack's CustomData under TAG_ROOT. */
    public static void writePayload(ItemStack stack, BitmapPayload payload) {
        // Building a fresh root means any other custom data already on the stack is dropped when
        // the payload is written.
        CompoundTag root = new CompoundTag();
        root.put(TAG_ROOT, payload.toNBT());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }
}
