package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

public final class TodoSwapHelper {
	/**
	 * These NBT keys are written onto item entities by prepareItemTarget; the deadline key holds
	 * the current game time plus the protection ticks.
	 */
	public static final String SWAP_ITEM_FLAG = "jjku_todo_swap_target";
	public static final String SWAP_ITEM_DEADLINE = "jjku_todo_swap_deadline";
	/**
	 * 200 ticks is 10 seconds at 20 ticks per second; it is used both as the pickup delay and as
	 * the deadline offset.
	 */
	public static final int SWAP_ITEM_PROTECTION_TICKS = 200;

	/**
	 * Forge entity-type tags: NOT_LIVING rejects non-item candidates in commonSwapTargetAllows,
	 * and RANGED_AMMO qualifies projectile targets.
	 */
	private static final TagKey<EntityType<?>> NOT_LIVING = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "not_living"));
	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));

	private static final String SWAP_CD_KEY = "jjku_todo_swap_cd_until";
	private static final String BOOGIE_LOCK_KEY = "jjku_todo_boogie_lock_until";
	/**
	 * 6000 ticks is 5 minutes at 20 ticks per second.
	 */
	private static final long BOOGIE_LOCK_TICKS = 6000L;
	private static final String COUNTER_ROLL_KEY = "jjku_todo_counter_roll_until";

	private TodoSwapHelper() {
	}

	public static double normalRange() {
		return GameChangeManager.getValueInt("todo_swap_range", 30);
	}

	public static double vibraslapRange() {
		// The result is capped at 64 blocks: with the defaults, 30 * 2 = 60 stays as is, while a
		// range of 40 gives 80, which is cut to 64.
		return Math.min(64.0, normalRange() * GameChangeManager.getValue("todo_vibraslap_range_mult", 2.0));
	}

	public static double swapRange(Entity entity) {
		return hasVibraslap(entity) ? vibraslapRange() : normalRange();
	}

	public static boolean hasVibraslap(Entity entity) {
		return entity instanceof LivingEntity living
				&& (living.m_21205_().m_150930_(JujutsucraftaddonModItems.VIBRASLAP.get())
						|| living.m_21206_().m_150930_(JujutsucraftaddonModItems.VIBRASLAP.get()));
	}

	public static int swapCooldownTicks() {
		return GameChangeManager.getValueInt("todo_swap_cd", 20);
	}

	/**
	 * The lock is checked before the vibraslap, so a vibraslap holder stays blocked while locked.
	 * A missing deadline key reads as 0, which means no cooldown.
	 */
	public static boolean isSwapOnCooldown(Entity entity) {
		if (entity == null)
			return false;
		if (isBoogieWoogieLocked(entity))
			return true;
		if (hasVibraslap(entity))
			return false;
		return entity.m_9236_().m_46467_() < entity.getPersistentData().m_128454_(SWAP_CD_KEY);
	}

	public static void startSwapCooldown(Entity entity) {
		int ticks = swapCooldownTicks();
		// A cooldown config of zero or less turns the cooldown off, and vibraslap holders never
		// get a deadline recorded.
		if (entity == null || ticks <= 0 || hasVibraslap(entity))
			return;
		// Example: at game time 1000 with the default of 20, the deadline is 1020, so
		// isSwapOnCooldown returns true until time 1020.
		entity.getPersistentData().m_128356_(SWAP_CD_KEY, entity.m_9236_().m_46467_() + ticks);
	}

	public static void startBoogieWoogieLock(Entity entity) {
		// Client-side levels are skipped. The lock goes through persistedData, so for players it
		// sits in the PlayerPersisted sub-compound, not the root.
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		persistedData(entity).m_128356_(BOOGIE_LOCK_KEY, entity.m_9236_().m_46467_() + BOOGIE_LOCK_TICKS);
	}

	public static boolean isBoogieWoogieLocked(Entity entity) {
		return entity != null
				&& entity.m_9236_().m_46467_() < persistedData(entity).m_128454_(BOOGIE_LOCK_KEY);
	}

	public static long boogieWoogieLockSeconds(Entity entity) {
		if (entity == null)
			return 0L;
		long remaining = persistedData(entity).m_128454_(BOOGIE_LOCK_KEY) - entity.m_9236_().m_46467_();
		// Rounds up to whole seconds: 21 ticks remaining gives (21 + 19) / 20 = 2, and an expired
		// or missing lock gives 0.
		return Math.max(0L, (remaining + 19L) / 20L);
	}

	/**
	 * Players get a nested PlayerPersisted compound (tag type 10), created on first access; all
	 * other entities use their root persistent data.
	 */
	private static CompoundTag persistedData(Entity entity) {
		if (entity instanceof Player player) {
			CompoundTag root = player.getPersistentData();
			if (!root.m_128425_("PlayerPersisted", 10))
				root.m_128365_("PlayerPersisted", new CompoundTag());
			return root.m_128469_("PlayerPersisted");
		}
		return entity.getPersistentData();
	}

	public static int counterChancePercent() {
		return GameChangeManager.getValueInt("todo_counter_chance", 5);
	}

	public static int counterRollWindowTicks() {
		return GameChangeManager.getValueInt("todo_counter_window", 200);
	}

	/**
	 * Allows at most one roll per window: the first call after the deadline sets the next
	 * deadline, then rolls. The window is clamped to at least 1 tick so the deadline always moves
	 * forward. With the defaults this gives a 5% chance once per 200 ticks. The deadline is kept
	 * in root persistent data, not in persistedData.
	 */
	public static boolean rollCounterOnce(Entity entity) {
		if (entity == null || entity.m_9236_().m_5776_())
			return false;
		long now = entity.m_9236_().m_46467_();
		if (now < entity.getPersistentData().m_128454_(COUNTER_ROLL_KEY))
			return false;
		entity.getPersistentData().m_128356_(COUNTER_ROLL_KEY, now + Math.max(1, counterRollWindowTicks()));
		// Math.random() * 100 falls in [0, 100), so a chance of 5 succeeds for values below 5.
		return Math.random() * 100.0 < counterChancePercent();
	}

	/**
	 * Only players qualify: either technique slot must equal 20 and the addon InfusedDomain flag
	 * must be set. A missing capability falls back to fresh default variables.
	 */
	public static boolean isTodoExtensionActive(Entity entity) {
		if (entity instanceof Player player) {
			JujutsucraftModVariables.PlayerVariables jjcVars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			if (jjcVars.PlayerCurseTechnique != 20.0 && jjcVars.PlayerCurseTechnique2 != 20.0)
				return false;
			return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		}
		return false;
	}

	public static boolean isDirectSwapTarget(Entity caster, Entity candidate) {
		return isSwappable(caster, candidate);
	}

	/**
	 * Unlike isSwappable, point targeting accepts only charged item entities and server players;
	 * any other living entity is rejected.
	 */
	public static boolean isPointEntityTarget(ServerPlayer caster, Entity candidate) {
		if (caster == null || candidate == null || candidate == caster)
			return false;
		if (candidate instanceof net.minecraft.world.entity.item.ItemEntity) {
			return JJKURCursedEnergy.hasCharge(candidate) && commonSwapTargetAllows(caster, candidate);
		}
		return candidate instanceof ServerPlayer && commonSwapTargetAllows(caster, candidate);
	}

	public static boolean canSwapEntityNow(Entity entity) {
		// The entity must be alive, not riding, not being ridden, and have no fall distance built
		// up.
		return entity != null && entity.m_6084_() && !entity.m_20159_() && !entity.m_20160_() && entity.f_19789_ <= 0.0f;
	}

	public static boolean isProjectileSwapTarget(Entity caster, Entity candidate) {
		// Projectiles need the ranged_ammo tag and cursed energy, and they bypass
		// commonSwapTargetAllows.
		return candidate != null && candidate != caster && candidate.m_6084_()
				&& candidate.m_6095_().m_204039_(RANGED_AMMO) && JJKURCursedEnergy.hasCursedEnergy(candidate);
	}

	public static boolean isAttackSwapTarget(Entity caster, Entity candidate) {
		return isSwappable(caster, candidate);
	}

	public static List<Entity> findDirectTargets(Entity caster, double radius) {
		// Inflating the bounding box on every side makes a box-shaped search area, not a sphere; a
		// negative radius is clamped to 0.
		AABB area = caster.m_20191_().m_82400_(Math.max(0.0, radius));
		return caster.m_9236_().m_6443_(Entity.class, area, candidate -> isSwappable(caster, candidate))
				.stream()
				.sorted(Comparator.comparingInt((Entity candidate) -> candidate instanceof net.minecraft.world.entity.item.ItemEntity ? 1 : 0)
						.thenComparingDouble(caster::m_20280_))
				.toList();
	}

	public static List<Integer> findDirectTargetIds(Entity caster, double radius) {
		return findDirectTargets(caster, radius).stream().map(Entity::m_19879_).toList();
	}

	public static void prepareItemTarget(Entity target) {
		if (target instanceof net.minecraft.world.entity.item.ItemEntity item) {
			// Sets the pickup delay, then tags the item with a flag and a deadline that use the
			// same 200-tick span.
			item.m_32010_(SWAP_ITEM_PROTECTION_TICKS);
			item.getPersistentData().m_128379_(SWAP_ITEM_FLAG, true);
			item.getPersistentData().m_128356_(SWAP_ITEM_DEADLINE, item.m_9236_().m_46467_() + SWAP_ITEM_PROTECTION_TICKS);
		}
	}

	/**
	 * Item entities need a charge, other non-living entities are rejected, and living entities
	 * need cursed energy.
	 */
	private static boolean isSwappable(Entity caster, Entity candidate) {
		if (candidate == null || candidate == caster)
			return false;
		if (candidate instanceof net.minecraft.world.entity.item.ItemEntity) {
			return JJKURCursedEnergy.hasCharge(candidate) && commonSwapTargetAllows(caster, candidate);
		}
		if (!(candidate instanceof LivingEntity))
			return false;
		return JJKURCursedEnergy.hasCursedEnergy(candidate) && commonSwapTargetAllows(caster, candidate);
	}

	private static boolean commonSwapTargetAllows(Entity caster, Entity candidate) {
		if (!canSwapEntityNow(candidate))
			return false;
		if (candidate instanceof ServerPlayer serverPlayer) {
			// Players in creative or spectator mode can never be targets.
			net.minecraft.world.level.GameType mode = serverPlayer.f_8941_.m_9290_();
			if (mode == net.minecraft.world.level.GameType.CREATIVE || mode == net.minecraft.world.level.GameType.SPECTATOR)
				return false;
		}
		// When the caster is a player, living targets must also pass the awakening enemy filter.
		if (caster instanceof Player player && candidate instanceof LivingEntity living
				&& !AwakeningTargetFilter.isValidEnemyTarget(player, living))
			return false;
		if (candidate instanceof LivingEntity livingTarget
				&& !domainAllowsSwap(caster, livingTarget))
			return false;
		// Item entities are exempt from the not_living tag check.
		return candidate instanceof net.minecraft.world.entity.item.ItemEntity
				|| !candidate.m_6095_().m_204039_(NOT_LIVING);
	}

	/**
	 * A caster outside a domain may only take targets that are also outside one. A caster inside a
	 * domain needs a target that is inside one too, or that has neutralization with an amplifier
	 * above 0. Example: the caster is in a domain and the target is not and has neutralization at
	 * amplifier 0, so the result is false.
	 */
	private static boolean domainAllowsSwap(Entity caster, LivingEntity target) {
		boolean casterInDomain = caster instanceof LivingEntity casterLiving
				&& casterLiving.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean targetInDomain = target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (!casterInDomain)
			return !targetInDomain;
		MobEffectInstance neutralization = target.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
		return targetInDomain || neutralization != null && neutralization.m_19564_() > 0;
	}
}
