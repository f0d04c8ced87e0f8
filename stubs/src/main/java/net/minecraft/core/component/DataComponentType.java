// Stand-in for Minecraft's DataComponentType: a typed key for item stack data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
