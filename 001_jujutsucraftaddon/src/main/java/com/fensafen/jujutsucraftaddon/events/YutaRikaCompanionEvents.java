package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.CursedQueenBeamProjectileEntity;
import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.procedures.LogicAttackTargetStartProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Yuta's Rika companion:
 * - While a player with Yuta's technique has no full Rika, a single partial Rika
 *   ({@link PartialRikaEntity}) is kept next to them, bound to the owner's friend_num.
 * - A full Rika grabs and throws nearby enemies in protector mode and is despawned
 *   once its lifetime runs out.
 * - In attacker mode the partial Rika looks for targets on its own.
 * - In protector mode the full Rika sometimes takes hits aimed at its owner.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class YutaRikaCompanionEvents {

	public static final String DISMISSED_KEY = "jjku_rika_dismissed";
	public static final String MODE_KEY = "jjku_rika_mode"; // "" protector / "attacker"
	public static final String RING_POWER_KEY = "jjku_rika_ring_power";
	private static final String BEAM_READY_KEY = "jjku_rika_beam_ready";
	/** Shadow-domain lockout end tick: while game-time is below this, no mist spawns. */
	public static final String LOCK_UNTIL_KEY = "jjku_rika_lock_until";
	public static final long RIKA_LOCK_TICKS = 6000L; // 5 minutes
	private static final String GRAB_READY_KEY = "jjku_rika_grab_ready";
	private static final String SHIELD_FX_NEXT = "jjku_rika_shield_fx_next";
	/** Guard against re-entrant attack redirection while the hit is forwarded to Rika. */
	private static boolean jjku$shieldReentry = false;

	/** Lifetime of a full Rika before it is flagged for despawn. */
	private static final double FULL_RIKA_DURATION_TICKS = 12000.0;

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Runs on one phase only and every 20th tick of the player; all tick-based numbers below
		// assume this 20-tick step.
		if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0)
			return;
		if (player.m_9236_().m_5776_())
			return;
		// Only players with Yuta's technique keep a Rika.
		if (!YutaRingHelper.hasYutaCt(player))
			return;
		YutaCopyStorage.reselectIfGone(player);
		YutaCopyStorage.dropPendingOutsideDomain(player);
		// This return also pauses the full Rika's lifetime countdown and the grab-throw while the
		// companion is dismissed. The two storage calls above still run.
		if (player.getPersistentData().m_128471_("jjku_rika_dismissed"))
			return;
		ServerLevel sl = player.m_284548_();
		// Mists farther than 128 blocks away are not seen, so one more would be spawned.
		List<PartialRikaEntity> mists = sl.m_6443_(PartialRikaEntity.class,
				player.m_20191_().m_82400_(128),
				e -> player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));

		Entity full = YutaRingHelper.getOwnedRika(player);
		if (full != null) {
			// Full Rika is up: retire any lingering mist so only one copy exists.
			for (PartialRikaEntity m : mists)
				m.m_146870_();

			// Companion grab-throw: in protector mode, an enemy within a few
			// blocks of the player gets grabbed and thrown away from the player.
			if (!"attacker".equals(player.getPersistentData().m_128461_(MODE_KEY))
					&& full.m_6084_() && full instanceof Mob rikaMob) {
				long now = sl.m_46467_();
				if (now >= full.getPersistentData().m_128454_(GRAB_READY_KEY)) {
					List<LivingEntity> near = sl.m_6443_(LivingEntity.class,
							player.m_20191_().m_82400_(4.0), c -> c.m_6084_() && c != player
									&& c != full && (c instanceof Mob || c instanceof Player) && c.m_5789_()
									&& !(c instanceof PartialRikaEntity)
									&& !player.m_20149_().equals(
											c.getPersistentData().m_128461_("OWNER_UUID"))
									&& !(c instanceof Player p && (p.m_7500_() || p.m_5833_())));
					near.sort(Comparator.comparingDouble(c -> c.m_20280_(player)));
					int checked = 0;
					for (LivingEntity victim : near) {
						// At most the 4 nearest candidates are offered to the attack procedure on
						// each pass.
						if (++checked > 4)
							break;
						LivingEntity prevTarget = rikaMob.m_5448_();
						rikaMob.m_6710_(victim);
						if (LogicAttackTargetStartProcedure.execute(sl, rikaMob)) {
							// Target accepted: lift the victim beside Rika and fling it
							// away from the player.
							victim.m_6021_(full.m_20185_(), full.m_20186_() + 1.0, full.m_20189_());
							Vec3 to = victim.m_20182_().m_82546_(player.m_20182_());
							// If the victim stands within 0.01 blocks of the player (squared
							// length 1e-4), the offset cannot give a direction. The throw then
							// follows the player's horizontal look direction instead.
							to = to.m_82556_() < 1.0E-4
									? new Vec3(player.m_20154_().f_82479_, 0,
											player.m_20154_().f_82481_).m_82541_()
									: new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_();
							// Horizontal speed 2.4 away from the player plus an upward lift of
							// 0.9.
							victim.m_20334_(to.f_82479_ * 2.4, 0.9, to.f_82481_ * 2.4);
							// Marks the victim so the new velocity is sent to clients.
							victim.f_19864_ = true;
							victim.m_6469_(sl.m_269111_().m_269333_(rikaMob), 8.0F);
							sl.m_8767_(ParticleTypes.f_123765_, victim.m_20185_(), victim.m_20186_() + 1.0,
									victim.m_20189_(), 40, 0.8, 1.0, 0.8, 0.05);
							sl.m_5594_(null, full.m_20183_(), SoundEvents.f_12314_,
									SoundSource.HOSTILE, 1.2F, 0.7F);
							player.m_5661_(Component.m_237113_(
									"§d§lRika §5grabs and throws §f" + victim.m_7755_().getString() + "§5!"), true);
							// The cooldown is set only after a successful throw. A pass that finds
							// no victim tries again 20 ticks later.
							full.getPersistentData().m_128356_(GRAB_READY_KEY, now + 160); // 8s cooldown
							break;
						}
						// The attack procedure rejected this victim, so restore Rika's earlier
						// target before trying the next one.
						rikaMob.m_6710_(prevTarget);
					}
				}
			}

			// Full Rika is mortal: count down its lifetime and flag it for
			// despawn once it runs out.
			CompoundTag fd = full.getPersistentData();
			// This handler runs once every 20 ticks, so each pass takes 20 ticks off the budget:
			// 12000 ticks last 600 passes, about 10 minutes. Once despawn_flag is set, the
			// countdown stops. A stored left of 0 or less counts as a fresh Rika and restarts the
			// full budget.
			if (fd.m_128459_("despawn_flag") == 0.0) {
				double left = fd.m_128459_("jjku_full_rika_left");
				if (left <= 0.0) {
					// Fresh full Rika: start the lifetime budget.
					fd.m_128347_("jjku_full_rika_left", FULL_RIKA_DURATION_TICKS);
				} else if (left <= 20.0) {
					// Lifetime spent: make sure friend_num_worker is set, then
					// flag the despawn.
					if (fd.m_128459_("friend_num_worker") == 0.0)
						fd.m_128347_("friend_num_worker", fd.m_128459_("friend_num") != 0.0
								? fd.m_128459_("friend_num") : 1.0);
					fd.m_128347_("despawn_flag", 2.0);
				} else {
					fd.m_128347_("jjku_full_rika_left", left - 20.0);
				}
			}
			return;
		}

		// Post-death spawn lockout (domain shadow form): clear anything that
		// slipped in, spawn nothing until the timer elapses.
		if (sl.m_46467_() < player.getPersistentData().m_128454_(LOCK_UNTIL_KEY)) {
			for (PartialRikaEntity m : mists)
				m.m_146870_();
			return;
		}

		// No full Rika: ensure exactly one partial.
		if (mists.isEmpty()) {
			spawnMistRika(sl, player);
			return;
		}
		// The kept mist is simply the first match returned; the others are discarded below.
		PartialRikaEntity mist = mists.get(0);
		// Deduplicate (in case several survived).
		for (int i = 1; i < mists.size(); i++)
			mists.get(i).m_146870_();

		// Keep the mist bound to the owner's friend_num.
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 means unset, so a random one is stored and reused after that.
		if (friendNum == 0.0) {
			friendNum = Math.random();
			player.getPersistentData().m_128347_("friend_num", friendNum);
		}
		// Rewritten every pass, so RIKA_UUID follows whichever mist survived deduplication.
		player.getPersistentData().m_128359_("RIKA_UUID", mist.m_20149_());
		mist.getPersistentData().m_128347_("friend_num", friendNum);
		mist.getPersistentData().m_128347_("friend_num_worker", friendNum);

		// Refresh the manifestation effect (1200-tick duration) before it runs out.
		MobEffectInstance mistEff = mist.m_21124_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
		// The refresh triggers below 200 remaining ticks. This check runs every 20 ticks, so the
		// 1200-tick effect never lapses while the owner is online.
		if (mistEff == null || mistEff.m_19557_() < 200) {
			mist.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.MANIFESTATION.get(),
					1200, 1, false, false));
		}
		// Clear any pending despawn on the mist.
		if (mist.getPersistentData().m_128459_("despawn_flag") != 0.0) {
			mist.getPersistentData().m_128347_("despawn_flag", 0.0);
		}

		// Ring power: raise the partial's health and strength and let it fire beams.
		boolean ringPower = player.getPersistentData().m_128471_(RING_POWER_KEY);
		if (ringPower) {
			// Raise max health to 1000 and refill.
			AttributeInstance hpAttr = mist.m_21051_(Attributes.f_22276_);
			// Max health is only ever raised, never lowered when ring power is off. The refill
			// happens only on that raise, so this is not a heal every pass.
			if (hpAttr != null && hpAttr.m_22115_() < 1000.0) {
				hpAttr.m_22100_(1000.0);
				mist.m_21153_(mist.m_21233_());
			}
			// Keep a permanent strength effect at amplifier 24.
			MobEffectInstance buff = mist.m_21124_(MobEffects.f_19600_);
			// This replaces the amplifier-18 strength from spawning once ring power is on.
			if (buff == null || buff.m_19564_() < 24)
				mist.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
						Integer.MAX_VALUE, 24, false, false));
			// Beam: only at a live, visible combat target.
			LivingEntity beamTarget = mist.m_5448_();
			long now = sl.m_46467_();
			if (beamTarget != null && beamTarget.m_6084_() && beamTarget != player
					&& mist.m_142582_(beamTarget)
					&& mist.m_20280_(beamTarget) < 2304.0 // <= 48 blocks
					&& now >= mist.getPersistentData().m_128454_(BEAM_READY_KEY)) {
				mist.getPersistentData().m_128356_(BEAM_READY_KEY, now + 60); // 3s cooldown
				CursedQueenBeamProjectileEntity beam =
						new CursedQueenBeamProjectileEntity(sl, mist);
				// Aim from Rika's eye height at the target's mid-height, then normalise so the
				// speed comes only from the shoot call.
				Vec3 to = beamTarget.m_20182_()
						.m_82520_(0, beamTarget.m_20206_() * 0.5, 0)
						.m_82492_(mist.m_20185_(), mist.m_20188_(), mist.m_20189_());
				to = to.m_82541_();
				beam.m_6686_(to.f_82479_, to.f_82480_, to.f_82481_, 2.2F, 0.0F);
				beam.m_36781_(20.0);
				sl.m_7967_(beam);
				sl.m_5594_(null, mist.m_20183_(),
						SoundEvents.f_11739_,
						SoundSource.HOSTILE, 0.8F, 1.4F);
			}
		}

		// Attacker mode: when the current target is gone, pick the nearest visible
		// living mob or player that is not owned by this player and that the
		// attack procedure accepts.
		if ("attacker".equals(player.getPersistentData().m_128461_(MODE_KEY))) {
			LivingEntity t = mist.m_5448_();
			if (t == null || !t.m_6084_()) {
				List<LivingEntity> cands = sl.m_6443_(LivingEntity.class,
						player.m_20191_().m_82400_(100),
						c -> c.m_6084_()
								&& c != player
								&& c != mist
								&& (c instanceof Mob || c instanceof Player)
								&& c.m_5789_()
								&& !(c instanceof PartialRikaEntity)
								&& !player.m_20149_().equals(
										c.getPersistentData().m_128461_("OWNER_UUID"))
								&& !(c instanceof Player p && (p.m_7500_() || p.m_5833_())));
				cands.sort(Comparator.comparingDouble(c -> c.m_20280_(mist)));
				// Line-of-sight checks are ray-casts, so cap the work per scan.
				int seen = 0, scanned = 0;
				for (LivingEntity c : cands) {
					if (++scanned > 32)
						break; // tick-work cap
					if (!mist.m_142582_(c))
						continue;
					if (++seen > 8)
						break;
					mist.m_6710_(c);
					// Let the attack procedure decide whether to engage.
					if (LogicAttackTargetStartProcedure.execute(sl, mist)) {
						mist.getPersistentData().m_128379_("flag_attack", true);
						break;
					}
					// Clear the rejected target so Rika is not left locked onto it.
					mist.m_6710_(null); // rejected -> keep searching other candidates
				}
			}
		}
	}

	/** Owner died: remove every Rika they own. */
	@SubscribeEvent
	public static void onOwnerDeath(LivingDeathEvent event) {
	    // Any failure here is logged instead of breaking death handling.
	    try {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		removeAllRikas(player);
	    } catch (Throwable t) {
		JujutsucraftaddonMod.LOGGER.error("JJKUR handler YutaRikaCompanionEvents.onOwnerDeath failed (crash prevented)", t);
	    }
	}

	/** Respawn: remove any Rika still left from before. */
	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			removeAllRikas(player);
	}

	/** Despawn a Rika if its owner is dead or offline. */
	@SubscribeEvent
	public static void onRikaOwnerCheck(LivingEvent.LivingTickEvent event) {
		LivingEntity e = event.getEntity();
		if (e.f_19797_ % 20 != 0 || e.m_9236_().m_5776_())
			return;
		boolean isMist = e instanceof PartialRikaEntity;
		boolean isFull = e instanceof RikaEntity
				|| e instanceof Rika2Entity;
		if (!isMist && !isFull)
			return;
		if (!(e.m_9236_() instanceof ServerLevel sl))
			return;
		String ownerUUID = e.getPersistentData().m_128461_("OWNER_UUID");
		// Only a mist without an owner is removed. A full Rika without OWNER_UUID is left alone.
		if (ownerUUID.isEmpty()) {
			if (isMist)
				e.m_146870_(); // Orphaned summon: no owner to anchor it.
			return;
		}
		try {
			ServerPlayer owner = sl.m_7654_().m_6846_()
					.m_11259_(UUID.fromString(ownerUUID));
			// Rika is removed if the owner is offline, dead or at zero health. A malformed
			// OWNER_UUID is ignored and Rika stays.
			if (owner == null || owner.m_21224_() || owner.m_21223_() <= 0)
				e.m_146870_();
		} catch (IllegalArgumentException ignored) {
		}
	}

	/** Hand every entity joining a server level to the Rika tracker. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRikaJoin(EntityJoinLevelEvent event) {
		// With the lowest priority this runs after the other handlers. Events already cancelled
		// never reach it.
		if (!event.getLevel().m_5776_())
			YutaRingHelper.trackRika(event.getEntity());
	}

	/**
	 * Remove every loaded, living Rika the player owns. Matches are collected first
	 * and discarded after the iteration.
	 */
	private static void removeAllRikas(ServerPlayer player) {
		List<Entity> toRemove = new ArrayList<>();
		for (Entity e : YutaRingHelper.loadedRikas(player.f_8924_, null)) {
			if (e.m_6084_() && player.m_20149_().equals(
					e.getPersistentData().m_128461_("OWNER_UUID")))
				toRemove.add(e);
		}
		for (Entity e : toRemove)
			e.m_146870_();
	}

	/**
	 * Any hit taken or dealt by a player clears their dismissed flag; damage dealt
	 * by a partial Rika is reduced while its owner is in attacker mode.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		// Taking a hit re-allows the companion.
		if (event.getEntity() instanceof ServerPlayer victim
				&& victim.getPersistentData().m_128471_("jjku_rika_dismissed"))
			victim.getPersistentData().m_128379_("jjku_rika_dismissed", false);
		// Dealing a hit re-allows it too.
		if (event.getSource().m_7639_() instanceof ServerPlayer attacker
				&& attacker.getPersistentData().m_128471_("jjku_rika_dismissed"))
			attacker.getPersistentData().m_128379_("jjku_rika_dismissed", false);
		// Covers both direct hits by a partial Rika and hits by entities whose OWNER_UUID names a
		// partial Rika.
		PartialRikaEntity attackingRika = resolveAttackingPartialRika(event.getSource().m_7639_());
		if (attackingRika == null)
			return;
		ServerPlayer owner = resolveOwner(attackingRika);
		if (owner == null)
			return;
		// Damage dealt by the partial is cut to 20% in attacker mode.
		if ("attacker".equals(owner.getPersistentData().m_128461_(MODE_KEY))) {
			// For example, 10 damage becomes 2.
			event.setAmount(event.getAmount() * 0.2f);
		}
	}

	/**
	 * Shadow form: while the lock timer runs the player has no Rika at all; on
	 * expiry the loop above summons a fresh mist Rika on its next 20-tick scan.
	 */
	public static void applyShadowLock(Entity rika) {
		ServerPlayer owner = resolveOwner(rika);
		if (owner == null || !(rika.m_9236_() instanceof ServerLevel sl))
			return;
		// The lock ends 6000 ticks (300 s) from now. The spawn loop compares game time against
		// this value.
		owner.getPersistentData().m_128356_(LOCK_UNTIL_KEY, sl.m_46467_() + RIKA_LOCK_TICKS);
		sl.m_8767_(ParticleTypes.f_123755_, rika.m_20185_(),
				rika.m_20186_() + rika.m_20206_() * 0.5, rika.m_20189_(), 40, 1.0, 1.2, 1.0, 0.02);
		owner.m_5661_(Component.m_237113_(lockMessage(RIKA_LOCK_TICKS)), true);
	}

	/** Lockout notice; secs = ceil(ticks / 20), minimum 1s. */
	public static String lockMessage(long ticksLeft) {
		// Rounds up to whole seconds. For example, 6000 gives 300 s, 21 gives 2 s, and 1 or 0
		// gives 1 s.
		long secs = Math.max(1L, (ticksLeft + 19) / 20);
		return "§c§lRika §7is exhausted! Shadow form unavailable for " + secs + "s";
	}

	/**
	 * A death clone carries the lockout timer so the player can't sneak a fresh
	 * mist through it.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
	    try {
		if (!event.isWasDeath())
			return;
		long until = event.getOriginal().getPersistentData().m_128454_(LOCK_UNTIL_KEY);
		if (until > 0L)
			event.getEntity().getPersistentData().m_128356_(LOCK_UNTIL_KEY, until);
	    } catch (Throwable t) {
		JujutsucraftaddonMod.LOGGER.error("JJKUR handler YutaRikaCompanionEvents.onPlayerClone failed (crash prevented)", t);
	    }
	}

	/**
	 * Resolve a damage-source entity to an attacking PartialRikaEntity (a direct hit,
	 * or an entity whose OWNER_UUID points at a partial Rika).
	 */
	private static PartialRikaEntity resolveAttackingPartialRika(Entity attacker) {
		if (attacker instanceof PartialRikaEntity m)
			return m;
		if (attacker == null || !(attacker.m_9236_() instanceof ServerLevel sl))
			return null;
		String ownerUUID = attacker.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUUID.isEmpty())
			return null;
		try {
			// The lookup only searches the attacker's own level.
			Entity byUuid = sl.m_8791_(UUID.fromString(ownerUUID));
			return byUuid instanceof PartialRikaEntity p ? p : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Protector shield: in protector mode, a hit aimed at the owner has a 15%
	 * chance to be cancelled and forwarded to the owner's full Rika when she is
	 * within 32 blocks.
	 */
	@SubscribeEvent
	public static void onProtectorShield(LivingAttackEvent event) {
		// A static guard. Any attack event raised while a hit is being forwarded to Rika passes
		// through untouched, so a forwarded hit cannot be redirected again.
		if (jjku$shieldReentry)
			return;
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_())
			return;
		// No enemy, or the host hurt themselves -> pass through.
		Entity enemy = event.getSource().m_7640_() != null
				? event.getSource().m_7640_() : event.getSource().m_7639_();
		if (enemy == null || enemy == player)
			return;
		// Hits from the owner's own projectiles are not shielded.
		if (event.getSource().m_7639_() == player)
			return;
		// Only in protector mode.
		if ("attacker".equals(player.getPersistentData().m_128461_(MODE_KEY)))
			return;
		if (!YutaRingHelper.hasYutaCt(player))
			return;
		Entity partner;
		// Interpose Rika only if she is within 32 blocks.
		partner = YutaRingHelper.getOwnedRika(player);
		// Squared distance against 32 squared, which is 1024.
		if (partner == null || partner.m_20280_(player) > 32.0 * 32.0)
			return;
		// Rika does not shield against her own hits.
		if (enemy == partner || event.getSource().m_7639_() == partner)
			return;

		// The 15% roll comes after every other check, so it is only spent when a shield could
		// actually happen.
		if (player.m_217043_().m_188501_() >= 0.15F)
			return;

		ServerLevel sl = player.m_284548_();
		// Cancel the hit before forwarding it, so the owner never takes the original hit. The
		// forwarded hit reuses the same source, so the attacker is still credited.
		event.setCanceled(true);

		// The hit lands on Rika instead. Clear her invulnerability window so the
		// forwarded hit is not ignored.
		partner.f_19802_ = 0;
		jjku$shieldReentry = true;
		try {
			partner.m_6469_(event.getSource(), event.getAmount());
		} finally {
			jjku$shieldReentry = false;
		}

		// Shield FX (throttled to once per second so big volleys don't spam).
		long now = sl.m_46467_();
		if (now >= player.getPersistentData().m_128454_(SHIELD_FX_NEXT)) {
			// The next effects are allowed 20 ticks later, so at most one set per second.
			player.getPersistentData().m_128356_(SHIELD_FX_NEXT, now + 20);
			sl.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0,
					player.m_20189_(), 15, 0.6, 0.8, 0.6, 0.02);
			sl.m_5594_(null, player.m_20183_(),
					SoundEvents.f_12346_,
					SoundSource.PLAYERS, 1.2F, 0.6F);
			player.m_5661_(Component.m_237113_("§d§lRika §5shields you!"), true);
		}
	}

	/** Toggle between attacker and protector mode. */
	public static void toggleRikaMode(ServerPlayer player) {
		// Any value other than "attacker", including an empty or missing one, counts as protector
		// mode.
		boolean attacker = !"attacker".equals(player.getPersistentData().m_128461_(MODE_KEY));
		player.getPersistentData().m_128359_(MODE_KEY, attacker ? "attacker" : "");
		player.m_5661_(
				Component.m_237113_(attacker ? "Rika: Attacker Mode" : "Rika: Protector Mode"), true);
		if (!attacker) {
			// Leaving attacker mode: drop any active target so the partial returns
			// to following instead of chasing the last foe it tracked.
			ServerLevel sl = player.m_284548_();
			// Only mists within 128 blocks of the player are reset.
			for (PartialRikaEntity m : sl.m_6443_(PartialRikaEntity.class,
					player.m_20191_().m_82400_(128),
					e -> player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
				m.m_6710_(null);
				m.getPersistentData().m_128379_("flag_attack", false);
			}
		}
	}

	/**
	 * Returns null on a client level, a missing or malformed OWNER_UUID, or an owner who is not
	 * online.
	 */
	private static ServerPlayer resolveOwner(Entity rika) {
		try {
			if (!(rika.m_9236_() instanceof ServerLevel sl))
				return null;
			UUID id = UUID.fromString(rika.getPersistentData().m_128461_("OWNER_UUID"));
			return sl.m_7654_().m_6846_().m_11259_(id);
		} catch (Exception ignored) {
			return null;
		}
	}

	private static void spawnMistRika(ServerLevel sl, ServerPlayer player) {
		// Use the owner's friend_num, creating one if the player has none yet.
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		if (friendNum == 0.0) {
			friendNum = Math.random();
			player.getPersistentData().m_128347_("friend_num", friendNum);
		}
		// Spawns 2 blocks behind the player along the look vector. The height uses the player's
		// feet level, not the offset point.
		Vec3 s = player.m_20182_().m_82546_(player.m_20154_().m_82490_(2.0));
		var mobspawnreason = MobSpawnType.MOB_SUMMONED;
		PartialRikaEntity spawned = JujutsucraftaddonModEntities.PARTIAL_RIKA_ENTITY.get()
				.m_262496_(sl, BlockPos.m_274561_(s.f_82479_, player.m_20186_(), s.f_82481_), mobspawnreason);
		// The spawn can fail and return null; nothing is bound in that case.
		if (spawned == null)
			return;

		// Body, head and view yaw all copy the player's facing.
		spawned.m_146922_(player.m_146908_());
		spawned.m_5616_(player.m_146908_());
		spawned.m_5618_(player.m_146908_());

		// Bind to the owner; faction inherited from the player's friend_num.
		player.getPersistentData().m_128359_("RIKA_UUID", spawned.m_20149_());
		spawned.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
		spawned.getPersistentData().m_128347_("friend_num", friendNum);
		spawned.getPersistentData().m_128347_("friend_num_worker", friendNum);

		// Inherit the owner's cursed traits.
		spawned.getPersistentData().m_128379_("JujutsuSorcerer",
				player.getPersistentData().m_128471_("JujutsuSorcerer"));
		spawned.getPersistentData().m_128379_("CurseUser",
				player.getPersistentData().m_128471_("CurseUser"));
		spawned.getPersistentData().m_128379_("Player", true);
		spawned.getPersistentData().m_128347_("despawn_flag", 0.0);

		// Manifestation effect plus a permanent strength effect (amplifier 18).
		spawned.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.MANIFESTATION.get(),
				1200, 1, false, false));
		spawned.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 18, false, false));
	}
}
