/*
 * Drives a keyframe player animation on each client player linked to an active style 6 visual
 * scene, and adds a pitch impulse to the local camera while that scene runs. At the end of each
 * client tick, playbacks are pruned first. A playback is dropped when its scene has left the
 * current level or is no longer active, and the player's animation layer is cleared only if it
 * still holds that playback. The tick then scans the level's entities and starts a Playback for
 * any matching scene not yet tracked. Playback samples the clip at the scene's own clip tick
 * rather than by elapsed ticks, and overrides the arm transforms using the shared orb math.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiPiercingOrbMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ModuleYujiPiercingAnimation {
	private static final ResourceLocation CLIP = new ResourceLocation("jujutsucraftaddon",
			"piercingblood_orb_clap");
	/**
	 * Weak keys let entries for players that are no longer referenced be collected. Each player
	 * holds at most one playback, and put replaces the older one when a new scene starts.
	 */
	private static final Map<AbstractClientPlayer, Playback> PLAYBACKS = new WeakHashMap<>();
	/**
	 * Set once the clip lookup fails, so the error is logged only on the first failure and not on
	 * every tick.
	 */
	private static boolean missingLogged;

	private ModuleYujiPiercingAnimation() {
	}

	/**
	 * Returns null unless the player has a tracked playback that is still active, so callers can
	 * treat null as no piercing view.
	 */
	public static ModuleYujiVisualEntity firstPersonScene(AbstractClientPlayer player) {
		Playback playback = PLAYBACKS.get(player);
		return playback != null && playback.isActive() ? playback.scene : null;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// Pruning runs before the scan, so a stale playback is gone before a new scene for the
		// same player is checked. When the level is null, every entry is removed.
		PLAYBACKS.entrySet().removeIf(entry -> {
			Playback playback = entry.getValue();
			if (level != null && playback.scene.m_9236_() == level && playback.isActive()) {
				return false;
			}
			ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(entry.getKey());
			// The layer is cleared only when it still holds this playback, so an animation set on
			// the same layer by other code is left alone.
			if (layer != null && layer.getAnimation() == playback) {
				layer.setAnimation(null);
			}
			return true;
		});
		if (level == null) {
			return;
		}
		// Only style 6 scenes that are not removed and are still younger than their lifetime can
		// start a playback. The owning player is resolved from the scene's getArcCount value.
		for (Entity candidate : level.m_104735_()) {
			if (!(candidate instanceof ModuleYujiVisualEntity scene) || scene.getStyle() != 6 || scene.m_213877_()
					|| scene.getVisualAge(0F) >= scene.getLifetime()) {
				continue;
			}
			if (!(level.m_6815_(scene.getArcCount()) instanceof AbstractClientPlayer player)) {
				continue;
			}
			Playback previous = PLAYBACKS.get(player);
			// The same scene already playing is skipped so the clip is not restarted every tick; a
			// different scene replaces the old playback.
			if (previous != null && previous.scene == scene) {
				continue;
			}
			ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
			if (layer == null) {
				continue;
			}
			KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(CLIP);
			if (data == null) {
				if (!missingLogged) {
					JujutsucraftaddonMod.LOGGER.error("Missing player animation: {}", CLIP);
				}
				missingLogged = true;
				continue;
			}
			Playback playback = new Playback(scene, player, data);
			layer.setAnimation(playback);
			PLAYBACKS.put(player, playback);
		}
	}

	@SubscribeEvent
	public static void cameraImpulse(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Applies only when the camera follows the local player and the game-change setting is at
		// least 0.5; its default of 1.0 leaves it on.
		if (minecraft.f_91074_ == null || event.getCamera().m_90592_() != minecraft.f_91074_
				|| GameChangeManager.getValue("module_yuji.multi_piercing_blood.camera_impulse_enabled", 1.0) < 0.5D) {
			return;
		}
		Playback playback = PLAYBACKS.get(minecraft.f_91074_);
		if (playback == null || !playback.isActive() || playback.scene.m_9236_() != minecraft.f_91073_
				|| playback.scene.isPiercingHeld()) {
			return;
		}
		// Shot age is measured from getGridLines. For example, a visual age of 12.5 with 10 grid
		// lines passes 2.5 to piercingCameraImpulse, and the result is added to the pitch. Nothing
		// is added while piercing is held.
		double shotAge = playback.scene.getVisualAge((float) event.getPartialTick())
				- playback.scene.getGridLines();
		event.setPitch(event.getPitch()
				+ (float) ModuleYujiVisualMath.piercingCameraImpulse(shotAge));
	}

	private static final class Playback implements IAnimation {
		private final ModuleYujiVisualEntity scene;
		private final AbstractClientPlayer player;
		private final KeyframeAnimation data;
		/**
		 * Rebuilt when the clip tick moves backwards, because a keyframe player only steps
		 * forward.
		 */
		private KeyframeAnimationPlayer sample;
		private float fraction;
		private double clipTick;
		private final double[] rotation = new double[3];

		private Playback(ModuleYujiVisualEntity scene, AbstractClientPlayer player, KeyframeAnimation data) {
			this.scene = scene;
			this.player = player;
			this.data = data;
			this.sample = new KeyframeAnimationPlayer(data);
		}

		@Override
		public boolean isActive() {
			return !scene.m_213877_() && player.m_6084_() && scene.getVisualAge(0F) < scene.getLifetime();
		}

		@Override
		public void setupAnim(float partialTick) {
			// The integer part of the scene's clip tick picks the sampled tick and the remainder
			// becomes the fraction. For example, at 7.4 a sample at tick 9 is rebuilt at 7, a
			// sample at 5 steps twice to 7, and the fraction is 0.4.
			clipTick = scene.getPiercingClipTick(partialTick);
			int tick = (int) clipTick;
			if (sample.getTick() > tick) {
				sample = new KeyframeAnimationPlayer(data, tick);
			}
			while (sample.getTick() < tick) {
				sample.tick();
			}
			fraction = (float) (clipTick - tick);
			sample.setupAnim(fraction);
		}

		@Override
		public Vec3f get3DTransform(String bone, TransformType type, float partialTick, Vec3f original) {
			// Bones other than the arms use the clip unchanged, sampled with the fraction from
			// setupAnim rather than the partialTick argument.
			Vec3f value = sample.get3DTransform(bone, type, fraction, original);
			if (!bone.equals("rightArm") && !bone.equals("leftArm")) {
				return value;
			}
			// The player's pitch is interpolated across the partial tick and feeds both the
			// rotation and the aim of the arms.
			float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
			if (type == TransformType.ROTATION) {
				// The flag is true for the arm on the main-hand side. For left-handed players the
				// Y and Z angles are negated to mirror the pose.
				ModuleYujiPiercingOrbMath.fillRotation(clipTick, bone.equals("rightArm") == (player.m_5737_() == HumanoidArm.RIGHT),
						pitch, rotation);
				float side = player.m_5737_() == HumanoidArm.RIGHT ? 1F : -1F;
				return new Vec3f((float) rotation[0], side * (float) rotation[1], side * (float) rotation[2]);
			}
			if (type == TransformType.POSITION) {
				// The clip's Z is replaced: orb-math component 3 is the reach, tilted by pitch
				// times aimWeight. At an aim of 0, Y is unchanged and Z equals the reach; at 90
				// degrees the whole reach lowers Y and Z becomes 0.
				double aim = Math.toRadians(pitch * ModuleYujiPiercingOrbMath.aimWeight(clipTick));
				double z = ModuleYujiPiercingOrbMath.value(clipTick, 3);
				return new Vec3f(value.getX(), value.getY() - (float) (z * Math.sin(aim)),
						(float) (z * Math.cos(aim)));
			}
			return value;
		}
	}
}
