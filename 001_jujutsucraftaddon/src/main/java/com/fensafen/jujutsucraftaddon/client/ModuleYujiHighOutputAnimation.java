/*
 * Plays keyframe poses on players linked to ModuleYujiVisualEntity scenes and hides their held
 * items during the dismantle pose. At the end of each client tick, tick drops playbacks whose
 * scene left the current level or stopped matching. It then scans entities, resolves each scene's
 * player from its arc count, and installs a Playback on that player's animation layer, recorded in
 * PLAYBACKS. Playback.setupAnim maps scene age to a clip tick, and get3DTransform serves the
 * sampled pose, blending the punch clip by punchPoseWeight.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ModuleYujiHighOutputAnimation {
	private static final ResourceLocation CLIP = new ResourceLocation("jujutsucraftaddon",
			"modulo_dismantle_sign");

	private static final ResourceLocation PUNCH_CLIP = new ResourceLocation("jujutsucraft",
			"punch_right");

	/**
	 * Weak keys let a discarded player object lose its entry without explicit removal; each player
	 * has at most one playback, read by the render hooks and written by tick.
	 */
	private static final Map<AbstractClientPlayer, Playback> PLAYBACKS = new WeakHashMap<>();

	/**
	 * Set after the first missing clip, so later misses are not logged, even for a different clip
	 * id.
	 */
	private static boolean missingLogged;

	private ModuleYujiHighOutputAnimation() {
	}

	/**
	 * The tick runs in three phases. Up to preparation it rises to 12 over the first 16 age units
	 * and then holds, the next 10 units rise to 20, and the rest creeps toward 22 over recovery.
	 * For preparation 20 and lifetime 50, recovery is 20: age 8 gives 6, age 25 gives 16 and age
	 * 40 gives 21. Negative age counts as 0.
	 */
	public static double clipTick(double age, int preparation, int lifetime) {
		int prepare = Math.max(0, preparation);
		int recovery = Math.max(1, lifetime - prepare - 10);
		double time = Math.max(0.0D, age);
		if (time <= prepare) {
			return 12.0D * Math.min(time, 16.0D) / 16.0D;
		}
		if (time <= prepare + 10) {
			return 12.0D + 8.0D * (time - prepare) / 10.0D;
		}
		return Math.min(22.0D, 20.0D + 2.0D * (time - prepare - 10.0D) / recovery);
	}

	/**
	 * Multiplies a fade-in over the first age unit by a fade-out over the last quarter of
	 * lifetime, at least 2 units. For lifetime 20 the divisor is 5, so age 0.5 gives 0.5 and age
	 * 18 gives 0.4. Non-finite age or non-positive lifetime gives 0.
	 */
	public static float punchPoseWeight(double age, int lifetime) {
		if (!Double.isFinite(age) || lifetime <= 0) {
			return 0.0F;
		}
		double fadeIn = Math.min(1.0, Math.max(0.0, age));
		double fadeOut = Math.min(1.0, Math.max(0.0, lifetime - age) / Math.max(2.0, lifetime * 0.25));
		return (float) (fadeIn * fadeOut);
	}

	/**
	 * Only the four hand contexts hide, and only for a player whose recorded playback is a
	 * dismantle scene; a player with no playback keeps the item visible.
	 */
	public static boolean shouldHideHeldItem(LivingEntity entity, ItemDisplayContext context) {
		if (!(entity instanceof AbstractClientPlayer player)) {
			return false;
		}
		boolean hand = switch (context) {
			case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND,
					THIRD_PERSON_LEFT_HAND -> true;
			default -> false;
		};
		if (!hand) {
			return false;
		}
		Playback playback = PLAYBACKS.get(player);
		return playback != null && isDismantleScene(playback.scene, player);
	}

	/**
	 * Roll 33 marks the dismantle variant; it matches only once visual age has passed the visual
	 * length and is still below lifetime, with scene and player in one level and neither removed.
	 */
	private static boolean isDismantleScene(ModuleYujiVisualEntity scene, AbstractClientPlayer player) {
		return scene.getStyle() == 10 && scene.getVisualRoll() == 33.0F && scene.getArcCount() == player.m_19879_()
				&& scene.getLifetime() > scene.getVisualLength()
				&& scene.getVisualAge(0.0F) >= scene.getVisualLength()
				&& !scene.m_213877_() && !player.m_213877_() && player.m_6084_()
				&& player.m_9236_() == scene.m_9236_()
				&& scene.getVisualAge(0.0F) >= 0.0F
				&& scene.getVisualAge(0.0F) < scene.getLifetime();
	}

	private static boolean isAbilityScene(ModuleYujiVisualEntity scene, AbstractClientPlayer player) {
		// Because && binds tighter than ||, the roll-35 alternative is one full conjunction: the
		// same checks without the visual-length window.
		return isDismantleScene(scene, player)
				|| scene.getStyle() == 10 && scene.getVisualRoll() == 35.0F
				&& scene.getArcCount() == player.m_19879_() && !scene.m_213877_() && !player.m_213877_() && player.m_6084_()
				&& player.m_9236_() == scene.m_9236_() && scene.getVisualAge(0.0F) >= 0.0F
				&& scene.getVisualAge(0.0F) < scene.getLifetime();
	}

	@SubscribeEvent
	public static void hideFirstPersonMap(RenderHandEvent event) {
		// Always asks with FIRST_PERSON_RIGHT_HAND, whichever hand is being rendered.
		if (event.getItemStack().m_150930_(Items.f_42573_)
				&& shouldHideHeldItem(Minecraft.m_91087_().f_91074_, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		PLAYBACKS.entrySet().removeIf(entry -> {
			Playback entryPlayback = entry.getValue();
			if (level == null || entryPlayback.scene.m_9236_() != level || !entryPlayback.isActive()) {
				ModifierLayer<IAnimation> existingLayer = SafeGameAccess.getPlayerAnimationLayer(entry.getKey());
				// The layer is cleared only while it still holds this playback, so an animation
				// installed since then by other code is kept.
				if (existingLayer != null && existingLayer.getAnimation() == entryPlayback) {
					existingLayer.setAnimation(null);
				}
				return true;
			}
			return false;
		});
		if (level == null) {
			return;
		}
		for (Entity entity : level.m_104735_()) {
			if (!(entity instanceof ModuleYujiVisualEntity scene)
					|| !(level.m_6815_(scene.getArcCount()) instanceof AbstractClientPlayer player)
					|| !isAbilityScene(scene, player)) {
				continue;
			}
			Playback previous = PLAYBACKS.get(player);
			// A scene that started later replaces the current playback, while the same scene or an
			// older one leaves it; equal start times with a different scene also replace it.
			if (previous != null
					&& (previous.scene == scene || previous.scene.getStartedAt() > scene.getStartedAt())) {
				continue;
			}
			ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
			if (layer == null) {
				continue;
			}
			ResourceLocation clipId = scene.getVisualRoll() == 35.0F ? PUNCH_CLIP : CLIP;
			KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(clipId);
			if (data == null) {
				if (!missingLogged) {
					JujutsucraftaddonMod.LOGGER.error("Missing player animation: {}", clipId);
				}
				missingLogged = true;
				continue;
			}
			Playback playback = new Playback(scene, player, data);
			layer.setAnimation(playback);
			PLAYBACKS.put(player, playback);
		}
	}

	private static final class Playback implements IAnimation {
		private final ModuleYujiVisualEntity scene;
		private final AbstractClientPlayer player;
		private final KeyframeAnimation data;
		private KeyframeAnimationPlayer sample;
		/**
		 * fraction and punchWeight are written by setupAnim and read by get3DTransform, so each
		 * transform uses the values from the latest setupAnim.
		 */
		private float fraction;
		private float punchWeight;

		private Playback(ModuleYujiVisualEntity scene, AbstractClientPlayer player, KeyframeAnimation data) {
			this.scene = scene;
			this.player = player;
			this.data = data;
			this.sample = new KeyframeAnimationPlayer(data);
		}

		@Override
		public boolean isActive() {
			return isAbilityScene(scene, player);
		}

		@Override
		public void setupAnim(float partialTick) {
			punchWeight = punchPoseWeight(scene.getVisualAge(partialTick), scene.getLifetime());
			// The punch clip runs linearly across lifetime, capped at endTick: endTick 20, age 5
			// and lifetime 10 give tick 10.
			double clip = scene.getVisualRoll() == 35.0F
					? Math.min(data.endTick,
					data.endTick * scene.getVisualAge(partialTick) / scene.getLifetime())
					: clipTick(scene.getVisualAge(partialTick), (int) scene.getVisualLength(), scene.getLifetime());
			int tick = (int) clip;
			// If age moved backwards, the sample is rebuilt at the target tick; otherwise it steps
			// forward one tick at a time, so clip 16.4 ends at tick 16 with fraction 0.4.
			if (sample.getTick() > tick) {
				sample = new KeyframeAnimationPlayer(data, tick);
			}
			while (sample.getTick() < tick) {
				sample.tick();
			}
			fraction = (float) (clip - tick);
			sample.setupAnim(fraction);
		}

		@Override
		public Vec3f get3DTransform(String bone, TransformType type, float tick, Vec3f original) {
			// Clips other than the punch leave the head bone at its original transform.
			if (bone.equals("head") && scene.getVisualRoll() != 35.0F) {
				return original;
			}
			if (scene.getVisualRoll() == 35.0F) {
				Vec3f pose = sample.get3DTransform(bone, type, fraction, original);
				// Blends linearly from the original toward the pose: weight 0.4, original x 0 and
				// pose x 10 give 4.
				return new Vec3f(
						original.getX() + (pose.getX() - original.getX()) * punchWeight,
						original.getY() + (pose.getY() - original.getY()) * punchWeight,
						original.getZ() + (pose.getZ() - original.getZ()) * punchWeight);
			}
			return sample.get3DTransform(bone, type, fraction, original);
		}
	}
}
