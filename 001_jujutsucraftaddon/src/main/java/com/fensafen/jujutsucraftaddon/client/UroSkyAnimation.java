/*
 * Client-side driver that puts a custom pose on players who own an UroSkySurfaceEntity, using the
 * player animation library. At the end of each client tick it prunes stale playbacks and records
 * which side the native punch came from. It then picks a clip for each eligible sheet by style and
 * phase, and installs a Playback on the owner's animation layer. Playback samples that clip at a
 * time computed by clipTick from the sheet's timestamps. It then adds per-bone offsets for fold
 * aiming, mantle flight lean and punch push. PLAYBACKS and TIB_SIDES are weak-keyed maps shared by
 * the tick handler and the Playback instances.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseMotion;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseTimeline;
import com.fensafen.jujutsucraftaddon.util.UroMantlePoseMotion;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroSkyAnimation {
	/**
	 * Clip ids in this mod's namespace, each looked up in PlayerAnimationRegistry only when a new
	 * Playback is built. CLIP serves phase 2 of styles not handled earlier and any style outside 0
	 * to 4.
	 */
	private static final ResourceLocation CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_fold_break");
	private static final ResourceLocation MANTLE_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_mantle_flight");
	private static final ResourceLocation SHATTER_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_shatter_anime");
	private static final ResourceLocation PULL_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_pull_anime");
	private static final ResourceLocation FOLD_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_fold_redirect");
	private static final ResourceLocation FOLD_SWING_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_fold_swing_right");
	private static final ResourceLocation FOLD_TURN_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_fold_turn_right");
	private static final ResourceLocation RIGHT_GRIP_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_grip_right");
	private static final ResourceLocation LEFT_GRIP_CLIP = new ResourceLocation("jujutsucraftaddon",
			"uro_sky_grip_left");
	/**
	 * Key under which the player's associated animation data holds the native layer; it is read to
	 * detect native punch and flight poses.
	 */
	private static final ResourceLocation JJC_LAYER = new ResourceLocation("jujutsucraft", "player_animation");
	private static final ResourceLocation JJC_PUNCH_LEFT = new ResourceLocation("jujutsucraft", "punch_left");
	private static final ResourceLocation JJC_PUNCH_RIGHT = new ResourceLocation("jujutsucraft", "punch_right");
	private static final ResourceLocation JJC_FLY = new ResourceLocation("jujutsucraft", "fly");
	/**
	 * At most one Playback per player. Weak keys let a player object that is no longer referenced
	 * elsewhere drop out without explicit removal.
	 */
	private static final Map<AbstractClientPlayer, Playback> PLAYBACKS = new WeakHashMap<>();
	/**
	 * Last native punch side seen per player, keyed to the strike tick it was read for.
	 */
	private static final Map<AbstractClientPlayer, StrikeSide> TIB_SIDES = new WeakHashMap<>();
	/**
	 * One flag for all clips: after the first missing clip is logged, no later missing clip is
	 * logged.
	 */
	private static boolean missingLogged;

	private UroSkyAnimation() {
	}

	/**
	 * Gives the sheet of the player's playback only while that playback is active, otherwise null.
	 */
	public static UroSkySurfaceEntity firstPersonScene(AbstractClientPlayer player) {
		Playback playback = PLAYBACKS.get(player);
		return playback != null && playback.isActive() ? playback.scene : null;
	}

	/**
	 * Maps a sheet to a fractional keyframe tick. Styles 4, 2 and 3 are tested before phase 2, so
	 * the phase 2 rule only reaches the other styles. Phase 2 example: 5 ticks after phaseStart
	 * with partialTick 0 gives 12 + 5 = 17, capped at 20 from 8 ticks on. Default example: charge
	 * 0.5 gives 2 + 4 = 6, and charge 1 or more gives 10.
	 */
	public static double clipTick(UroSkySurfaceEntity sheet, float partialTick) {
		if (sheet.style() == 4)
			return pullClipTick(sheet, partialTick);
		if (sheet.style() == 2) {
			return UroMantlePoseMotion.clipTick((double) (sheet.m_9236_().m_46467_() - sheet.castStart()) + partialTick,
					sheet.phase() == 3,
					(double) (sheet.m_9236_().m_46467_() - sheet.phaseStart()) + partialTick,
					sheet.mantleVisualValue("grip_ticks"),
					sheet.mantleVisualValue("form_ticks"));
		}
		if (sheet.style() == 3)
			return shatterClipTick(sheet, partialTick);
		if (sheet.phase() == 2) {
			return Math.min(20.0, 12.0 + sheet.m_9236_().m_46467_() + partialTick - sheet.phaseStart());
		}
		if (sheet.style() == 1)
			return UroFoldPoseTimeline.clipTick(
					(double) (sheet.m_9236_().m_46467_() - sheet.contactTick()) + partialTick,
					sheet.foldGripTicks(), sheet.foldSwingTicks(), sheet.foldHoldTicks(), sheet.foldReturnTicks());
		return Math.min(10.0, 2.0 + 8.0 * sheet.charge());
	}

	/**
	 * Piecewise linear map of age since castStart: grip spans clip ticks 0 to 4, pull 4 to 28,
	 * tail 28 to 34 and the end 34 to 42. tail is at least grip + pull and end at least tail, so
	 * segments stay ordered. A zero-length segment returns its end value. Example: grip 5, pull
	 * 10, age 10 gives 4 + 5 × 24 / 10 = 16.
	 */
	private static double pullClipTick(UroSkySurfaceEntity sheet, float partialTick) {
		double age = Math.max(0.0,
				(double) (sheet.m_9236_().m_46467_() - sheet.castStart()) + partialTick);
		double grip = sheet.pullVisualValue("grip_ticks");
		double pull = sheet.pullVisualValue("pull_ticks");
		double tail = Math.max(grip + pull, sheet.pullVisualValue("tail_start"));
		double end = Math.max(tail, sheet.pullVisualValue("visual_ticks"));
		if (age <= grip)
			return grip > 0.0 ? age * 4.0 / grip : 4.0;
		if (age <= grip + pull)
			return pull > 0.0 ? 4.0 + (age - grip) * 24.0 / pull : 28.0;
		if (age <= tail)
			return tail > grip + pull
					? 28.0 + (age - grip - pull) * 6.0 / (tail - grip - pull)
					: 34.0;
		// Past the end, or when end equals tail, the clip holds at 42.
		return end > tail ? Math.min(42.0, 34.0 + (age - tail) * 8.0 / (end - tail)) : 42.0;
	}

	/**
	 * Phase 2 runs clip ticks 24 to 36 over 12 ticks from phaseStart, and phase 3 holds 36. Before
	 * that, rise maps to 0 to 12 and windup to 12 to 24. Both durations are floored at 1 so the
	 * divisions never hit zero. Example: rise 6, age 3 gives 6.
	 */
	private static double shatterClipTick(UroSkySurfaceEntity sheet, float partialTick) {
		double now = (double) sheet.m_9236_().m_46467_() + partialTick;
		if (sheet.phase() == 2)
			return Math.min(36.0, 24.0 + Math.max(0.0, now - sheet.phaseStart()));
		if (sheet.phase() == 3)
			return 36.0;
		double age = Math.max(0.0, now - sheet.castStart());
		double rise = Math.max(1.0, sheet.shatterVisualValue("rise_ticks"));
		double windup = Math.max(1.0, sheet.shatterVisualValue("windup_ticks"));
		return age <= rise ? age * 12.0 / rise : Math.min(24.0, 12.0 + (age - rise) * 12.0 / windup);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Work is done once per client tick, on the END phase only.
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// Drops a playback when there is no level, or its sheet is in another level, or it is
		// inactive, or it is a style 0 sheet outside its hold window. The layer is cleared only if
		// it still holds this playback, so an animation placed there by something else is kept.
		PLAYBACKS.entrySet().removeIf(entry -> {
			Playback entryPlayback = entry.getValue();
			if (level == null || entryPlayback.scene.m_9236_() != level || !entryPlayback.isActive()
					|| entryPlayback.scene.style() == 0
							&& !tibPoseActive(entryPlayback.scene)) {
				ModifierLayer<IAnimation> entryLayer = SafeGameAccess
						.getPlayerAnimationLayer(entry.getKey());
				if (entryLayer != null && entryLayer.getAnimation() == entryPlayback)
					entryLayer.setAnimation(null);
				return true;
			}
			return false;
		});
		if (level == null)
			return;
		// First pass over style 0 sheets. It records native strike sides, and collects owners
		// whose style 0 sheet is outside the hold window so their native punch animation is left
		// showing.
		Set<Integer> nativeTibOwners = new HashSet<>();
		for (Entity entity : level.m_104735_()) {
			if (entity instanceof UroSkySurfaceEntity sheet && !sheet.m_213877_()
					&& sheet.style() == 0) {
				long strike = sheet.tibStrikeTick();
				if (strike != Long.MIN_VALUE && sheet.tibTargetId() >= 0) {
					Entity owner = level.m_6815_(sheet.ownerId());
					if (owner instanceof AbstractClientPlayer player)
						rememberNativeStrike(player, sheet);
				}
				if (!tibPoseActive(sheet))
					nativeTibOwners.add(sheet.ownerId());
			}
		}
		// Second pass: every live sheet whose owner is a client player may start or refresh that
		// player's playback.
		for (Entity entity : level.m_104735_()) {
			if (!(entity instanceof UroSkySurfaceEntity sheet) || sheet.m_213877_())
				continue;
			Entity owner = level.m_6815_(sheet.ownerId());
			if (!(owner instanceof AbstractClientPlayer player))
				continue;
			// An owner in nativeTibOwners loses its playback for all of its sheets, whatever their
			// style.
			if (nativeTibOwners.contains(sheet.ownerId())) {
				Playback old = PLAYBACKS.remove(player);
				ModifierLayer<IAnimation> activeLayer = SafeGameAccess.getPlayerAnimationLayer(player);
				if (old != null && activeLayer != null && activeLayer.getAnimation() == old)
					activeLayer.setAnimation(null);
				continue;
			}
			if ((sheet.style() != 0 || tibPoseActive(sheet))
					&& foldPoseActive(sheet)) {
				// A mantle sheet yields when the same owner has any other live sheet of a
				// different style, when m_21324_(0) is above zero, or when the native layer plays
				// a non-fly clip.
				if (sheet.style() == 2) {
					boolean attacking = false;
					for (Entity other : level.m_104735_()) {
						if (other instanceof UroSkySurfaceEntity scene
								&& scene != sheet
								&& !scene.m_213877_()
								&& scene.ownerId() == sheet.ownerId()
								&& scene.style() != 2) {
							attacking = true;
							break;
						}
					}
					if (attacking || player.m_21324_(0.0F) > 0.0F
							|| nativePoseOwnsMantleArms(player)) {
						releaseMantlePlayback(player);
						continue;
					}
				}
				ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
				if (layer == null)
					continue;
				// The existing playback is reused only for the same sheet and the same breaking
				// state. Entering or leaving phase 2 rebuilds it with a new clip. The layer is set
				// again if something else replaced it.
				Playback current = PLAYBACKS.get(player);
				if (current != null && current.scene == sheet
						&& current.breaking == (sheet.phase() == 2)) {
					// Mantle motion advances once per client tick here, plus once when the
					// playback is built.
					if (sheet.style() == 2)
						current.tickMantleMotion();
					if (layer.getAnimation() != current)
						layer.setAnimation(current);
					continue;
				}
				// The left punch is used only when the remembered side belongs to this exact
				// strike tick and is not right; otherwise the right punch is used.
				StrikeSide side = TIB_SIDES.get(player);
				ResourceLocation clip = sheet.style() == 0
						? side != null && side.strike == sheet.tibStrikeTick() && !side.right ? JJC_PUNCH_LEFT
								: JJC_PUNCH_RIGHT
						: sheet.style() == 3 ? SHATTER_CLIP
							: sheet.style() == 4 ? PULL_CLIP
								: sheet.style() == 2 ? MANTLE_CLIP
										: sheet.phase() == 2 ? CLIP
												: sheet.style() == 1
														? FOLD_SWING_CLIP
														: CLIP;
				// Style 1 outside phase 2 always ends up on FOLD_TURN_CLIP, overriding the choice
				// above.
				if (sheet.style() == 1
						&& sheet.phase() != 2)
					clip = FOLD_TURN_CLIP;
				KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(clip);
				// A missing clip skips this sheet for now, so the lookup is retried on the next
				// tick.
				if (data == null) {
					if (!missingLogged)
						JujutsucraftaddonMod.LOGGER.error("Missing player animation: {}", clip);
					missingLogged = true;
					continue;
				}
				Playback playback = new Playback(sheet, player, data);
				layer.setAnimation(playback);
				PLAYBACKS.put(player, playback);
			}
		}
	}

	/**
	 * True when the native layer plays an active keyframe clip that is not the fly clip, matched
	 * both by identity and by its "name" extra data.
	 */
	private static boolean nativePoseOwnsMantleArms(AbstractClientPlayer player) {
		Object raw = PlayerAnimationAccess.getPlayerAssociatedData(player).get(JJC_LAYER);
		if (!(raw instanceof ModifierLayer<?> nativeLayer))
			return false;
		IAnimation animation = nativeLayer.getAnimation();
		return animation instanceof KeyframeAnimationPlayer keyed
				&& (keyed.isActive() && keyed.getData() != PlayerAnimationRegistry.getAnimation(JJC_FLY)
						&& !"fly".equals(keyed.getData().extraData.get("name")));
	}

	/**
	 * Only a mantle playback is released; playbacks of other styles are left in place.
	 */
	private static void releaseMantlePlayback(AbstractClientPlayer player) {
		Playback old = PLAYBACKS.get(player);
		if (old == null || old.scene.style() != 2)
			return;
		PLAYBACKS.remove(player);
		ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
		if (layer != null && layer.getAnimation() == old)
			layer.setAnimation(null);
	}

	/**
	 * IAnimation that wraps a KeyframeAnimationPlayer, so the clip time comes from the sheet
	 * rather than from the library's own ticking.
	 */
	private static final class Playback implements IAnimation {
		private final UroSkySurfaceEntity scene;
		private final AbstractClientPlayer player;
		private final KeyframeAnimation data;
		/**
		 * Fixed at creation as phase == 2; tick replaces the playback when this no longer matches
		 * the sheet.
		 */
		private final boolean breaking;
		private KeyframeAnimationPlayer sample;
		private float fraction;
		/**
		 * Start point for engagementWeight, which eases mantle offsets in from the moment this
		 * playback began.
		 */
		private final long mantlePlaybackStart;
		private final UroMantlePoseMotion.Motion mantleMotion = new UroMantlePoseMotion.Motion();
		private final UroFoldPoseMotion.Aim foldAim = new UroFoldPoseMotion.Aim();

		private Playback(UroSkySurfaceEntity scene, AbstractClientPlayer player, KeyframeAnimation data) {
			this.scene = scene;
			this.player = player;
			this.data = data;
			breaking = scene.phase() == 2;
			sample = new KeyframeAnimationPlayer(data);
			mantlePlaybackStart = scene.m_9236_().m_46467_();
			if (scene.style() == 2)
				tickMantleMotion();
			if (scene.style() == 1)
				foldAim.reset(foldAimYaw(scene, player, 0F));
			// Diagnostic log for the punch pose, written only when either capture system property
			// is true.
			if (scene.style() == 0
					&& (Boolean.getBoolean("jjkur.a139capture")
							|| Boolean.getBoolean("jjkur.a140capture")))
				JujutsucraftaddonMod.LOGGER.info(
						"A139 held JJC punch pose age={} target={} until={}",
						scene.m_9236_().m_46467_() - scene.tibStrikeTick(), scene.tibTargetId(),
						scene.tibHoldTicks());
		}

		@Override
		public boolean isActive() {
			// Turns false when the sheet's m_213877_ is true, the player's m_6084_ is false, the
			// two are in different levels, or the fold window has closed.
			return !scene.m_213877_() && player.m_6084_() && scene.m_9236_() == player.m_9236_()
					&& foldPoseActive(scene);
		}

		private void tickMantleMotion() {
			Vec3 velocity = player.m_20184_();
			mantleMotion.tick(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
		}

		@Override
		public void setupAnim(float partialTick) {
			// The punch style holds a fixed frame of the native punch clip.
			double time = scene.style() == 0
					? 4.166
					: clipTick(scene, partialTick);
			int tick = (int) time;
			// The sampler only steps forward, so a time earlier than its tick creates a new
			// sampler started at that tick. Example: time 17.4 gives tick 17 and fraction 0.4.
			if (sample.getTick() > tick)
				sample = new KeyframeAnimationPlayer(data, tick);
			while (sample.getTick() < tick)
				sample.tick();
			// fraction is kept for get3DTransform, which samples at the same sub-tick.
			fraction = (float) (time - tick);
			sample.setupAnim(fraction);
		}

		@Override
		public dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode getFirstPersonMode(float partialTick) {
			return dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.THIRD_PERSON_MODEL;
		}

		@Override
		public dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration getFirstPersonConfiguration(
				float partialTick) {
			return new dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration(true, true, false, false);
		}

		/**
		 * Starts from the sampled clip pose, then adds style-specific offsets. ego holds only
		 * during the first-person pass when the camera entity is this player and the
		 * m_92176_().m_90612_() option check passes.
		 */
		@Override
		public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String bone,
				TransformType type, float partialTick, dev.kosmx.playerAnim.core.util.Vec3f original) {
			Vec3f pose = sample.get3DTransform(bone, type, fraction, original);
			boolean ego = dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.isFirstPersonPass()
					&& Minecraft.m_91087_().m_91288_() == player
					&& Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
			if (scene.style() == 2)
				return mantleTransform(bone, type, partialTick, original, pose, ego);
			if (ego && scene.style() == 1 && !breaking
					&& type == TransformType.POSITION) {
				// Body position is scaled by egoRootWeight of the camera yaw, which damps root
				// motion in first person.
				if (bone.equals("body")) {
					float weight = (float) UroFoldPoseMotion
							.egoRootWeight(scene.foldCameraYawDegrees());
					return new Vec3f(pose.getX() * weight, pose.getY() * weight, pose.getZ() * weight);
				}
				// Arm positions move along negative Z by egoArmPixels over the grip, swing, hold
				// and return timeline.
				if (bone.equals("leftArm") || bone.equals("rightArm")) {
					double age = (double) (scene.m_9236_().m_46467_() - scene.contactTick()) + partialTick;
					float forward = (float) UroFoldPoseMotion.egoArmPixels(
							age, scene.foldGripTicks(), scene.foldSwingTicks(),
							scene.foldHoldTicks(), scene.foldReturnTicks(),
							scene.foldEgoArmForwardBlocks());
					return new Vec3f(pose.getX(), pose.getY(), pose.getZ() - forward);
				}
			}
			if (scene.style() == 1 && !breaking
					&& type == TransformType.ROTATION) {
				double age = (double) (scene.m_9236_().m_46467_() - scene.contactTick()) + partialTick;
				if (bone.equals("body")) {
					if (ego) {
						float weight = (float) UroFoldPoseMotion
								.egoRootWeight(scene.foldCameraYawDegrees());
						return new Vec3f(pose.getX() * weight, pose.getY() * weight,
								pose.getZ() * weight);
					}
					// The smoothed aim in degrees is turned into radians and subtracted from the
					// clip's body yaw, turning the body toward the contact point.
					double currentAim = foldAimYaw(scene, player, partialTick);
					double aim = foldAim.value(age, scene.foldGripTicks(),
							scene.foldSwingTicks(), scene.foldHoldTicks(),
							scene.foldReturnTicks(), currentAim);
					float yaw = pose.getY() - (float) Math.toRadians(aim);
					return new Vec3f(pose.getX(), yaw, pose.getZ());
				}
				if (bone.equals("leftArm")) {
					// Left arm pitch is atan2 of the target's vertical offset from chest height
					// (0.75 of m_20206_) against the root of m_165925_, scaled by armAimWeight.
					Vec3 target = scene.foldContactPoint().m_82546_(
							player.m_20318_(partialTick).m_82520_(0.0, player.m_20206_() * 0.75, 0.0));
					double pitch = Math.atan2(target.f_82480_,
							Math.sqrt(target.m_165925_()));
					double armWeight = UroFoldPoseMotion.armAimWeight(
							age, scene.foldGripTicks(), scene.foldSwingTicks());
					return new Vec3f(pose.getX() - (float) (pitch * armWeight),
							pose.getY(), pose.getZ());
				}
			}
			if (scene.style() == 0
					&& type == TransformType.POSITION) {
				double age = scene.m_9236_().m_46467_() + partialTick - scene.tibStrikeTick();
				// push ramps from 0 to 1 between tibShatterTick and tibHoldTicks after the strike;
				// the divisor is floored at 1. Example: shatter 2, hold 12, age 7 gives 0.5, so
				// the arms move 0.5 and the body 0.15.
				float push = (float) Math.max(0.0, Math.min(1.0, (age - scene.tibShatterTick())
						/ Math.max(1, scene.tibHoldTicks() - scene.tibShatterTick())));
				if (bone.equals("rightArm") || bone.equals("leftArm"))
					return new Vec3f(pose.getX(), pose.getY(), pose.getZ() - 1.0F * push);
				if (bone.equals("body") || bone.equals("torso"))
					return new Vec3f(pose.getX(), pose.getY(), pose.getZ() - 0.3F * push);
			}
			return pose;
		}

		/**
		 * Legs keep their original pose while m_20096_ is true, and so does the body in first
		 * person. Non-rotation transforms keep the clip pose.
		 */
		private Vec3f mantleTransform(String bone, TransformType type, float partialTick,
				Vec3f original, Vec3f pose, boolean ego) {
			if (player.m_20096_() && (bone.equals("leftLeg") || bone.equals("rightLeg"))) {
				return original;
			}
			if (ego && bone.equals("body"))
				return original;
			if (type != TransformType.ROTATION)
				return pose;
			double age = (double) (scene.m_9236_().m_46467_() - scene.castStart()) + partialTick;
			double closeAge = (double) (scene.m_9236_().m_46467_() - scene.phaseStart()) + partialTick;
			// Flight weight is 0 while m_20096_ is true, so only the clip pose remains, eased by
			// engagement.
			double weight = player.m_20096_() ? 0.0
					: UroMantlePoseMotion.flightWeight(age, scene.phase() == 3,
							closeAge, scene.mantleVisualValue("form_ticks"));
			// yaw blends f_20884_ and f_20883_ by partialTick before being fed to the motion
			// sample.
			double yaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
			UroMantlePoseMotion.Pose motion = mantleMotion.sample(partialTick, yaw,
					scene.mantleVisualValue("lean_degrees"),
					scene.mantleVisualValue("steer_degrees"));
			double x = pose.getX();
			double y = pose.getY();
			double z = pose.getZ();
			if (bone.equals("body")) {
				x += motion.pitch() * weight;
				z += motion.roll() * weight;
			} else if (bone.equals("head")) {
				// The head adds its original rotation and cancels the body's pitch and roll, so it
				// keeps its own orientation.
				x += original.getX() - motion.pitch() * weight;
				y += original.getY();
				z += original.getZ() - motion.roll() * weight;
			} else if (bone.equals("torso")) {
				x -= motion.pitch() * weight * 0.12;
			} else if (bone.equals("rightArm") || bone.equals("leftArm")) {
				boolean right = bone.equals("rightArm");
				// A positive handPull pulls the right arm and a negative one pulls the left. Each
				// arm pitches back by its pull plus 35% of verticalPull, and rolls outward by 35%
				// of the pull.
				double pull = Math.max(0.0, right ? motion.handPull() : -motion.handPull());
				x -= (pull + motion.verticalPull() * 0.35) * weight;
				y -= motion.handPull() * weight * 0.30;
				z += (right ? 1 : -1) * pull * weight * 0.35;
			}
			// Engagement 0 leaves the original rotation and 1 applies the full offset; values
			// between interpolate each axis.
			double engagement = UroMantlePoseMotion.engagementWeight(
					(double) (scene.m_9236_().m_46467_() - mantlePlaybackStart) + partialTick);
			return new Vec3f(
					(float) (original.getX() + (x - original.getX()) * engagement),
					(float) (original.getY() + (y - original.getY()) * engagement),
					(float) (original.getZ() + (z - original.getZ()) * engagement));
		}
	}

	/**
	 * Non-fold styles always pass. Fold needs contactTick to be set (not Long.MIN_VALUE) and an
	 * age in the half-open range [0, foldPoseTicks).
	 */
	private static boolean foldPoseActive(UroSkySurfaceEntity sheet) {
		if (sheet.style() != 1)
			return true;
		long age = sheet.m_9236_().m_46467_() - sheet.contactTick();
		return sheet.contactTick() != Long.MIN_VALUE && age >= 0L
				&& age < sheet.foldPoseTicks();
	}

	/**
	 * True only for a style 0 sheet with a set strike and a target id of 0 or more, while the age
	 * since the strike is in [tibShatterTick, tibHoldTicks).
	 */
	private static boolean tibPoseActive(UroSkySurfaceEntity sheet) {
		long strike = sheet.tibStrikeTick();
		if (sheet.style() != 0 || strike == Long.MIN_VALUE
				|| sheet.tibTargetId() < 0)
			return false;
		long age = sheet.m_9236_().m_46467_() - strike;
		return age >= sheet.tibShatterTick() && age < sheet.tibHoldTicks();
	}

	/**
	 * During ages 1 to 8 after the strike, reads the native clip's body yaw. A yaw beyond ±0.1 is
	 * stored as the strike side, with negative yaw counted as right. Each tick in that range
	 * overwrites the entry, but the log line is written only for a new strike tick.
	 */
	private static void rememberNativeStrike(AbstractClientPlayer player,
			UroSkySurfaceEntity sheet) {
		long age = sheet.m_9236_().m_46467_() - sheet.tibStrikeTick();
		if (age < 1 || age > 8)
			return;
		Object raw = PlayerAnimationAccess.getPlayerAssociatedData(player).get(JJC_LAYER);
		if (!(raw instanceof ModifierLayer<?> nativeLayer))
			return;
		IAnimation nativeClip = nativeLayer.getAnimation();
		if (nativeClip == null || !nativeClip.isActive())
			return;
		float yaw = nativeClip.get3DTransform("body", TransformType.ROTATION, 0f,
				new Vec3f(0f, 0f, 0f)).getY();
		if (Math.abs(yaw) <= 0.1f)
			return;
		StrikeSide previous = TIB_SIDES.put(player,
				new StrikeSide(sheet.tibStrikeTick(), yaw < 0f));
		if ((Boolean.getBoolean("jjkur.a139capture")
						|| Boolean.getBoolean("jjkur.a140capture"))
				&& (previous == null || previous.strike != sheet.tibStrikeTick()))
			JujutsucraftaddonMod.LOGGER.info(
					"A139 native TIB punch side={} yaw={} target={}",
					yaw < 0f ? "right" : "left", yaw, sheet.tibTargetId());
	}

	private record StrikeSide(long strike, boolean right) {
	}

	/**
	 * Returns degrees from the player's facing to the contact point, wrapped by Mth.m_14175_. The
	 * target angle is atan2(-x, z), so a target straight along +Z gives 0 and one along -X gives
	 * 90. A near-zero offset returns 0 to avoid an undefined angle.
	 */
	public static double foldAimYaw(UroSkySurfaceEntity scene,
			AbstractClientPlayer player, float partialTick) {
		Vec3 origin = player.m_20318_(partialTick)
				.m_82520_(0.0, player.m_20206_() * 0.75, 0.0);
		Vec3 target = scene.foldContactPoint().m_82546_(origin);
		if (target.m_165925_() < 1.0e-10)
			return 0.0;
		double targetYaw = Math.toDegrees(Math.atan2(-target.f_82479_, target.f_82481_));
		return Mth.m_14175_(
				targetYaw - Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_));
	}

}
