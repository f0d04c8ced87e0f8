// Stand-in for NeoForge's EntityRenderersEvent: renderer events (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Posted once the renderers are built, so mods can change their layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, EntityRenderer<? extends AbstractClientPlayer>> skins;

        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends AbstractClientPlayer>> skins) { this.skins = skins; }

        public Set<PlayerSkin.Model> getSkins() { return skins.keySet(); }

        public EntityRenderer<? extends AbstractClientPlayer> getSkin(PlayerSkin.Model model) { return skins.get(model); }
    }
}
