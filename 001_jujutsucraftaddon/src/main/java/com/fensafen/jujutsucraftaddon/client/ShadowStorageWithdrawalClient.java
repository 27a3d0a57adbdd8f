/*
 * Plays the client-side effect of taking an item out of Shadow Storage. start records one
 * WithdrawalEffect per player entity id, holding the item, the player's position at that moment
 * and an optional ground-reach animation. The END phase of each client tick then drives every
 * active effect through a fixed timeline of sound, outward ripple rings, smoke, rising item
 * particles, inward rings and an animation fade, and drops it after EFFECT_TICKS ticks. The static
 * ACTIVE map is the only shared state, and it is cleared whenever no level is loaded.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side presentation for a Shadow Storage withdrawal: ground reach animation, sound and
 * particles around the player.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class ShadowStorageWithdrawalClient {
	private static final ResourceLocation GROUND_REACH_ANIMATION = new ResourceLocation(
			"jujutsucraft", "both_arm_ground");
	/**
	 * Because the age is advanced after rendering and the effect is removed once the age reaches
	 * this value, ages 0 through 18 are rendered. Particle lifetimes are capped by this value so
	 * that they end within the effect.
	 */
	private static final int EFFECT_TICKS = 19; // 0.95 seconds.
	/**
	 * Keyed by player entity id, so a second withdrawal by the same player replaces that player's
	 * running effect and restarts it at age 0.
	 */
	private static final Map<Integer, WithdrawalEffect> ACTIVE = new HashMap<>();
	/**
	 * Ensures the missing-animation warning is logged once, not on every withdrawal.
	 */
	private static boolean missingAnimationLogged;

	private ShadowStorageWithdrawalClient() {
	}

	public static void start(int playerId, ItemStack withdrawn) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// Nothing happens without a loaded level, with a null or empty stack, or when the id does
		// not resolve to a living player.
		if (level == null || withdrawn == null || withdrawn.m_41619_())
			return;
		Entity entity = level.m_6815_(playerId);
		if (!(entity instanceof Player player) || !player.m_6084_())
			return;

		IAnimation groundReach = playGroundReach(player);
		ACTIVE.put(playerId,
				new WithdrawalEffect(playerId, withdrawn.m_41777_(), player.m_20185_(),
						player.m_20186_() + 0.03, player.m_20189_(), groundReach));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Filtering to the END phase makes each effect advance exactly once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			// Clearing the map here stops effects from a previous level carrying over when a new
			// one loads.
			ACTIVE.clear();
			return;
		}

		Iterator<WithdrawalEffect> iterator = ACTIVE.values().iterator();
		while (iterator.hasNext()) {
			WithdrawalEffect effect = iterator.next();
			// Rendering happens before the increment, so the first pass sees age 0.
			renderTick(level, effect);
			effect.age++;
			if (effect.age >= EFFECT_TICKS)
				iterator.remove();
		}
	}

	private static void renderTick(ClientLevel level, WithdrawalEffect effect) {
		if (effect.age == 0) {
			level.m_7785_(effect.x, effect.y, effect.z,
					JujutsucraftaddonModSounds.HIT2.get(), SoundSource.PLAYERS, 0.35F, 0.75F, false);
		}

		// Expanding ripple rings and smoke at the start.
		if (effect.age == 0)
			spawnRippleRing(level, effect, 0.15, 6, 1.00);
		else if (effect.age == 2)
			spawnRippleRing(level, effect, 0.50, 8, 1.25);
		else if (effect.age == 4)
			spawnRippleRing(level, effect, 0.90, 12, 1.50);
		// Three smoke puffs are added on each of ages 0 to 4, alongside the rings.
		if (effect.age <= 4)
			spawnShadowSmoke(level, effect, 3);

		// Item particles of the withdrawn item rise from the ground.
		if (effect.age >= 4 && effect.age <= 11) {
			// progress runs from 0 at age 4 to 1 at age 11, so the item particle rises from y+0.04
			// to y+0.46. At age 7, for example, progress is 3/7 and the height is about y+0.22.
			double progress = (effect.age - 4) / 7.0;
			double jitterX = (level.f_46441_.m_188500_() - 0.5) * 0.12;
			double jitterZ = (level.f_46441_.m_188500_() - 0.5) * 0.12;
			// For ages 4 to 11, EFFECT_TICKS - age - 1 is at least 7, so these particles always
			// live for 7 ticks.
			spawnShortParticle(new ItemParticleOption(ParticleTypes.f_123752_, effect.withdrawn),
					effect.x + jitterX, effect.y + 0.04 + progress * 0.42, effect.z + jitterZ,
					jitterX * 0.15, 0.055, jitterZ * 0.15, Math.min(7, EFFECT_TICKS - effect.age - 1));
		}

		// Inward-moving ripple rings (negative radial speed), then the animation fades out.
		if (effect.age == 12) {
			// A negative radial speed sends the ring's particles toward the centre instead of
			// outward.
			spawnRippleRing(level, effect, 0.90, 12, -2.0);
			spawnShadowSmoke(level, effect, 2);
		} else if (effect.age == 14) {
			spawnRippleRing(level, effect, 0.35, 8, -2.4);
			// The animation fade is triggered at age 14, a few ticks before the effect itself ends
			// at age 19.
			fadeOutGroundReach(level, effect);
		}
	}

	private static void spawnRippleRing(ClientLevel level, WithdrawalEffect effect, double radius,
			int count, double radialSpeed) {
		for (int i = 0; i < count; i++) {
			// Points are spaced evenly around the circle; a count of 8 places them 45 degrees
			// apart. Each velocity is the unit direction scaled by radialSpeed, and every ring
			// particle lives for 4 ticks.
			double angle = (Math.PI * 2.0) * i / count;
			double directionX = Math.cos(angle);
			double directionZ = Math.sin(angle);
			spawnShortParticle(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
					effect.x + directionX * radius, effect.y, effect.z + directionZ * radius,
					directionX * radialSpeed, 0.0, directionZ * radialSpeed, 4);
		}
	}

	private static void spawnShadowSmoke(ClientLevel level, WithdrawalEffect effect, int count) {
		for (int i = 0; i < count; i++) {
			// Offsets fall within about 0.225 of the centre, and the horizontal velocity is
			// proportional to the offset, so the smoke drifts outward while rising.
			double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.45;
			double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.45;
			spawnShortParticle(ParticleTypes.f_123762_, effect.x + offsetX, effect.y + 0.02,
					effect.z + offsetZ, offsetX * 0.025,
					0.018 + level.f_46441_.m_188500_() * 0.025, offsetZ * 0.025,
					Math.min(5, EFFECT_TICKS - effect.age - 1));
		}
	}

	private static void spawnShortParticle(ParticleOptions options, double x, double y, double z,
			double velocityX, double velocityY, double velocityZ, int lifetime) {
		Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(options, x, y, z,
				velocityX, velocityY, velocityZ);
		// The particle engine may return no particle, in which case nothing is adjusted. Otherwise
		// the lifetime is raised to at least 1.
		if (particle != null)
			particle.m_107257_(Math.max(1, lifetime));
	}

	/**
	 * Returns null when either the player's animation layer or the registered animation is
	 * missing. That null later makes fadeOutGroundReach do nothing.
	 */
	private static IAnimation playGroundReach(Player player) {
		ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
		KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(GROUND_REACH_ANIMATION);
		if (layer == null || animation == null) {
			if (animation == null && !missingAnimationLogged) {
				missingAnimationLogged = true;
				JujutsucraftaddonMod.LOGGER.warn(
						"[JJKUR] Shadow Storage animation {} is unavailable; playing particles only.",
						GROUND_REACH_ANIMATION);
			}
			return null;
		}

		// Faded out again at age 14 by fadeOutGroundReach.
		IAnimation groundReach = new KeyframeAnimationPlayer(animation);
		// The animation plays at 1.25 times its speed and fades in over 3 ticks with in-out sine
		// easing.
		IAnimation accelerated = new ModifierLayer<>(groundReach, new SpeedModifier(1.25F));
		layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE),
				accelerated, true);
		// The wrapper is what the layer holds, so the later fade compares against it.
		return accelerated;
	}

	private static void fadeOutGroundReach(ClientLevel level, WithdrawalEffect effect) {
		if (effect.groundReach == null)
			return;
		Entity entity = level.m_6815_(effect.playerId);
		if (!(entity instanceof Player player))
			return;
		ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
		// The fade only happens if the layer still holds this effect's own wrapper, so an
		// animation started on the player since then is left running. Replacing it with null fades
		// the pose out over 3 ticks.
		if (layer != null && layer.getAnimation() == effect.groundReach) {
			layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE),
					null);
		}
	}

	/**
	 * Holds the per-withdrawal state. Every field is fixed at creation except age, which
	 * onClientTick advances once per tick.
	 */
	private static final class WithdrawalEffect {
		private final int playerId;
		private final ItemStack withdrawn;
		private final double x;
		private final double y;
		private final double z;
		private final IAnimation groundReach;
		private int age;

		private WithdrawalEffect(int playerId, ItemStack withdrawn, double x, double y, double z,
				IAnimation groundReach) {
			this.playerId = playerId;
			this.withdrawn = withdrawn;
			this.x = x;
			this.y = y;
			this.z = z;
			this.groundReach = groundReach;
		}
	}
}
