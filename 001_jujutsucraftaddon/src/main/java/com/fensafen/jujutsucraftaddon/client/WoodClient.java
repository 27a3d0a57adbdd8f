/*
 * Client-only setup for the wood technique. On the mod event bus it binds renderers to five wood
 * entity types, with shooting and barrage sharing one block renderer. It also offers a helper that
 * paints the technique's GUI icon.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.renderer.WoodBlockRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodFollowRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodSlamFragmentRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodSlamRenderer;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WoodClient {
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private WoodClient() {
	}

	/**
	 * Forge calls this when entity renderers are registered; the subscriber is limited to the
	 * client dist.
	 */
	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_SHOOTING.get(), WoodBlockRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_BARRAGE.get(), WoodBlockRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_SLAM.get(), WoodSlamRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_FOLLOW.get(), WoodFollowRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_FRAGMENT.get(), WoodSlamFragmentRenderer::new);
	}

	// Draws a block item as the icon for technique 948; returns false for any other technique
	public static boolean icon(GuiGraphics graphics, int id, int x, int y, int scale) {
		if (id != 948) {
			return false;
		}
		PoseStack poseStack = graphics.m_280168_();
		poseStack.m_85836_();
		poseStack.m_252880_(x, y, 0.0f);
		// Dividing by 16.0f keeps the factor fractional: scale 32 gives 2.0 and scale 8 gives 0.5.
		// Depth stays at 1.0.
		poseStack.m_85841_(scale / 16.0f, scale / 16.0f, 1.0f);
		graphics.m_280480_(new ItemStack(Blocks.f_50705_), 0, 0);
		// This is paired with the call before the translate. Keep the two balanced so the offset
		// and scale apply only to this item.
		poseStack.m_85849_();
		return true;
	}
}
