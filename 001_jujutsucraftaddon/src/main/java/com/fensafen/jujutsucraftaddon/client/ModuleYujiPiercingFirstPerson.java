/*
 * Replaces first-person hand rendering with the piercing scene while the local player is in
 * first-person view and has an active playback. The event is canceled for both hands. Only on the
 * main-hand pass are both player-model arms and sleeves drawn, posed with the same orb math as the
 * third-person animation, followed by the scene from its visual renderer. Arm models are built
 * lazily per skin type and cached until the entity model set is replaced.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiRenderBudget;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiVisualRenderer;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiPiercingOrbMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ModuleYujiPiercingFirstPerson {
	private static PlayerModel<AbstractClientPlayer> normalModel;
	private static PlayerModel<AbstractClientPlayer> slimModel;
	/**
	 * Compared by reference to detect when the cached arm models were built from an outdated model
	 * set.
	 */
	private static Object modelSet;
	/**
	 * Scratch array reused for every arm; fillRotation overwrites it before each read.
	 */
	private static final double[] rotation = new double[3];
	private static final ModuleYujiRenderBudget ARM_BUDGET = new ModuleYujiRenderBudget();

	private ModuleYujiPiercingFirstPerson() {
	}

	@SubscribeEvent
	public static void renderHands(RenderHandEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		// Runs only while the camera is in first-person view.
		if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) {
			return;
		}
		ModuleYujiVisualEntity scene = ModuleYujiPiercingAnimation.firstPersonScene(mc.f_91074_);
		if (scene == null) {
			return;
		}
		Object rendered = mc.m_91290_().m_114382_(scene);
		if (!(rendered instanceof ModuleYujiVisualRenderer renderer)) {
			return;
		}
		// Canceled for both hands so no vanilla hand draws over the scene, but only the main-hand
		// pass renders, so the scene is drawn once per frame.
		event.setCanceled(true);
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}

		// Rebuild the cached arm models whenever the entity model set is replaced.
		if (modelSet != mc.m_167973_()) {
			modelSet = mc.m_167973_();
			normalModel = null;
			slimModel = null;
		}
		// The skin's model name picks the slim or normal arm layer, and each model is built only
		// on first use.
		boolean slim = "slim".equals(mc.f_91074_.m_108564_());
		if (slim && slimModel == null) {
			slimModel = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171166_), true);
		}
		if (!slim && normalModel == null) {
			normalModel = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171162_), false);
		}
		PlayerModel<AbstractClientPlayer> model = slim ? slimModel : normalModel;

		float partial = event.getPartialTick();
		double tick = scene.getPiercingClipTick(partial);
		PoseStack poses = event.getPoseStack();
		poses.m_85836_();
		try {
			// Moves down by the eye offset and along Z by the forward offset for this clip tick,
			// then flips Z; both the arms and the scene use this frame.
			poses.m_85837_(0.0, -ModuleYujiPiercingOrbMath.firstPersonEye(tick),
					-ModuleYujiPiercingOrbMath.firstPersonForward(tick));
			poses.m_85841_(1.0F, 1.0F, -1.0F);
			VertexConsumer buffer = ARM_BUDGET.begin(event.getMultiBufferSource(), 0.0D, 24, 24, 24)
					.m_6299_(RenderType.m_110473_(mc.f_91074_.m_108560_()));

			poses.m_85836_();
			// Arm frame: raised 1.5 and shifted by orb-math component 4, then all three axes are
			// negated before the model parts are drawn.
			poses.m_85837_(0.0, 1.5, -ModuleYujiPiercingOrbMath.value(tick, 4));
			poses.m_85841_(-1.0F, -1.0F, -1.0F);
			for (int index = 0; index < 2; index++) {
				boolean right = index == 0;
				// Index 0 is the right arm. For a left-handed player the right arm is the off
				// hand, so it is skipped until the tick passes 10.
				boolean mainRight = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT;
				// The off hand only appears after tick 10.
				if (right != mainRight && tick <= 10.0) {
					continue;
				}
				ModelPart arm = right ? model.f_102811_ : model.f_102812_;
				ModelPart sleeve = right ? model.f_103375_ : model.f_103374_;
				// Pitch is passed as 0 here, unlike the third-person playback, but the Y and Z
				// angles are mirrored in the same way for left-handed players.
				ModuleYujiPiercingOrbMath.fillRotation(tick, right == mainRight, 0.0D, rotation);
				// The pivot sits at x of minus or plus 5 and y 2, with z from component 3, the
				// same reach the third-person position uses.
				arm.m_104227_(right ? -5F : 5F, 2F, (float) ModuleYujiPiercingOrbMath.value(tick, 3));
				arm.f_104203_ = (float) rotation[0];
				arm.f_104204_ = (mainRight ? 1F : -1F) * (float) rotation[1];
				arm.f_104205_ = (mainRight ? 1F : -1F) * (float) rotation[2];
				// The sleeve copies the arm pose so the overlay layer follows it.
				sleeve.m_104315_(arm);
				arm.m_104301_(poses, buffer, event.getPackedLight(),
						OverlayTexture.f_118083_);
				sleeve.m_104301_(poses, buffer, event.getPackedLight(),
						OverlayTexture.f_118083_);
			}
			poses.m_85849_();

			// Mirror the scene for left-handed players.
			poses.m_85841_(mc.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1F : -1F, 1F, 1F);
			renderer.renderPiercingFirstPerson(scene, poses, event.getMultiBufferSource(), partial);
			ModuleYujiRenderBudget.flush();
		} finally {
			// Pops the outer push even when rendering throws.
			poses.m_85849_();
		}
	}
}
