/*
 * Changes incoming damage for players whose either technique slot holds id 9 and whose addon
 * InfusedDomain flag is set. When such a player is hurt on the server, they get a one-second
 * effect and, on every fourth tick, a dust ring. A hit of at least 10 damage may also be cancelled
 * on a 25% roll, at most once per 80-tick cooldown stored in persistent data. When such a player
 * is the attacker, they gain Star Rage and the damage is raised by 20%. Both sides then send an
 * animation packet to the acting player and spawn particles and a sound through the shared helpers
 * below.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import org.joml.Vector3f;

/**
 * Yuki Extension Technique events.
 *
 * <p><b>Infinite Mass Null:</b><br>
 * While Infused Domain is active, incoming hits of at least {@value #NULL_MIN_DAMAGE}
 * damage have a 25% chance to be cancelled, releasing a VFX burst.
 * Has a cooldown of {@value #NULL_COOLDOWN_TICKS} ticks (~4s).
 *
 * <p><b>Mass Compression Synergy:</b><br>
 * While Infused Domain is active, hits deal bonus damage and apply Star Rage
 * to the attacker.
 *
 * CT ID: 9.
 */
@Mod.EventBusSubscriber
public class YukiExtensionEvents {

	/**
	 * A player qualifies if either PlayerCurseTechnique or PlayerCurseTechnique2 equals this id.
	 */
	private static final int    YUKI_CT_ID             = 9;  // CurseTechnique id for Yuki
	/**
	 * The cooldown compares the gap between the current tick and the stored tick, so at 20 ticks
	 * per second a null can fire again after 4 seconds.
	 */
	private static final long   NULL_COOLDOWN_TICKS    = 80; // ~4 seconds
	private static final float  NULL_MIN_DAMAGE        = 10.0f; // must hit for at least 10 dmg
	private static final float  NULL_CHANCE            = 0.25f;  // 25% chance on hit
	private static final int    STAR_RAGE_AMPLIFIER    = 5;      // Star Rage amplifier on hit
	private static final float  HIT_MULTIPLIER         = 1.2f;   // Flat 20% bonus damage

	// ── Living-hurt events (both defender and attacker sides) ─────────────────
	// Priority HIGH so cancellation/modification runs before most other mods.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingHurt(LivingHurtEvent event) {
		// A hit that a handler run earlier has already cancelled gets neither the null roll nor
		// the damage bonus.
		if (event.isCanceled()) return;

		// ── DEFENSIVE: Infinite Mass Null ─────────────────────────────────────
		if (event.getEntity() instanceof Player defender
				&& !defender.m_9236_().m_5776_()) {
			// A player without the capability is checked against a fresh default PlayerVariables
			// rather than skipped.
			JujutsucraftModVariables.PlayerVariables defJjcVars =
					defender.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());

			if (defJjcVars.PlayerCurseTechnique == YUKI_CT_ID || defJjcVars.PlayerCurseTechnique2 == YUKI_CT_ID) {
				JujutsucraftaddonModVariables.PlayerVariables defAddonVars =
						defender.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

				// The Resistance and the aura are applied on every qualifying hit, whether or not
				// the null triggers.
				if (defAddonVars.InfusedDomain) {
					// Passive: short Resistance while infused
					defender.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20, 0, false, false));
					
					// VFX: Contained gravity aura
					if (defender.m_9236_() instanceof ServerLevel sl && defender.m_9236_().m_46467_() % 4 == 0) {
						// This only runs while the player is being hurt, so the aura appears on
						// hurt ticks divisible by 4, not continuously.
						playGravityVFX(sl, defender);
					}
					float incoming = event.getAmount();
					long  now      = defender.m_9236_().m_46467_();
					// The last-null tick is kept in the entity's persistent data under this key,
					// which keeps the cooldown independent of the addon capability.
					long  lastNull = defender.getPersistentData().m_128454_("yuki_ext_last_null");
					// Example: 12 damage at tick 500 with a stored 400 passes the damage and
					// cooldown checks (100 ≥ 80), then still needs a random float below 0.25; 9.5
					// damage never qualifies.
					if (incoming >= NULL_MIN_DAMAGE
							&& (now - lastNull) >= NULL_COOLDOWN_TICKS
							&& defender.m_217043_().m_188501_() < NULL_CHANCE) {
						event.setCanceled(true);
						// The tick is stored only when the null actually fires, so failed rolls do
						// not start the cooldown.
						defender.getPersistentData().m_128356_("yuki_ext_last_null", now);
						onInfiniteMassNullify(defender);
						defender.m_5661_(
								Component.m_237113_("§b§l[Extension] §rInfinite Mass Null!"),
								true);
						// Returning here skips the offensive branch, so when both players use this
						// technique, a nulled hit grants the attacker no Star Rage and no VFX.
						return;
					}
				}
			}
		}

		// ── OFFENSIVE: Mass Compression Synergy ───────────────────────────────
		Entity srcEnt = event.getSource().m_7639_();
		if (srcEnt instanceof Player attacker) {
			// The defensive branch has already run by now, so these early returns only affect the
			// attacker bonus.
			if (attacker.m_9236_().m_5776_()) return;
			JujutsucraftModVariables.PlayerVariables atkJjcVars =
					attacker.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			if (atkJjcVars.PlayerCurseTechnique != YUKI_CT_ID && atkJjcVars.PlayerCurseTechnique2 != YUKI_CT_ID) return;
			JujutsucraftaddonModVariables.PlayerVariables atkAddonVars =
					attacker.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// All three checks (server side, technique id, InfusedDomain) must pass before any
			// effect or damage change.
			if (!atkAddonVars.InfusedDomain) return;

			// Apply Star Rage bonus and concentrated strike
			attacker.m_7292_(new MobEffectInstance(
					JujutsucraftModMobEffects.STAR_RAGE.get(), 40, STAR_RAGE_AMPLIFIER, false, false));
			// Example: a 10-damage hit becomes 12, and handlers that run later see the raised
			// amount.
			event.setAmount(event.getAmount() * HIT_MULTIPLIER);
			
			// Trigger Mass Compression VFX on hit
			triggerMassCompressionVFX(attacker, event.getEntity());
		}
	}

	// ── VFX helpers ───────────────────────────────────────────────────
	private static void playGravityVFX(ServerLevel sl, Player p) {
		// Contained gravity particles (small circle of particles)
		double x = p.m_20185_(), y = p.m_20186_() + 0.8, z = p.m_20189_();
		org.joml.Vector3f darkGrey = new org.joml.Vector3f(0.3f, 0.3f, 0.3f);
		for (int i = 0; i < 4; i++) {
			// Four points at 0°, 90°, 180° and 270° on a 0.8-block radius, each drifting slightly
			// downward.
			double angle = 2 * Math.PI * i / 4.0;
			double px = x + Math.cos(angle) * 0.8;
			double pz = z + Math.sin(angle) * 0.8;
			sl.m_8767_(new DustParticleOptions(darkGrey, 0.6f), px, y, pz, 1, 0, -0.15, 0, 0);
		}
	}

	private static void onInfiniteMassNullify(Player defender) {
		if (defender.m_9236_() instanceof ServerLevel sl) {
			// The animation packet is sent before any particles are spawned.
			triggerAnimationEffect(defender, "yuki_null");
			
			double x = defender.m_20185_(), y = defender.m_20186_() + 1.0, z = defender.m_20189_();
			org.joml.Vector3f blueMass = new org.joml.Vector3f(0.2f, 0.6f, 1.0f);
			
			// Expansive burst of blue null particles
			for (int i = 0; i < 16; i++) {
				// Sixteen points spaced 22.5° apart on a 1.5-block circle at chest height.
				double angle = 2 * Math.PI * i / 16.0;
				double px = x + Math.cos(angle) * 1.5;
				double pz = z + Math.sin(angle) * 1.5;
				sl.m_8767_(new DustParticleOptions(blueMass, 0.8f), px, y, pz, 3, 0.2, 0.1, 0.2, 0.1);
			}
			
			// Center burst
			sl.m_8767_(ParticleTypes.f_123747_, x, y, z, 5, 0.1, 0.1, 0.1, 0.05);
			
			// Null wave rings
			for (int r = 0; r < 3; r++) {
				double rOffset = 0.3 * r;
				for (int i = 0; i < 8; i++) {
					// Rings of radius 1.0, 1.3 and 1.6, each rotated by r × 15° so their eight
					// points are staggered.
					double angle = 2 * Math.PI * i / 8.0 + (r * Math.PI / 12.0);
					double px = x + Math.cos(angle) * (1.0 + rOffset);
					double pz = z + Math.sin(angle) * (1.0 + rOffset);
					sl.m_8767_(ParticleTypes.f_123797_, px, y, pz, 2, 0.05, 0.05, 0.05, 0.05);
				}
			}
			
			playNullifySound(sl, defender);
		}
	}

	private static void triggerMassCompressionVFX(Player attacker, Entity target) {
		if (attacker.m_9236_() instanceof ServerLevel sl) {
			triggerAnimationEffect(attacker, "yuki_mass");
			
			// Particles concentrating on the target
			double tx = target.m_20185_(), ty = target.m_20186_() + 0.5, tz = target.m_20189_();
			org.joml.Vector3f purpleMass = new org.joml.Vector3f(0.8f, 0.3f, 1.0f);
			
			for (int i = 0; i < 12; i++) {
				double angle = 2 * Math.PI * i / 12.0;
				// The radius shrinks from 2.0 at i=0 to 0.9 at i=11, placing the points along an
				// inward spiral around the target.
				double distance = 2.0 - (i * 0.1);
				double px = tx + Math.cos(angle) * distance;
				double pz = tz + Math.sin(angle) * distance;
				sl.m_8767_(new DustParticleOptions(purpleMass, 0.7f), px, ty, pz, 2, 0.15, 0, 0.15, 0.08);
			}
			
			// Burst on contact
			sl.m_8767_(ParticleTypes.f_123813_, tx, ty, tz, 2, 0.2, 0.2, 0.2, 0.1);
			
			// The sound plays at the attacker's position, not at the target's.
			playMassCompressionSound(sl, attacker);
		}
	}

	private static void triggerAnimationEffect(Player player, String animationType) {
		// Only a ServerPlayer can receive the packet; it goes to that player's own connection and
		// carries their entity id.
		if (player instanceof ServerPlayer sp) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
				new ExtensionAnimPlayPacket(animationType, player.m_19879_()), 
				sp.f_8906_.f_9742_, 
				NetworkDirection.PLAY_TO_CLIENT
			);
		}
	}

	private static void playNullifySound(ServerLevel sl, Player p) {
		// Any exception, including the one requireNonNull throws for a null sound, is swallowed so
		// the event handling goes on without the sound.
		try {
			sl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
				Objects.requireNonNull(JujutsucraftaddonModSounds.NANAMIBREAK.get()), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.9f);
		} catch (Exception ignored) {}
	}

	private static void playMassCompressionSound(ServerLevel sl, Player p) {
		try {
			// This is the same sound as the null; only volume and pitch differ (0.8/1.1 against
			// 0.7/0.9).
			sl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
				Objects.requireNonNull(JujutsucraftaddonModSounds.NANAMIBREAK.get()), net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
		} catch (Exception ignored) {}
	}
}
