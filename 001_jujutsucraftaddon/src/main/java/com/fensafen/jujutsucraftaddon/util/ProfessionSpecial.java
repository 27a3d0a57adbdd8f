package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.SageKillSelectMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Profession specials, one per profession, all behind Profession Level 5: Warrior Rage Mode,
 * Healer Healing Field, Sage Tame (summon a Kill-List creature), Blacksmith Black Magic.
 * A mode ends when its duration runs out, on voluntary deactivation, on death, or when the
 * tamed creature is gone; every end starts the shared cooldown.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ProfessionSpecial {
	// --- persistent NBT keys (on player entity) ---
	private static final String K_MODE = "jjkuSpecialMode";          // rage/healarea/tame/blackmagic/""
	private static final String K_TICKS = "jjkuSpecialTicks";        // remaining active duration
	private static final String K_PENALTY = "jjkuPenaltyTicks";      // rage-mode backlash remaining
	private static final String K_COOLDOWN = "jjkuSpecialCooldown";  // global re-activation lockout
	private static final String K_TAME = "jjkuTameUuid";
	/** Persistent data flag on a Black Magic hole: damage it deals directly is cancelled. */
	public static final String K_HARMLESS_HOLE = "jjkuHarmlessHole";
	/** Persistent data key on a summoned creature holding its owner's UUID. */
	public static final String K_TAME_OWNER = "jjkuTameOwner";

	/** Entity tag marking a completed Sage summon. */
	private static final String TAG_SAGE_SUMMON = "jjku_sage_summon";

	/** Pending summon: CompoundTag {id, x, y, z, dim, t}, stored at activation; tame mode drains it
	 *  through a short emerge animation on its first ticks, then clears it. */
	private static final String K_SUMMON = "jjkuTameSummon";

	/** Emerge animation length (shadow swell below tick 10, then rising shadow) before the mob materializes. */
	private static final int EMERGE_TICK = 15;

	// --- modes ---
	public static final String M_NONE = "";
	public static final String M_RAGE = "rage";
	public static final String M_HEAL_AREA = "healarea";
	public static final String M_TAME = "tame";
	public static final String M_BLACK_MAGIC = "blackmagic";

	public static final int HOLD_ON_SECONDS = 5;
	public static final double ULT_HEAL_RADIUS = 8.0;

	// --- Black Magic hole ---
	private static final float HOLE_SCALE = 0.7F;
	private static final int HOLE_PULL_BEATS = 30;
	private static final double HOLE_PULL_RADIUS = 6.0;
	private static final double HOLE_PULL_STRENGTH = 0.35;

	private ProfessionSpecial() {}

	public static String modeOf(Entity e) { if (e == null) return M_NONE; String m = e.getPersistentData().m_128461_(K_MODE); return m == null ? M_NONE : m; }
	/**
	 * A stored mode with zero ticks left counts as inactive.
	 */
	public static boolean isActive(Entity e) { return e != null && !M_NONE.equals(modeOf(e)) && e.getPersistentData().m_128451_(K_TICKS) > 0; }
	public static int ticksLeft(Entity e) { return e == null ? 0 : e.getPersistentData().m_128451_(K_TICKS); }
	public static int penaltyLeft(Entity e) { return e == null ? 0 : e.getPersistentData().m_128451_(K_PENALTY); }
	/** Global re-activation lockout after any special ends (also set after a voluntary deactivate) — all specials share one cooldown clock. */
	public static int cooldownLeft(Entity e) { return e == null ? 0 : e.getPersistentData().m_128451_(K_COOLDOWN); }

	/** Display name of the profession's special (for tooltips). */
	public static String abilityName(String profession) {
		switch (profession) {
			case "Warrior": return "Rage Mode";
			case "Healer": return "Healing Field";
			case "Sage": return "Tame";
			case "Blacksmith": return "Black Magic";
			default: return "";
		}
	}

	public static String abilityDesc(String profession) {
		switch (profession) {
			case "Warrior": return "x2.5 damage, half damage taken. 5 min, then a 10 min penalty.";
			case "Healer": return "Reverse Cursed Technique field for 5 min: everyone nearby is healed, the strain hits you.";
			case "Sage": return "Summon a creature from your Kill List for 10 min. It fights for you and cannot hurt you.";
			case "Blacksmith": return "All elements at once: hits drain life and can spawn pulling black holes.";
			default: return "";
		}
	}

	/** Toggle: activate when dormant, deactivate early when active. */
	public static void toggle(ServerPlayer sp) {
		if (sp == null) return;
		if (isActive(sp)) deactivate(sp); else activate(sp);
	}

	/** Entry point: validate locks and start the profession's mode. Safe to spam (no-op + message). */
	public static void activate(ServerPlayer sp) {
		if (sp == null) return;
		String prof = ProfessionSystem.professionOf(sp);
		if ("None".equals(prof)) {
			sp.m_5661_(Component.m_237113_("§cYou have no profession."), true);
			return;
		}
		if (ProfessionSystem.levelOf(sp) < 5) {
			sp.m_5661_(Component.m_237113_("§cProfession Level 5 required for your special."), true);
			return;
		}
		// The penalty is checked before the cooldown, and either one blocks activation.
		if (penaltyLeft(sp) > 0) {
			sp.m_5661_(Component.m_237113_("§cStill exhausted: " + (penaltyLeft(sp) / 20) + "s left."), true);
			return;
		}
		if (cooldownLeft(sp) > 0) {
			sp.m_5661_(Component.m_237113_("§cSpecial on cooldown: " + (cooldownLeft(sp) / 20) + "s left."), true);
			return;
		}
		if (isActive(sp)) return; // already on

		CompoundTag d = sp.getPersistentData();
		switch (prof) {
			case "Warrior":
				d.m_128359_(K_MODE, M_RAGE);
				d.m_128405_(K_TICKS, secs("special_rage_seconds", 300));
				break;
			case "Healer":
				d.m_128359_(K_MODE, M_HEAL_AREA);
				d.m_128405_(K_TICKS, secs("special_healarea_seconds", 300));
				break;
			case "Sage": {
				String chosen = SageKillSelectMessage.getSelected(sp);
				if (chosen.isEmpty()) {
					sp.m_5661_(Component.m_237113_("§cChoose a creature first."), true);
					return;
				}
				// Unknown-type / never-killed guard — messaged inside summonableType.
				if (!(sp.m_9236_() instanceof ServerLevel slTame)) return;
				EntityType<?> tameType = summonableType(sp, slTame, chosen);
				if (tameType == null) return;
				// Spot bound now; the mob materializes after the emerge animation (see emergeTick).
				Vec3 spot = freeSpotNear(slTame, sp, tameType);
				CompoundTag sc = new CompoundTag();
				sc.m_128359_("id", chosen);
				sc.m_128347_("x", spot.f_82479_);
				sc.m_128347_("y", spot.f_82480_);
				sc.m_128347_("z", spot.f_82481_);
				sc.m_128359_("dim", slTame.m_46472_().m_135782_().toString());
				sc.m_128405_("t", 1);
				d.m_128365_(K_SUMMON, sc);
				// The previous creature's UUID is cleared, so nothing counts as tamed until the
				// new mob exists.
				d.m_128473_(K_TAME);
				d.m_128359_(K_MODE, M_TAME);
				d.m_128405_(K_TICKS, secs("special_tame_seconds", 600));
				ProfessionSpecial.shadowRipple(slTame, spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.3, 8, 1.2);
				sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.8F);
				// This returns before the shared ACTIVE message, which emergeTick sends once the
				// mob has appeared.
				return;
			}
			case "Blacksmith":
				d.m_128359_(K_MODE, M_BLACK_MAGIC);
				d.m_128405_(K_TICKS, secs("special_blackmagic_seconds", 300));
				break;
			default: return;
		}
		sp.m_5661_(Component.m_237113_("§6* " + abilityName(prof) + " §aACTIVE"), false);
		sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.8F);
	}

	/** Voluntary deactivation: same cost logic as expiry. */
	public static void deactivate(ServerPlayer sp) {
		if (sp == null || !isActive(sp)) return;
		String mode = modeOf(sp);
		endMode(sp, mode);
		sp.m_5661_(Component.m_237113_("§7Special deactivated. Cooldown: " + (cooldownLeft(sp) / 20) + "s."), false);
	}

	/** End a mode: clear it, start the global cooldown, and apply the mode's cost
	 *  (rage backlash, or despawning the tamed creature and draining cursed energy). */
	private static void endMode(ServerPlayer sp, String mode) {
		CompoundTag d = sp.getPersistentData();
		d.m_128359_(K_MODE, M_NONE);
		d.m_128405_(K_TICKS, 0);
		d.m_128405_(K_COOLDOWN, secs("special_cooldown_seconds", 300));
		if (M_RAGE.equals(mode)) {
			d.m_128405_(K_PENALTY, secs("special_rage_penalty_seconds", 600));
			sp.m_5661_(Component.m_237113_("§4You are drained. Rage backlash!"), false);
		} else if (M_TAME.equals(mode)) {
			Mob tamed = findTamed(sp);
			if (tamed != null) despawnTamed(tamed);
			d.m_128473_(K_TAME);
			d.m_128473_(K_SUMMON);
			zeroCursedEnergy(sp);
			sp.m_5661_(Component.m_237113_("§5Your tamed spirit collapses. Cursed energy drained."), false);
		}
	}

	/**
	 * Safety net: end a dying player's active special so its costs and cooldown apply and any
	 * tamed creature is removed. LOWEST so other death handlers run first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		try {
			if (!isActive(sp)) return;
			String mode = modeOf(sp);
			endMode(sp, mode);
			sp.m_5661_(Component.m_237113_("§7Special ended on death. Cooldown: " + (cooldownLeft(sp) / 20) + "s."), false);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial death cleanup failed (crash prevented)", t);
		}
	}

	/** Respawn copy: cooldown, rage penalty and the selected Kill-List creature survive death. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onClone(PlayerEvent.Clone event) {
		if (!event.isWasDeath()) return;
		try {
			CompoundTag oldD = event.getOriginal().getPersistentData();
			CompoundTag newD = event.getEntity().getPersistentData();
			// Only the cooldown, the penalty and the selected creature carry over. Mode and ticks
			// do not, so the respawned player starts with no active special. The death handler has
			// already ended the mode and set the cooldown copied here.
			newD.m_128405_(K_COOLDOWN, oldD.m_128451_(K_COOLDOWN));
			newD.m_128405_(K_PENALTY, oldD.m_128451_(K_PENALTY));
			newD.m_128359_("jjkuSageSelectedKill", oldD.m_128461_("jjkuSageSelectedKill"));
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial clone copy failed (crash prevented)", t);
		}
	}

	/** Ends an active Tame on logout; leftover summons are otherwise caught by onLivingTick. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		try {
			// Only Tame is ended on logout. Other modes stay in the player's data and keep
			// counting down after the next login.
			if (M_TAME.equals(modeOf(sp)) && isActive(sp)) endMode(sp, M_TAME);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial logout cleanup failed (crash prevented)", t);
		}
	}

	/** Once a second, despawn summoned creatures whose owner is gone, elsewhere or no longer taming them. */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity le = event.getEntity();
		// This uses the mob's own tick counter, so the once-a-second checks are spread across mobs
		// instead of all landing on one server tick.
		if (le instanceof Player || le.f_19797_ % 20 != 0) return;
		if (!(le.m_9236_() instanceof ServerLevel sl)) return;
		try {
			if (!le.m_19880_().contains(TAG_SAGE_SUMMON)) {
				// Untagged mob with an owner key and NaN health: remove it as well.
				if (Float.isNaN(le.m_21223_()) && le.getPersistentData().m_128441_(K_TAME_OWNER)) {
					despawnTamed(le);
					event.setCanceled(true);
				}
				return;
			}
			ServerPlayer owner = null;
			try { owner = sl.m_7654_().m_6846_().m_11259_(
					UUID.fromString(le.getPersistentData().m_128461_(K_TAME_OWNER))); }
				catch (IllegalArgumentException ignored) {}
			// A missing or malformed owner string leaves owner null. The mob is removed when the
			// owner is offline, in another level, not in an active tame mode, or has K_TAME
			// pointing at another mob. Dead or NaN-health mobs are removed too.
			boolean orphan = owner == null || owner.m_9236_() != sl
					|| !M_TAME.equals(modeOf(owner)) || !isActive(owner)
					|| !le.m_20149_().equals(owner.getPersistentData().m_128461_(K_TAME))
					|| le.m_21224_() || Float.isNaN(le.m_21223_());
			if (orphan) {
				despawnTamed(le);
				// Cancelling stops the rest of this tick for the mob that was just discarded.
				event.setCanceled(true);
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial sage cleanup failed (crash prevented)", t);
		}
	}

	/** Summoned creatures never convert into another mob. */
	@SubscribeEvent
	public static void onConvert(LivingConversionEvent.Pre event) {
		if (event.getEntity().m_19880_().contains(TAG_SAGE_SUMMON)) event.setCanceled(true);
	}

	/** Summoned creatures drop no loot. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDrops(LivingDropsEvent event) {
		if (isSageMob(event.getEntity())) event.setCanceled(true);
	}

	/** Summoned creatures drop no experience. */
	@SubscribeEvent
	public static void onExperienceDrop(LivingExperienceDropEvent event) {
		if (isSageMob(event.getEntity())) event.setCanceled(true);
	}

	/** Summoned creatures that died this tick; item entities joining exactly at their position
	 *  are cancelled. Cleared at the end of every server tick. */
	private static final List<LivingEntity> DYING_SAGE = new ArrayList<>();

	/**
	 * receiveCanceled records a summon even when another handler cancelled its death.
	 */
	@SubscribeEvent(receiveCanceled = true)
	public static void onSageDeath(LivingDeathEvent event) {
		LivingEntity le = event.getEntity();
		if (le.m_9236_() instanceof ServerLevel && isSageMob(le)) DYING_SAGE.add(le);
	}

	/**
	 * This catches item entities that appear outside the cancelled drop event. Any item joining on
	 * the exact coordinates of a summon that died this tick, in the same level, is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onSageDeathItem(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_() || DYING_SAGE.isEmpty() || !(event.getEntity() instanceof ItemEntity ie)) return;
		for (LivingEntity le : DYING_SAGE) {
			if (le.m_9236_() == event.getLevel() && le.m_20185_() == ie.m_20185_()
					&& le.m_20186_() == ie.m_20186_() && le.m_20189_() == ie.m_20189_()) {
				event.setCanceled(true);
				return;
			}
		}
	}

	@SubscribeEvent
	public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
		// The list is cleared at the end of each server tick, so it never holds dead entities past
		// the tick they died in.
		if (event.phase == TickEvent.Phase.END) DYING_SAGE.clear();
	}

	/**
	 * A mob counts as a summon by its tag or by a non-empty owner key. isTamedBy blanks a stale
	 * owner key, after which an untagged mob no longer counts.
	 */
	public static boolean isSageMob(LivingEntity le) {
		return le != null && !(le instanceof Player)
				&& (le.m_19880_().contains(TAG_SAGE_SUMMON)
						|| !le.getPersistentData().m_128461_(K_TAME_OWNER).isEmpty());
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer sp)) return;
		try {
			tickPlayer(sp);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial tick failed (crash prevented)", t);
		}
	}

	private static void tickPlayer(ServerPlayer sp) {
		CompoundTag d = sp.getPersistentData();

		// Rage penalty countdown (applies whether or not rage itself is active).
		int pen = d.m_128451_(K_PENALTY);
		// Penalty and cooldown count down before the active check, so they keep running while no
		// mode is on.
		if (pen > 0) {
			d.m_128405_(K_PENALTY, pen - 1);
			if (sp.f_19797_ % 20 == 0) {
				sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false)); // Slowness 3
				sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 2, false, false)); // Weakness 3
			}
			if (pen - 1 <= 0) sp.m_5661_(Component.m_237113_("§aYou recovered from the backlash."), false);
		}
		// Global cooldown countdown.
		int cd = d.m_128451_(K_COOLDOWN);
		if (cd > 0) {
			d.m_128405_(K_COOLDOWN, cd - 1);
			if (cd - 1 <= 0) {
				sp.m_5661_(Component.m_237113_("§aSpecial ready again."), false);
			}
		}

		if (!isActive(sp)) return;
		String mode = modeOf(sp);

		// left is the value after this tick, and the shown seconds are left / 20 rounded down. For
		// example, 6000 ticks becomes 5999 and shows 299s.
		int left = d.m_128451_(K_TICKS) - 1;
		d.m_128405_(K_TICKS, left);

		// Healing Field: one pulse per second.
		if (M_HEAL_AREA.equals(mode) && sp.f_19797_ % 20 == 0) healArea(sp);

		// Tame: run the emerge animation while a summon is pending, afterwards end the mode
		// once the tamed creature is gone.
		if (M_TAME.equals(mode)) {
			// This is an else branch because K_TAME stays empty until emergeTick spawns the mob. A
			// findTamed check during the animation would end the mode at once.
			if (d.m_128441_(K_SUMMON)) {
				// Returning here skips the countdown message and the expiry check. emergeTick has
				// already cleared the mode, so endMode would start a cooldown and drain cursed
				// energy for a summon that never appeared.
				if (!emergeTick(sp, d)) return; // summon failed → mode ended, nothing materialized
			} else if (sp.f_19797_ % 20 == 0) {
				Mob tamed = findTamed(sp);
				// findTamed looks only in the caster's current level. A creature left in another
				// level, or unloaded, also ends the mode.
				if (tamed == null || !tamed.m_6084_()) {
					endMode(sp, mode);
					return;
				}
			}
		}

		if (sp.f_19797_ % 20 == 0) {
			sp.m_5661_(Component.m_237113_("§6" + abilityName(ProfessionSystem.professionOf(sp)) + " §7" + (left / 20) + "s"), true);
		}

		// Expiry runs after this tick's effects, so the last tick still heals and is still shown.
		if (left <= 0) {
			endMode(sp, mode);
		}
	}

	// ===== healarea =====

	/** One Healing Field pulse: RCT-heal every living entity in the configured radius
	 *  (see {@link HealerAllyHealing}), then show particles. */
	private static void healArea(ServerPlayer sp) {
		// A radius of 0 or less turns the field off. The box is a cube around the caster's block,
		// not a sphere, so radius 8 covers 17 blocks per side.
		double radius = cfg("special_healarea_radius", 8.0);
		if (radius <= 0) return;
		AABB box = new AABB(sp.m_20183_()).m_82400_(radius);
		List<LivingEntity> nearby = sp.m_9236_().m_45976_(LivingEntity.class, box);
		for (LivingEntity le : nearby) {
			if (le == null || !le.m_6084_()) continue;
			// The caster is healed too. The flag is true only for allies other than the caster.
			HealerAllyHealing.rctHeal(sp, le, le != sp && isAlly(sp, le));
		}
		if (sp.m_9236_() instanceof ServerLevel sl) {
			// Particle spread is 0.4 × radius, which is 3.2 blocks at the default 8.
			sl.m_8767_(ParticleTypes.f_123750_, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), 3, radius * 0.4, 0.5, radius * 0.4, 0.0);
		}
	}

	/** Allies = the caster, their clan, their owned and tamed creatures, and entities sharing a non-zero friend_num. */
	public static boolean isAlly(Player caster, LivingEntity entity) {
		if (entity == caster) return true;
		if (entity instanceof Player other) {
			try {
				// Players count as allies only through a shared clan. Any failure in the clan
				// lookup counts as not allied.
				return ClanManager.areInSameClan(caster.m_20148_(), other.m_20148_());
			} catch (Throwable ignored) { return false; }
		}
		if (entity instanceof OwnableEntity o && caster.m_20148_().equals(o.m_21805_())) return true;
		if (isTamedBy(entity, caster)) return true;
		double mine = caster.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 means none and never matches.
		return mine != 0 && mine == entity.getPersistentData().m_128459_("friend_num");
	}

	/** True if the mob is the owner's current tamed creature; a stale owner mark is cleared. */
	private static boolean isTamedBy(Entity mob, Entity owner) {
		if (mob == null || owner == null) return false;
		String marked = mob.getPersistentData().m_128461_(K_TAME_OWNER);
		// Only a mark naming this exact owner gets past this check. A mark naming someone else is
		// left alone.
		if (marked == null || marked.isEmpty() || !marked.equals(owner.m_20149_())) return false;
		if (owner instanceof Player op && M_TAME.equals(modeOf(op)) && isActive(op)
				&& mob.m_20149_().equals(op.getPersistentData().m_128461_(K_TAME))) {
			return true;
		}
		// Side effect: a mark naming this owner is blanked when the owner is not currently taming
		// this mob, so later checks treat the mob as ordinary.
		mob.getPersistentData().m_128359_(K_TAME_OWNER, "");
		return false;
	}

	// ===== rage / blackmagic damage =====

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingHurt(LivingHurtEvent event) {
		try {
			hurtHook(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ProfessionSpecial hurt-hook failed (crash prevented)", t);
		}
	}

	private static void hurtHook(LivingHurtEvent event) {
		LivingEntity victim = event.getEntity();
		if (victim == null || victim.m_9236_().m_5776_()) return;
		Entity attacker = event.getSource() != null ? event.getSource().m_7639_() : null;
		// The direct entity is checked apart from the attacker because a harmless hole is the
		// direct source of its hits. That check runs before any multiplier or drain.
		Entity direct = event.getSource() != null ? event.getSource().m_7640_() : null;
		// Black Magic holes only pull, never damage.
		if (direct != null && direct.getPersistentData().m_128471_(K_HARMLESS_HOLE)) {
			event.setCanceled(true);
			return;
		}
		// A tamed creature and its owner cannot hurt each other.
		if (attacker != null && (isTamedBy(victim, attacker) || isTamedBy(attacker, victim))) {
			event.setCanceled(true);
			return;
		}
		// Victim multipliers apply before attacker multipliers, and the two stack. A raging player
		// hitting a raging player turns 10 damage into 10 × 0.5 × 2.5 = 12.5. Active rage takes
		// precedence over the penalty for the same player.
		if (victim instanceof ServerPlayer vp) {
			if (M_RAGE.equals(modeOf(vp)) && isActive(vp)) {
				event.setAmount((float) (event.getAmount() * cfg("special_rage_damage_taken_mult", 0.5)));
			} else if (penaltyLeft(vp) > 0) {
				event.setAmount((float) (event.getAmount() * cfg("special_rage_penalty_taken_mult", 1.5)));
			}
		}
		if (attacker instanceof ServerPlayer ap) {
			if (M_RAGE.equals(modeOf(ap)) && isActive(ap)) {
				event.setAmount((float) (event.getAmount() * cfg("special_rage_damage_mult", 2.5)));
			} else if (penaltyLeft(ap) > 0) {
				event.setAmount((float) (event.getAmount() * cfg("special_rage_penalty_damage_mult", 0.3)));
			}
			// The drain is added after all multipliers, so it is not scaled. With the default of
			// 10, a 10-damage hit becomes 20 and the attacker heals 10.
			if (M_BLACK_MAGIC.equals(modeOf(ap)) && isActive(ap)) {
				float drain = (float) cfg("special_blackmagic_drain", 10.0);
				if (drain > 0.0F) {
					event.setAmount(event.getAmount() + drain);
					ap.m_5634_(drain);
				}
				// The roll happens once per hit. At the default 0.1, about one hit in ten spawns a
				// hole.
				if (Math.random() < cfg("special_blackmagic_hole_chance", 0.1)) {
					spawnHarmlessHole(ap, victim);
				}
			}
		}
	}

	/** Spawn a small black hole above the target that pulls nearby enemies for a few seconds, then collapses. */
	private static void spawnHarmlessHole(ServerPlayer owner, LivingEntity near) {
		if (!(owner.m_9236_() instanceof ServerLevel sl)) return;
		Blackhole3dEntity hole = JujutsucraftaddonModEntities.BLACKHOLE_3D.get().m_20615_(sl);
		if (hole == null) return;
		hole.m_7678_(near.m_20185_(), near.m_20186_() + 1.0, near.m_20189_(), 0.0F, 0.0F);
		hole.setRenderScale(HOLE_SCALE);
		hole.getPersistentData().m_128379_(K_HARMLESS_HOLE, true);
		hole.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
		sl.m_7967_(hole);
		hole.setState(1);
		// Beats fire every 2 ticks, from tick 0 to tick 58. The hole collapses at 60 and is
		// removed at 72, so pulling stops just before the collapse.
		for (int beat = 0; beat < HOLE_PULL_BEATS; beat++) {
			JujutsucraftaddonMod.queueServerWork(beat * 2, () -> pullNearby(owner, hole));
		}
		JujutsucraftaddonMod.queueServerWork(60, () -> {
			// This is skipped if the hole is already gone.
			if (!hole.m_213877_()) hole.setState(2);
		});
		JujutsucraftaddonMod.queueServerWork(72, () -> {
			if (!hole.m_213877_()) hole.m_146870_();
		});
	}

	/** One pull beat: nudge valid non-allied enemies around the hole towards its center. */
	private static void pullNearby(ServerPlayer owner, Blackhole3dEntity hole) {
		// Each queued beat rechecks the hole and the owner, since either may be removed between
		// beats.
		if (!hole.m_6084_() || owner.m_213877_()) return;
		if (!(hole.m_9236_() instanceof ServerLevel sl)) return;
		Vec3 center = hole.m_20182_();
		List<LivingEntity> pulled = sl.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(HOLE_PULL_RADIUS),
				t -> t != null && t.m_6084_() && t != owner && !(t instanceof Blackhole3dEntity)
						&& !(t instanceof Mob mob && mob.m_21525_())
						&& !isAlly(owner, t) && AwakeningTargetFilter.isValidEnemyTarget(owner, t));
		for (LivingEntity le : pulled) {
			Vec3 pull = center.m_82546_(le.m_20182_());
			// Targets within 0.8 blocks of the center are left in place. This also keeps normalize
			// away from a near-zero vector.
			if (pull.m_82553_() < 0.8) continue;
			le.m_20256_(le.m_20184_().m_82549_(pull.m_82541_().m_82490_(HOLE_PULL_STRENGTH)));
			le.f_19864_ = true;
		}
	}

	// ===== tame =====

	/** Type existence + kill history + throwaway-probe creation. Returns the type, or null after
	 *  messaging the player. */
	private static EntityType<?> summonableType(ServerPlayer sp, ServerLevel sl, String id) {
		// An id that does not parse gives null and the same "no longer exists" message.
		ResourceLocation rl = ResourceLocation.m_135820_(id);
		EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
		if (type == null) {
			sp.m_5661_(Component.m_237113_("§cThat creature no longer exists."), true);
			return null;
		}
		int kills;
		// A failing stat lookup counts as zero kills.
		try { kills = sp.m_8951_().m_13015_(Stats.f_12986_.m_12902_(type)); }
		catch (Throwable t) { kills = 0; }
		if (kills <= 0) {
			sp.m_5661_(Component.m_237113_("§cYou have never killed that creature."), true);
			return null;
		}
		// Creation probe: check now that the type builds a Mob, so a failure is a message
		// instead of a broken summon later.
		Mob probe = createMob(sl, type);
		if (probe == null) {
			sp.m_5661_(Component.m_237113_("§cThat creature cannot be summoned."), true);
			return null;
		}
		probe.m_146870_(); // the probe never enters the world
		return type;
	}

	private static Mob createMob(ServerLevel sl, EntityType<?> type) {
		Entity e;
		try {
			e = type.m_20615_(sl);
		} catch (Throwable ignored) {
			e = null;
		}
		// A created entity that is not a Mob is discarded so it does not linger.
		if (e instanceof Mob m) return m;
		if (e != null) e.m_146870_();
		return null;
	}

	/** Advance the emerge animation one tick; materialize the mob at the end. Returns false on
	 *  materialization failure (mode already torn down + messaged). */
	private static boolean emergeTick(ServerPlayer sp, CompoundTag d) {
		CompoundTag w = d.m_128469_(K_SUMMON);
		int t = w.m_128451_("t");
		double x = w.m_128459_("x"), y = w.m_128459_("y"), z = w.m_128459_("z");
		ServerLevel sl = sp.m_284548_();
		if (t < 10) {
			// Swelling shadow: flat smoke plus expanding rings around the landing point.
			sl.m_8767_(ParticleTypes.f_123765_, x, y, z, 40, 0.5, 0.0, 0.5, 0.0);
			if (t == 4) ProfessionSpecial.shadowRipple(sl, x, y, z, 0.7, 12, 1.5);
			if (t == 9) ProfessionSpecial.shadowRipple(sl, x, y, z, 1.2, 16, 1.8);
		} else if (t < EMERGE_TICK) {
			sl.m_8767_(ParticleTypes.f_123765_, x, y, z, 40, 0.5, 0.5, 0.5, 0.0);
		}
		// t starts at 1 at activation. Ticks 1 to 9 swell and ticks 10 to 14 rise, so the mob
		// appears on the 15th tick of tame mode. The mode timer is already counting down during
		// this.
		if (t < EMERGE_TICK) {
			w.m_128405_("t", t + 1);
			d.m_128365_(K_SUMMON, w);
			return true;
		}
		// Burst.
		sl.m_8767_(ParticleTypes.f_123765_, x, y, z, 40, 0.5, 0.5, 0.5, 0.25);
		d.m_128473_(K_SUMMON);
		ResourceLocation rl = ResourceLocation.m_135820_(w.m_128461_("id"));
		EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
		// The dimension recorded at activation must match the caster's current level. After a
		// dimension change the summon fails instead of spawning elsewhere.
		boolean boxok = type != null & sl.m_46472_().m_135782_().toString().equals(w.m_128461_("dim"));
		Mob ok = boxok ? createMob(sl, type) : null;
		if (ok != null) {
			ok.m_7678_(x, y, z, sp.m_146908_(), 0.0F);
			ok.getPersistentData().m_128359_(K_TAME_OWNER, sp.m_20149_());
			ok.m_20049_(TAG_SAGE_SUMMON);
			// A spawn that is refused or removed at once counts as a failure, so K_TAME is never
			// set to a mob that is not in the world.
			if (!sl.m_7967_(ok) || ok.m_213877_()) ok = null;
		}
		// Unlike endMode, a failed summon sets no cooldown and no penalty, and it leaves cursed
		// energy untouched.
		if (ok == null) {
			// Summon failed: end the mode without a cooldown.
			d.m_128359_(K_MODE, M_NONE);
			d.m_128405_(K_TICKS, 0);
			d.m_128473_(K_TAME);
			sp.m_5661_(Component.m_237113_("§cThat creature cannot be summoned here."), true);
			return false;
		}
		// K_TAME is written only after a successful spawn. onLivingTick despawns any tagged mob
		// whose UUID does not match this value.
		d.m_128359_(K_TAME, ok.m_20149_());
		// Clear any combat target and leash state the fresh mob may carry.
		try { ok.m_6710_(null); ok.m_21530_(); } catch (Throwable ignored) {}
		sp.m_5661_(Component.m_237113_("§6* " + abilityName("Sage") + " §aACTIVE"), false);
		return true;
	}

	/** Remove a tamed creature with a shadow effect scaled to its hitbox. */
	private static void despawnTamed(LivingEntity le) {
		if (le.m_213877_()) return;
		if (le.m_9236_() instanceof ServerLevel sl) {
			float h = le.m_20206_(), w = le.m_20205_();
			double x = le.m_20185_(), y = le.m_20186_(), z = le.m_20189_();
			// Smoke amount scales with hitbox volume, capped at 300, followed by two rings.
			int amount = (int) (10.0F * h * w * w);
			// The particle count is 10 × height × width², capped at 300. A mob 1.8 high and 0.6
			// wide gives 6.
			sl.m_8767_(ParticleTypes.f_123765_, x, y + 0.5 * h, z, Math.min(amount, 300), 0.2 * w, 0.2 * h, 0.2 * w, 0.0);
			shadowRipple(sl, x, y, z, 0.4, 10, 1.4);
			// The coordinates were copied beforehand because the entity is discarded before this
			// second ring runs 5 ticks later.
			JujutsucraftaddonMod.queueServerWork(5, () -> shadowRipple(sl, x, y, z, 0.9, 14, 1.8));
		}
		le.m_146870_();
	}

	/** Shadow ripple particles moving outward from a horizontal ring. */
	private static void shadowRipple(ServerLevel sl, double x, double y, double z, double rad, int cnt, double spd) {
		for (int i = 0; i < cnt; i++) {
			double a = 2.0 * Math.PI * i / cnt;
			sl.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
					x + Math.cos(a) * rad, y + 0.05, z + Math.sin(a) * rad, 1,
					Math.cos(a) * spd, 0.0, Math.sin(a) * spd, 0.0);
		}
	}

	/** First of 8 evenly spaced spots 2 blocks around the caster where the type's box is free;
	 *  the caster's own position when none is. */
	private static Vec3 freeSpotNear(ServerLevel sl, ServerPlayer sp, EntityType<?> t) {
		Vec3 c = sp.m_20182_();
		for (int i = 0; i < 8; i++) {
			double a = Math.PI * i / 4.0;
			double x = c.f_82479_ + Math.cos(a) * 2.0, z = c.f_82481_ + Math.sin(a) * 2.0;
			// Angles step by 45° starting on +x, and y stays at the caster's feet level.
			if (sl.m_45772_(t.m_20585_(x, c.f_82480_, z))) return new Vec3(x, c.f_82480_, z);
		}
		// The fallback position is not checked for free space.
		return c;
	}

	private static Mob findTamed(ServerPlayer sp) {
		String uuid = sp.getPersistentData().m_128461_(K_TAME);
		if (uuid == null || uuid.isEmpty()) return null;
		if (sp.m_9236_() instanceof ServerLevel sl) {
			try {
				// A malformed stored UUID returns null, which callers treat as the creature being
				// gone.
				Entity e = sl.m_8791_(UUID.fromString(uuid));
				return e instanceof Mob m ? m : null;
			} catch (Throwable t) { return null; }
		}
		return null;
	}

	/** Drain all cursed energy by queueing a change of minus the current amount. */
	private static void zeroCursedEnergy(ServerPlayer sp) {
		try {
			double held = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;
			// The drain is queued as a change of minus the held amount, then synced. If the
			// capability is absent, nothing changes.
			sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						cap.PlayerCursePowerChange = -held;
						cap.syncPlayerVariables(sp);
					});
		} catch (Throwable ignored) {}
	}

	// ===== config =====
	private static double cfg(String key, double def) { return ProfessionSystem.cfg(key, def); }
	/**
	 * Config seconds become ticks, never fewer than 1. For example, 300 s gives 6000 ticks, and
	 * 0.02 s rounds to 0 and is raised to 1.
	 */
	private static int secs(String key, int defSeconds) { return (int) Math.max(1, Math.round(cfg(key, defSeconds) * 20.0)); }
}
