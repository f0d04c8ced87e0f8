// Stand-in for Minecraft's PlayerRenderer: a PlayerModel with an ItemInHandLayer.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;

/**
 * Adds only the held-item layer, where Minecraft's player renderer adds armour, cape and more.
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(ItemRenderer itemRenderer, boolean slim) {
        super(new PlayerModel<>(slim));
        addLayer(new ItemInHandLayer<>(this, itemRenderer));
    }
}
