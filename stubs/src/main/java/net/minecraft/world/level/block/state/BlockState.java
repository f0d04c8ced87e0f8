// Stand-in for Minecraft's BlockState: a marker type for model quad queries.
package net.minecraft.world.level.block.state;

public final class BlockState {
    private BlockState() {}
}
