package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GojoDuelEvents {

	// Check every N ticks (20 = 1 second)
	private static final int CHECK_INTERVAL = 20;

	// Max distance before forfeit (500 blocks)
	private static final double MAX_DISTANCE = 500.0;

	// Max combat timeout (5 minutes = 6000 ticks)
	private static final long COMBAT_TIMEOUT_TICKS = 6000L;

	/**
	 * Handle damage: mark combat and keep Gojo's health from dropping below 10
	 * during a duel; reaching that floor counts as Gojo being down. Damage dealt
	 * by Gojo to a dueling player refreshes the combat timer.
	 */
	@SubscribeEvent
	public static void onLivingDamage(LivingDamageEvent event) {
		try {
			if (event.getEntity() instanceof TrainerGojoEntity gojo) {
				if (gojo.m_9236_().m_5776_())
					return;
				if (!gojo.isDuelActive())
					return;
				GojoTrainingManager.markCombat(gojo);
				float resultingHp = gojo.m_21223_() - event.getAmount();
				// Health floor example: Gojo at 25 HP taking 30 has the amount clamped to 15,
				// leaving exactly 10. At 10 HP or below the amount becomes 0. Every hit that
				// reaches the floor calls onGojoDown again.
				if (resultingHp <= 10.0F) {
					event.setAmount(Math.max(0f, gojo.m_21223_() - 10f)); // clamp → health floors at exactly 10
					GojoTrainingManager.onGojoDown(gojo);
				}
			} else if (event.getEntity() instanceof ServerPlayer sp) {
				if (event.getSource().m_7639_() instanceof TrainerGojoEntity
						&& sp.getPersistentData().m_128471_("GojoDuelActive")) {
					// Stores the world game time of the last hit from Gojo. The tick check
					// measures the combat timeout from this value.
					sp.getPersistentData().m_128356_("GojoDuelLastCombat", sp.m_9236_().m_46467_());
				}
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoDuelEvents.onLivingDamage failed (crash prevented)", t);
		}
	}

	/** Handle player death: duel loss while dueling, otherwise leave training */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDeath(LivingDeathEvent event) {
		try {
			if (event.getEntity() instanceof ServerPlayer sp) {
				// Runs at LOWEST priority, after the other death handlers.
				if (sp.getPersistentData().m_128471_("GojoDuelActive")) {
					// Died to Gojo or from other causes → duel loss
					GojoTrainingManager.onDuelLost(sp, "died");
				} else {
					// Outside a duel, death leaves training with true, while logout passes false.
					GojoTrainingManager.leave(sp, true);
				}
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoDuelEvents.onPlayerDeath failed (crash prevented)", t);
		}
	}

	/** Handle logout: leave training */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		try {
			if (event.getEntity() instanceof ServerPlayer sp) {
				GojoTrainingManager.leave(sp, false);
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoDuelEvents.onLogout failed (crash prevented)", t);
		}
	}

	/** Handle dimension change: duel forfeit */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		try {
			if (event.getEntity() instanceof ServerPlayer sp) {
				if (sp.getPersistentData().m_128471_("GojoDuelActive")) {
					GojoTrainingManager.onDuelLost(sp, "dimension");
				} else {
					GojoTrainingManager.leave(sp, true);
				}
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoDuelEvents.onChangedDimension failed (crash prevented)", t);
		}
	}

	/** Periodic checks: distance and combat timeout */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		try {
			// Only the END phase counts, so the checks run once per tick rather than twice.
			if (event.phase != TickEvent.Phase.END)
				return;
			if (!(event.player instanceof ServerPlayer sp))
				return;
			if (!sp.getPersistentData().m_128471_("GojoDuelActive"))
				return;
			// Only check every N ticks
			if (sp.f_19797_ % CHECK_INTERVAL != 0)
				return;
			// Check distance from duel start position
			double dx = sp.m_20185_() - sp.getPersistentData().m_128459_("GojoDuelX");
			double dy = sp.m_20186_() - sp.getPersistentData().m_128459_("GojoDuelY");
			double dz = sp.m_20189_() - sp.getPersistentData().m_128459_("GojoDuelZ");
			// The squared distance is compared with 500² = 250000, which avoids a square root.
			double distSq = dx * dx + dy * dy + dz * dz;
			if (distSq > MAX_DISTANCE * MAX_DISTANCE) {
				GojoTrainingManager.onDuelLost(sp, "too_far");
				return;
			}
			// Check combat timeout (5 minutes of no combat)
			long last = sp.getPersistentData().m_128454_("GojoDuelLastCombat");
			// A missing GojoDuelLastCombat reads as 0, so in that case the timeout is measured
			// from game time 0.
			if (sp.m_9236_().m_46467_() - last > COMBAT_TIMEOUT_TICKS) {
				GojoTrainingManager.onDuelLost(sp, "timeout");
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler GojoDuelEvents.onPlayerTick failed (crash prevented)", t);
		}
	}
}
