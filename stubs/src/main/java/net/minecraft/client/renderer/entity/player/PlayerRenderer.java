// Stand-in for Minecraft: PlayerRenderer, with only what the mod calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>> {
	public PlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) {
		// Adds none of Minecraft's player layers, such as armour and held items.
		super(context, new net.minecraft.client.model.PlayerModel<>(context.m_174023_(slim ? net.minecraft.client.model.geom.ModelLayers.f_171166_ : net.minecraft.client.model.geom.ModelLayers.f_171162_), slim), 0.5F);
	}

	public net.minecraft.resources.ResourceLocation m_5478_(net.minecraft.client.player.AbstractClientPlayer entity) {
		return entity.m_108560_();
	}

}
