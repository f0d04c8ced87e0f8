// Stand-in for Minecraft's Item: only what weaponcraft calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    /**
     * Ignores the properties, which Minecraft stores, for example the maximum stack size.
     */
    public Item(Properties properties) {}

    @Override public Item asItem() { return this; }

    /** item.<namespace>.<path> of the registered id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null) throw new IllegalStateException("Item is not registered: " + getClass().getName());
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    /**
     * Always false here; Minecraft's default is true for an enchanted stack.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    public static class Properties {
        public Properties stacksTo(int max) {
            if (max < 1 || max > 99) throw new IllegalArgumentException("Bad max stack size " + max);
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
