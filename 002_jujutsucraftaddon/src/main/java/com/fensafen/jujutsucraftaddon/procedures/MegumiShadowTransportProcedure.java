/*
 * Toggles a shadow mode for a server player, tracked by the inShadowMode capability flag. If the
 * flag is already set, execute hands off to exitShadow. Otherwise it sets the flag, calls
 * m_6842_(true), clears itself as the target of every Mob that had it, plays the entry animation
 * and ripple particles, and applies a speed modifier tiered by how many items are stored. Each
 * activation registers a session token in SHADOW_SESSIONS and queues a 1200-tick timer; that timer
 * calls exitShadow only if the same token is still registered and the flag is still set.
 * exitShadow reverses the flag, the m_6842_ call and the modifier.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.network.NetworkDirection;

/**
 * Modo Sombra de Megumi.
 *
 * Convierte a Megumi en invisible y lo mueve entre su sombra y el mundo.
 * La cantidad de ranuras ocupadas del almacenamiento de sombra determina el modificador de velocidad.
 * Duración máxima: 60 segundos (1200 ticks).
 *
 * Toggle on/off.
 */
public class MegumiShadowTransportProcedure {

	/**
	 * Delay of the queued auto-exit work; at 20 ticks per second this is 60 seconds.
	 */
	private static final int MAX_SHADOW_TICKS = 1200; // 60 segundos
	/**
	 * Maps each player to the token of its latest activation. A new activation overwrites the
	 * token, which is how the timer from an older activation can tell it is stale.
	 */
	private static final Map<ServerPlayer, Object> SHADOW_SESSIONS = new WeakHashMap<>();

	public static void execute(ServerPlayer player) {
		if (player == null)
			return;
		if (!(player.m_9236_() instanceof ServerLevel level))
			return;

		// Read once, both for the toggle decision and later for counting stored items. When the
		// capability is absent the fallback is a new PlayerVariables, and the ifPresent writes
		// below then change nothing.
		JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		if (cap.inShadowMode) {
			exitShadow(player);
			return;
		}

		// ── Entrada: animación + partículas ──────────────────────────────────────
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_stalk_enter", player.m_19879_()),
				player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

		JujutsucraftaddonMod.queueServerWork(12, () -> {
			if (!player.m_6084_()) return;
			JujutsucraftaddonModVariables.PlayerVariables c = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// Re-reads the flag rather than reusing cap, so the loop animation is skipped if the
			// mode was toggled off within these 12 ticks.
			if (!c.inShadowMode) return;
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_loop", player.m_19879_()),
					player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
		});

		// Three rings at ticks 0, 4 and 9, each with a larger radius and a faster outward speed.
		// Particles sit at equal angles: 8 particles give a 45° step and 16 give 22.5°.
		int[] rippleTicks = { 0, 4, 9 };
		double[] radii    = { 0.3, 0.7, 1.2 };
		int[]    counts   = { 8,  12, 16 };
		double[] speeds   = { 1.2, 1.5, 1.8 };
		for (int r = 0; r < rippleTicks.length; r++) {
			final int cnt = counts[r]; final double rad = radii[r]; final double spd = speeds[r];
			JujutsucraftaddonMod.queueServerWork(rippleTicks[r], () -> {
				if (!player.m_6084_()) return;
				double px = player.m_20185_(), py = player.m_20186_() + 0.05, pz = player.m_20189_();
				for (int i = 0; i < cnt; i++) {
					double angle = 2.0 * Math.PI * i / cnt;
					level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
							px + Math.cos(angle) * rad, py, pz + Math.sin(angle) * rad,
							1, Math.cos(angle) * spd, 0, Math.sin(angle) * spd, 0);
				}
				// Only the first ring (radius 0.3) passes this test, and it adds a 3-particle
				// pulse at the centre.
				if (rad < 0.5)
					level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(), px, py, pz, 3, 0.15, 0, 0.15, 0);
			});
		}

		// ── Activar Shadow Mode ───────────────────────────────────────────────────
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(variables -> {
					// Set through ifPresent rather than on cap, because cap may be the fallback
					// instance when no capability exists.
					JujutsucraftaddonModVariables.PlayerVariables c = variables;
					c.inShadowMode = true;
					c.syncPlayerVariables(player);
				});

		// Undone by m_6842_(false) in exitShadow.
		player.m_6842_(true);

		// Hacer que los mobs que lo tienen como objetivo lo olviden
		for (Entity entity : level.m_8583_()) {
			// Only a Mob whose current target is this player gets its target cleared to null; all
			// other entities are left alone.
			if (entity instanceof Mob mob) {
				if (mob.m_5448_() == player)
					mob.m_6710_(null);
			}
		}

		// Uses the storage as read at toggle time; the tier is applied once here and not
		// recomputed while the mode lasts.
		applyShadowSpeedModifier(player, cap);

		level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				20, 0.5, 0.1, 0.5, 0.02);

		// Auto-salida tras 60 segundos
		final Object session = new Object();
		// A fresh Object per activation, matched by identity in remove(player, session).
		SHADOW_SESSIONS.put(player, session);
		JujutsucraftaddonMod.queueServerWork(MAX_SHADOW_TICKS, () -> {
			// The timer fires even if the mode was toggled off; the flag check makes it do nothing
			// then. A timer from an earlier session does nothing either.
			if (!SHADOW_SESSIONS.remove(player, session) || !player.m_6084_()) return;
			JujutsucraftaddonModVariables.PlayerVariables c2 = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			if (c2.inShadowMode)
				exitShadow(player);
		});
	}

	/** Sale del Shadow Mode: restaura visibilidad y borra modifiers. */
	public static void exitShadow(ServerPlayer player) {
		// Returns with nothing changed when the player is not in a ServerLevel, so the flag and
		// the speed modifier stay as they were.
		if (!(player.m_9236_() instanceof ServerLevel level))
			return;

		// Clearing the flag first means the pending 12-tick loop check and the 1200-tick timer
		// both find it unset and do nothing.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(variables -> {
					JujutsucraftaddonModVariables.PlayerVariables c = variables;
					c.inShadowMode = false;
					c.syncPlayerVariables(player);
				});

		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket("megumi_shadow_stalk_exit", player.m_19879_()),
				player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

		// Two rings at ticks 0 and 5, built like the entry rings but without the centre pulse; 10
		// particles at radius 0.4 give a 36° step.
		int[] exitTicks = { 0, 5 };
		double[] eRadii = { 0.4, 0.9 };
		int[]    eCounts= { 10, 14 };
		double[] eSpeeds= { 1.4, 1.8 };
		for (int r = 0; r < exitTicks.length; r++) {
			final int cnt = eCounts[r]; final double rad = eRadii[r]; final double spd = eSpeeds[r];
			JujutsucraftaddonMod.queueServerWork(exitTicks[r], () -> {
				if (!player.m_6084_()) return;
				double px = player.m_20185_(), py = player.m_20186_() + 0.05, pz = player.m_20189_();
				for (int i = 0; i < cnt; i++) {
					double angle = 2.0 * Math.PI * i / cnt;
					level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
							px + Math.cos(angle) * rad, py, pz + Math.sin(angle) * rad,
							1, Math.cos(angle) * spd, 0, Math.sin(angle) * spd, 0);
				}
			});
		}

		level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
				25, 0.5, 0.4, 0.5, 0.05);
		level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
				8, 0.3, 0.3, 0.3, 0.03);

		player.m_6842_(false);
		removeShadowSpeedModifier(player);
	}

	/**
	 * A fixed UUID lets removeShadowSpeedModifier find the modifier without keeping a reference to
	 * it.
	 */
	private static final UUID SHADOW_SPEED_MODIFIER_UUID =
			UUID.fromString("a3f2d8e1-7b4c-4f9a-8e6d-1c5b3a2d9f0e");
	private static final String SHADOW_SPEED_MODIFIER_NAME = "jjku.shadow_storage_weight";

	// Cuantas más ranuras ocupadas en el almacenamiento, menor la velocidad de movimiento
	private static void applyShadowSpeedModifier(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap) {
		int filledSlots = countFilledSlots(cap);
		double speedMultiplier;
		// Tiers by item count: 0 gives +0.40, 1–9 give +0.20, 10–17 give none, 18–22 give −0.20,
		// and 23 or more give −0.40. MULTIPLY_TOTAL scales speed by (1 + amount), so 0 items give
		// 1.4× speed and 25 items give 0.6×.
		if (filledSlots == 0) speedMultiplier = 0.40;
		else if (filledSlots <= 9) speedMultiplier = 0.20;
		else if (filledSlots <= 17) speedMultiplier = 0.0;
		else if (filledSlots <= 22) speedMultiplier = -0.20;
		else speedMultiplier = -0.40;

		// Removing first keeps a repeated activation from stacking a second modifier with the same
		// UUID. It also clears an older modifier when the new tier is 0.
		removeShadowSpeedModifier(player);

		// The 10–17 tier adds nothing and leaves the base speed.
		if (speedMultiplier != 0) {
			AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
			if (speedAttr != null) {
				AttributeModifier mod = new AttributeModifier(
						SHADOW_SPEED_MODIFIER_UUID, SHADOW_SPEED_MODIFIER_NAME,
						speedMultiplier, AttributeModifier.Operation.MULTIPLY_TOTAL);
				speedAttr.m_22118_(mod);
			}
		}
	}

	/**
	 * Called both before a new tier is applied and on exit.
	 */
	private static void removeShadowSpeedModifier(ServerPlayer player) {
		AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
		if (speedAttr != null) speedAttr.m_22120_(SHADOW_SPEED_MODIFIER_UUID);
	}

	private static int countFilledSlots(JujutsucraftaddonModVariables.PlayerVariables cap) {
		// A null or empty tag counts as 0 filled slots.
		if (cap.shadowStorageNBT == null || cap.shadowStorageNBT.m_128456_()) return 0;
		// 9 = etiqueta de lista, 10 = etiqueta compuesta
		if (!cap.shadowStorageNBT.m_128425_("Items", 9)) return 0;
		// Counts compound entries in the Items list, so each entry counts as one filled slot.
		return cap.shadowStorageNBT.m_128437_("Items",
				10).size();
	}
}
