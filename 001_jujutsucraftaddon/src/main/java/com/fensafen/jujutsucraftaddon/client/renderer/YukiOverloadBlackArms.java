/*
 * Draws a player's arms and sleeves with a fixed texture while that player's capability holds an
 * overload end time later than the current game time. ArmLayer is added to each player skin
 * renderer when layers are registered and draws over the third-person model. FirstPersonArm
 * intercepts the first-person arm render, draws the arm from its own model with the same texture,
 * and cancels the normal arm. Both paths share the isOverloadActive check.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class YukiOverloadBlackArms {
	private static final ResourceLocation VOID_TEX = new ResourceLocation("jujutsucraftaddon", "textures/entities/yuki_overload_skin.png");

	private YukiOverloadBlackArms() {
	}

	/**
	 * True only when the capability is present, awakening is non-null and yukiOverloadUntil is
	 * strictly greater than game time: with an end time of 1200, tick 1199 is active and tick 1200
	 * is not.
	 */
	static boolean isOverloadActive(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> vars.awakening != null && vars.awakening.yukiOverloadUntil > player.m_9236_().m_46467_())
				.orElse(false);
	}

	public static class ArmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		public ArmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
			// Returns before requesting a buffer, so players it skips add nothing to the frame.
			if (player.m_20145_() || !isOverloadActive(player)) return;
			PlayerModel<AbstractClientPlayer> model = m_117386_();
			VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(VOID_TEX));
			// The arms and sleeves reuse the parent model's current pose, so they follow the
			// animation already set up for this frame.
			model.f_102811_.m_104301_(poseStack, vc, packedLight, OverlayTexture.f_118083_);
			model.f_102812_.m_104301_(poseStack, vc, packedLight, OverlayTexture.f_118083_);
			model.f_103375_.m_104301_(poseStack, vc, packedLight, OverlayTexture.f_118083_);
			model.f_103374_.m_104301_(poseStack, vc, packedLight, OverlayTexture.f_118083_);
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static class LayerRegistration {
		@SubscribeEvent
		public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
			// Every skin is visited so both the normal and slim player renderers get the layer.
			for (String skinName : event.getSkins()) {
				LivingEntityRenderer<?, ?> skinRenderer = event.getSkin(skinName);
				if (skinRenderer instanceof PlayerRenderer playerRenderer) {
					playerRenderer.m_115326_(new ArmLayer(playerRenderer));
				}
			}
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
	public static class FirstPersonArm {
		/**
		 * Each model is built once per arm width on first use and shared by all players, which is
		 * why its pose fields are reset on every call.
		 */
		private static PlayerModel<AbstractClientPlayer> normalModel;
		private static PlayerModel<AbstractClientPlayer> slimModel;

		@SubscribeEvent
		public static void onRenderArm(RenderArmEvent event) {
			AbstractClientPlayer player = (AbstractClientPlayer) event.getPlayer();
			if (!isOverloadActive(player)) return;

			// Reset the pose so the arm is drawn in its neutral first-person position.
			PlayerModel<AbstractClientPlayer> model = modelFor(player);
			// The pose fields are zeroed and the model is set up with all-zero inputs before
			// drawing.
			model.f_102608_ = 0;
			model.f_102817_ = false;
			model.f_102818_ = 0;
			model.m_6973_(player, 0, 0, 0, 0, 0);

			// The arm and its sleeve are picked from the hand the event is drawing.
			ModelPart arm = event.getArm() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
			ModelPart sleeve = event.getArm() == HumanoidArm.LEFT ? model.f_103374_ : model.f_103375_;
			// Both parts get the same zero in this field so the sleeve stays aligned over the arm.
			arm.f_104203_ = 0;
			sleeve.f_104203_ = 0;

			VertexConsumer vc = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(VOID_TEX));
			arm.m_104301_(event.getPoseStack(), vc, event.getPackedLight(), OverlayTexture.f_118083_);
			sleeve.m_104301_(event.getPoseStack(), vc, event.getPackedLight(), OverlayTexture.f_118083_);
			// Cancelling stops the normal first-person arm from also being drawn.
			event.setCanceled(true);
		}

		private static PlayerModel<AbstractClientPlayer> modelFor(AbstractClientPlayer player) {
			// The model name "slim" selects the slim-armed model; any other value uses the normal
			// one.
			boolean slim = "slim".equals(player.m_108564_());
			if (slim) {
				if (slimModel == null) {
					slimModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171166_), true);
				}
				return slimModel;
			}
			if (normalModel == null) {
				normalModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171162_), false);
			}
			return normalModel;
		}
	}
}
