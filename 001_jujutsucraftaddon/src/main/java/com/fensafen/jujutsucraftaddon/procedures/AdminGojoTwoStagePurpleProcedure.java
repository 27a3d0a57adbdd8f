/*
 * Runs a two-press area technique for an authorized player: a charge result spawns a row of purple
 * entities held in front of the player, and a later press launches them all along the look
 * direction. The player's persistent data holds the cast state (phase, a random per-cast token,
 * start tick, expected entity count, spacing, charge progress and the spawned UUIDs), and each
 * entity carries the same token and its owner UUID. `tickPlayer` and `tickPurple` run every tick
 * from outside this class. They keep the row positioned, collapse it when it is incomplete or the
 * owner changes slot, and remove entities once the flight lifetime ends. Cursed energy and
 * cooldown are charged only in `formRow` and `fire`, after every check for that stage has passed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Admin Gojo's Hollow Purple.
 *
 * <p>Every cast is one two-press technique:</p>
 * <ol>
 *   <li>first press charges and then forms a complete tracked purple row held in front of the player;</li>
 *   <li>second press fires the row; it is removed when the flight lifetime expires.</li>
 * </ol>
 */
public final class AdminGojoTwoStagePurpleProcedure {
/**
 * Marker flag written on every spawned purple; other checks here use it to recognise entities this
 * procedure owns.
 */
public static final String NBT_ADMIN_PURPLE = "adminPurple";
/**
 * Charge progress in the range 0 to 1, stored both on the player and on each spawned purple.
 */
public static final String NBT_CHARGE_PROGRESS = "jjku_admin_gojo_purple_charge_progress";

	private static final String NBT_PHASE = "jjku_admin_gojo_purple_sequence_phase";
	private static final String NBT_TOKEN = "jjku_admin_gojo_purple_sequence_token";
	private static final String NBT_STARTED_AT = "jjku_admin_gojo_purple_started_at";
	private static final String NBT_EXPECTED_COUNT = "jjku_admin_gojo_purple_count";
	private static final String NBT_ENTITY_UUIDS = "jjku_admin_gojo_purple_entities";
	private static final String NBT_ENTITY_TOKEN = "jjku_admin_gojo_purple_entity_token";
	private static final String NBT_ROW_INDEX = "jjku_admin_gojo_purple_row_index";
	private static final String NBT_ROW_SPACING = "jjku_admin_gojo_purple_row_spacing";
	private static final String NBT_FIRED = "jjku_admin_gojo_purple_fired";
	/**
	 * Phase 0 (an absent key also reads as 0) means idle, 1 means the row is formed and waiting
	 * for the fire press, and 2 means the row has been fired and is in flight.
	 */
	private static final int PHASE_WAITING = 1;
	private static final int PHASE_FIRED = 2;
	/**
	 * Upper bound on purples per side, so a row holds at most 20 entities whatever the config
	 * says.
	 */
	private static final int MAX_PER_SIDE = 10;
	private static final String PURPLE_ID = "gojo_hollow_purple";

	private AdminGojoTwoStagePurpleProcedure() {}

	public static void activate(LevelAccessor world, Entity entity) {
		if (!(world instanceof ServerLevel level) || !(entity instanceof ServerPlayer player)
				|| !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(player)) return;
		// A press in phase 2 (in flight) matches neither branch and is ignored until the state is
		// cleared.
		int phase = player.getPersistentData().m_128451_(NBT_PHASE);
		if (phase == PHASE_WAITING) fire(level, player);
		else if (phase == 0) AdminGojoCanonicalAbilitiesProcedure.beginPurpleCharge(world, player);
	}

public static void releaseChargedRow(ServerLevel level, ServerPlayer player, double chargeProgress) {
	// A release while any phase is active does nothing, so a second row cannot be formed over one
	// that is waiting or in flight.
	if (level != null && player != null && !hasState(player))
		formRow(level, player, clamp01(chargeProgress));
}
	/** Total visible bar cost: immediate row plus the minimum fire charge. */
public static double effectiveBarCost() { return effectiveStageOneCost() + effectiveFireCost(0.0); }
public static double effectiveStageOneCost() { return stageCost("admin_gojo.purple.stage1_ce_cost", 20.0); }
/**
 * The cost rises linearly with charge; with the fallbacks and a multiplier of 1, a charge of 0.5
 * costs 200 + 400 × 0.5 = 400.
 */
public static double effectiveFireCost(double chargeProgress) {
	return Math.max(0.0, chargedValue("admin_gojo.purple.fire_ce_cost_min", 200.0,
			"admin_gojo.purple.fire_ce_cost_max", 600.0, chargeProgress) * GameChangeManager.getCECostMult(PURPLE_ID));
}

/**
 * Checked before a charge starts, so a player who cannot afford stage one, or who is on cooldown,
 * never begins charging.
 */
static boolean canBeginRowCharge(ServerPlayer player) {
	return player != null && !hasState(player) && canStartStage(player, effectiveStageOneCost());
}

	public static void tickPlayer(ServerLevel level, ServerPlayer player) {
		CompoundTag playerData = player.getPersistentData();
		int phase = playerData.m_128451_(NBT_PHASE);
		// Idle players return early, so the per-tick cost stays small for everyone not casting.
		if (phase == 0) return;
		if (!player.m_6084_() || !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(player)) {
			clear(player);
			return;
		}
		// While waiting, switching the selected technique away from slot 12 cancels the row and
		// discards its entities.
		if (phase == PHASE_WAITING && selectedSlot(player) != 12) {
			clear(player);
			message(player, "§c✦ Purple preparation cancelled.");
			return;
		}
		String token = playerData.m_128461_(NBT_TOKEN);
		if (token.isEmpty()) { clear(player); return; }
		List<Entity> purples = trackedPurples(level, player, token);
		if (phase == PHASE_WAITING) {
			// The count is floored at 1, so a missing count can never match an empty list; any
			// lost, dead or foreign purple collapses the whole row.
			int expected = Math.max(1, playerData.m_128451_(NBT_EXPECTED_COUNT));
			if (purples.size() != expected) {
				clear(player);
				message(player, "§c✦ Purple row collapsed.");
				return;
			}
			double spacing = playerData.m_128459_(NBT_ROW_SPACING);
			for (Entity purple : purples) {
				// Each purple is re-placed every tick from its stored row index, so the row
				// follows the player's position and facing.
				holdAt(purple, rowPosition(player, purple.getPersistentData().m_128451_(NBT_ROW_INDEX), spacing));
				// Particles appear only on ticks divisible by 4 to limit particle traffic.
				if (level.m_46467_() % 4L == 0L) {
					level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE.get(),
							purple.m_20185_(), purple.m_20186_(), purple.m_20189_(), 1, 0.12, 0.12, 0.12, 0.01);
				}
			}
			return;
		}
		int lifetime = valueInt("admin_gojo.purple.flight_lifetime_ticks", 60);
		long age = Math.max(0L, level.m_46467_() - playerData.m_128454_(NBT_STARTED_AT));
		// In flight, the player state is cleared once the lifetime passes or every purple is gone;
		// `clear` also discards any purples still stored.
		if (purples.isEmpty() || age >= lifetime) clear(player);
	}

/**
 * Returns false only for entities without the admin flag and for fired purples still inside their
 * lifetime while the owner is in phase 2. Every other path has frozen or discarded the entity and
 * returns true.
 */
public static boolean tickPurple(Entity purple) {
	if (purple == null || !purple.getPersistentData().m_128471_(NBT_ADMIN_PURPLE)) return false;
	// On a level that is not a server level the entity is left untouched but still reported as
	// handled.
	if (!(purple.m_9236_() instanceof ServerLevel level)) return true;
	CompoundTag data = purple.getPersistentData();
	ServerPlayer owner = owner(level, data.m_128461_("OWNER_UUID"));
	String token = data.m_128461_(NBT_ENTITY_TOKEN);
	// A token mismatch means the entity belongs to an older cast that has since been cleared or
	// replaced, so it removes itself.
	if (owner == null || !owner.m_6084_() || token.isEmpty()
			|| !token.equals(owner.getPersistentData().m_128461_(NBT_TOKEN))) {
		purple.m_146870_();
		return true;
	}
	// Before firing, each tick re-zeroes velocity and gravity so the entity stays where `holdAt`
	// put it.
	if (!data.m_128471_(NBT_FIRED)) {
		purple.m_20242_(true);
		purple.f_19794_ = true;
		purple.m_20256_(Vec3.f_82478_);
		purple.f_19864_ = true;
		return true;
	}
	// Age is measured from the fire tick written into the entity by `fire`, not from when it was
	// formed.
	long age = Math.max(0L, level.m_46467_() - data.m_128454_(NBT_STARTED_AT));
	int lifetime = valueInt("admin_gojo.purple.flight_lifetime_ticks", 60);
	if (age < lifetime && owner.getPersistentData().m_128451_(NBT_PHASE) == PHASE_FIRED) return false;
	purple.m_146870_();
	return true;
}

	public static boolean hasState(ServerPlayer player) {
		return player != null && player.getPersistentData().m_128451_(NBT_PHASE) != 0;
	}

	public static void clearPreparation(ServerPlayer player) {
		// Clears only a waiting row; a fired row is left to finish its flight.
		if (player != null && player.getPersistentData().m_128451_(NBT_PHASE) == PHASE_WAITING) clear(player);
	}

	public static void clear(ServerPlayer player) {
		if (player == null) return;
		// Entities are discarded before the player data is removed, because the UUID list they are
		// found through lives in that data.
		discardStoredEntities(player);
		clearPlayerData(player.getPersistentData());
	}

	private static void formRow(ServerLevel level, ServerPlayer player, double chargeProgress) {
		double stageOneCost = effectiveStageOneCost();
		// Checks affordability again at release time, since cursed energy or cooldown may have
		// changed during the charge.
		if (!canStartStage(player, stageOneCost)) return;
		int perSide = Math.max(1, Math.min(MAX_PER_SIDE,
				valueInt("admin_gojo.purple.count_per_side", MAX_PER_SIDE)));
		double size = chargedValue("admin_gojo.purple.size_min", 6.0,
				"admin_gojo.purple.size_max", 20.0, chargeProgress);
		double configuredSpacing = chargedValue("admin_gojo.purple.spacing_min", 1.5,
				"admin_gojo.purple.spacing_max", 5.0, chargeProgress);
		// Spacing is kept at no less than a fifth of the size. At charge 0.5 the size is 6 + 14 ×
		// 0.5 = 13 and the configured spacing is 1.5 + 3.5 × 0.5 = 3.25, which beats 13 × 0.2 =
		// 2.6, so the spacing is 3.25.
		double spacing = Math.max(configuredSpacing, size * 0.2);
		String token = UUID.randomUUID().toString();
		List<Entity> created = new ArrayList<>();
		for (int side : new int[] {-1, 1}) {
			for (int ordinal = 0; ordinal < perSide; ordinal++) {
				// Row indices run from -perSide to -1 and from 1 to perSide; zero is never used,
				// so no purple sits on the centre line.
				int rowIndex = side * (ordinal + 1);
				Vec3 position = rowPosition(player, rowIndex, spacing);
				Entity purple = createPurple(level, player, position, token, rowIndex, size, chargeProgress);
				// If any spawn fails, every purple made so far is discarded and the method returns
				// before any player state is written or energy spent, so no partial row survives.
				if (purple == null || !level.m_7967_(purple)) {
					if (purple != null) purple.m_146870_();
					discardAll(created);
					message(player, "§c✦ Purple row failed to form.");
					return;
				}
				created.add(purple);
			}
		}

		// Player state is written only after all spawns succeed; the token written here is what
		// `trackedPurples` and `tickPurple` match against.
		CompoundTag playerData = player.getPersistentData();
		playerData.m_128405_(NBT_PHASE, PHASE_WAITING);
		playerData.m_128359_(NBT_TOKEN, token);
		playerData.m_128356_(NBT_STARTED_AT, level.m_46467_());
		playerData.m_128405_(NBT_EXPECTED_COUNT, created.size());
		playerData.m_128347_(NBT_CHARGE_PROGRESS, chargeProgress);
		playerData.m_128347_(NBT_ROW_SPACING, spacing);
		writeEntityUuids(playerData, created);

		// Energy and the short stage-one cooldown are applied last, so a failed formation costs
		// nothing.
		commitStage(player, stageOneCost, valueInt("admin_gojo.purple.stage1_cooldown_ticks", 10));
		for (Entity purple : created) {
			level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE.get(),
					purple.m_20185_(), purple.m_20186_(), purple.m_20189_(), 3, 0.18, 0.18, 0.18, 0.03);
		}
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.6F, 0.7F);
		message(player, "§5✦ Purple row formed. Press again to fire.");
	}

	private static void fire(ServerLevel level, ServerPlayer player) {
		CompoundTag playerData = player.getPersistentData();
		String token = playerData.m_128461_(NBT_TOKEN);
		List<Entity> purples = trackedPurples(level, player, token);
		int expected = Math.max(1, playerData.m_128451_(NBT_EXPECTED_COUNT));
		// The row must still be complete at fire time; if not, it is cleared without spending
		// anything.
		if (token.isEmpty() || purples.size() != expected) {
			clear(player);
			message(player, "§c✦ Purple row was incomplete and collapsed.");
			return;
		}

		double chargeProgress = clamp01(playerData.m_128459_(NBT_CHARGE_PROGRESS));
		double cost = effectiveFireCost(chargeProgress);
		// If the fire cost or cooldown check fails, the phase stays at waiting, so the row is kept
		// and the player can press again.
		if (!canStartStage(player, cost)) return;
		Vec3 direction = normalizedLook(player);
		// One velocity is shared by the whole row, so all purples fly in parallel along the look
		// direction; the fallback speed is 2.5.
		Vec3 power = direction.m_82490_(value("admin_gojo.purple.flight_speed", 2.5));
		long now = level.m_46467_();
		for (Entity purple : purples) {
			CompoundTag data = purple.getPersistentData();
			// Setting the fired flag and the start tick switches `tickPurple` from holding the
			// entity to counting down its flight.
			data.m_128379_(NBT_FIRED, true);
			data.m_128356_(NBT_STARTED_AT, now);
			data.m_128347_("cnt3", 1.0);
			data.m_128347_("cnt1", 9.0);
			data.m_128379_("betrayal", false);
			data.m_128347_("x_power", power.f_82479_);
			data.m_128347_("y_power", power.f_82480_);
			data.m_128347_("z_power", power.f_82481_);
		}
		// The player's start tick is reset to the fire tick, so `tickPlayer` measures the same
		// lifetime as each entity does.
		playerData.m_128405_(NBT_PHASE, PHASE_FIRED);
		playerData.m_128356_(NBT_STARTED_AT, now);
		// The fire cooldown grows with the charge stored at formation, from 200 to 600 ticks with
		// the fallbacks.
		commitStage(player, cost, chargedFireCooldown(chargeProgress));
		level.m_5594_(null, player.m_20183_(), JujutsucraftaddonModSounds.PURPLEFINAL.get(),
				SoundSource.PLAYERS, 2.0F, 1.0F);
		message(player, "§5✦ Hollow Purple");
	}

	private static Entity createPurple(ServerLevel level, ServerPlayer player, Vec3 position, String token,
			int rowIndex, double size, double chargeProgress) {
		// A null return from the spawn call is passed on to `formRow`, which treats it as a failed
		// formation.
		Entity purple = ((EntityType) JujutsucraftModEntities.PURPLE.get()).m_262451_(level, (CompoundTag) null,
				null, BlockPos.m_274446_(position), MobSpawnType.MOB_SUMMONED, false, false);
		if (purple == null) return null;
		purple.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_());
		SetRangedAmmoProcedure.execute(player, purple);
		CompoundTag data = purple.getPersistentData();
		data.m_128379_(NBT_ADMIN_PURPLE, true);
		data.m_128379_("Player", true);
		data.m_128379_("explode", false);
		data.m_128359_("OWNER_UUID", player.m_20149_());
		// The cast token and owner UUID tie this entity to one cast of one player;
		// `trackedPurples` and `tickPurple` both require them to match.
		data.m_128359_(NBT_ENTITY_TOKEN, token);
		data.m_128405_(NBT_ROW_INDEX, rowIndex);
		data.m_128347_(NBT_CHARGE_PROGRESS, chargeProgress);
		data.m_128347_("cnt6", chargedValue("admin_gojo.purple.cnt6_min", 0.0,
				"admin_gojo.purple.cnt6_max", 15.0, chargeProgress));
		data.m_128347_("skill", 215.0);
		data.m_128347_("size", size);
		// Power starts at zero while the row is held; `fire` writes the real flight vector.
		data.m_128347_("x_power", 0.0);
		data.m_128347_("y_power", 0.0);
		data.m_128347_("z_power", 0.0);
		purple.m_20256_(Vec3.f_82478_);
		purple.m_20242_(true);
		purple.f_19794_ = true;
		purple.m_20331_(true);
		if (purple instanceof LivingEntity living) {
			// Health and size are floored at 1 and 0.1, so a zero or negative config value cannot
			// produce a dead or zero-sized entity.
			double health = value("admin_gojo.purple.health", 12000.0);
			AttributeInstance healthAttribute = living.m_21051_(Attributes.f_22276_);
			if (healthAttribute != null) healthAttribute.m_22100_(Math.max(1.0, health));
			living.m_21153_((float) Math.max(1.0, health));
			AttributeInstance sizeAttribute = living.m_21051_(JujutsucraftModAttributes.SIZE.get());
			if (sizeAttribute != null) sizeAttribute.m_22100_(Math.max(0.1, size));
			living.m_6210_();
		}
		return purple;
	}

	private static Vec3 rowPosition(ServerPlayer player, int rowIndex, double spacing) {
		Vec3 look = player.m_20154_();
		Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
		// Looking nearly straight up or down leaves almost no horizontal look component, so
		// forward is rebuilt from the yaw instead.
		if (forward.m_82556_() < 1.0E-8) {
			double yaw = Math.toRadians(player.m_146908_());
			forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
		} else forward = forward.m_82541_();
		// The vector is turned 90 degrees in the horizontal plane to get the lateral axis of the
		// row.
		Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
		double side = Math.signum(rowIndex);
		double ordinal = Math.max(0.0, Math.abs(rowIndex) - 1.0);
		// Offsets sit at half-spacing steps from the centre. Index -1 gives -0.5 × spacing and
		// index 3 gives 2.5 × spacing, so neighbours on both sides of the centre stay one spacing
		// apart.
		double lateralOffset = side * (ordinal + 0.5) * spacing;
		// The row centre is 1.2 blocks above the player's position and 3 blocks ahead along the
		// flattened forward direction, using the fallbacks.
		Vec3 center = player.m_20182_()
				.m_82520_(0.0, value("admin_gojo.purple.row_height", 1.2), 0.0)
				.m_82549_(forward.m_82490_(value("admin_gojo.purple.row_forward_offset", 3.0)));
		return center.m_82549_(right.m_82490_(lateralOffset));
	}

	private static void holdAt(Entity purple, Vec3 position) {
		purple.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
				purple.m_146908_(), purple.m_146909_());
		purple.m_20256_(Vec3.f_82478_);
		purple.m_20242_(true);
		purple.f_19794_ = true;
		purple.f_19864_ = true;
		// Health is restored to its maximum every held tick, so damage taken while waiting never
		// kills a purple before it is fired.
		if (purple instanceof LivingEntity living) living.m_21153_(living.m_21233_());
	}

	private static List<Entity> trackedPurples(ServerLevel level, ServerPlayer player, String token) {
		List<Entity> result = new ArrayList<>();
		if (token == null || token.isEmpty()) return result;
		String ownerUuid = player.m_20149_();
		for (UUID uuid : storedEntityUuids(player.getPersistentData())) {
			// UUIDs are looked up only in the given level, so a stored purple in any other level
			// counts as missing.
			Entity entity = level.m_8791_(uuid);
			// All three checks are required, so a reused or foreign entity with the same UUID is
			// never counted as part of this row.
			if (entity != null && entity.m_6084_() && entity.getPersistentData().m_128471_(NBT_ADMIN_PURPLE)
					&& ownerUuid.equals(entity.getPersistentData().m_128461_("OWNER_UUID"))
					&& token.equals(entity.getPersistentData().m_128461_(NBT_ENTITY_TOKEN))) {
				result.add(entity);
			}
		}
		return result;
	}

	private static void discardStoredEntities(ServerPlayer player) {
		List<UUID> uuids = storedEntityUuids(player.getPersistentData());
		// Every level on the server is searched, because by the time of clearing the player may no
		// longer be in the level where the row was formed.
		for (ServerLevel level : player.f_8924_.m_129785_()) {
			for (UUID uuid : uuids) {
				Entity entity = level.m_8791_(uuid);
				if (entity != null && entity.getPersistentData().m_128471_(NBT_ADMIN_PURPLE)
						&& player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID")))
					entity.m_146870_();
			}
		}
	}

	private static void writeEntityUuids(CompoundTag playerData, List<Entity> entities) {
		ListTag list = new ListTag();
		for (Entity entity : entities) list.add(StringTag.m_129297_(entity.m_20149_()));
		playerData.m_128365_(NBT_ENTITY_UUIDS, list);
	}

	/**
	 * A missing key yields an empty list, so clearing a player with no stored row discards
	 * nothing.
	 */
	private static List<UUID> storedEntityUuids(CompoundTag playerData) {
		List<UUID> result = new ArrayList<>();
		// The list is read as string tags. Entries that do not parse as UUIDs are skipped rather
		// than failing the whole list.
		ListTag list = playerData.m_128437_(NBT_ENTITY_UUIDS, Tag.TAG_STRING);
		for (int index = 0; index < list.size(); index++) {
			try {
				result.add(UUID.fromString(list.m_128778_(index)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	private static void discardAll(List<Entity> entities) {
		for (Entity entity : entities) if (entity != null && entity.m_6084_()) entity.m_146870_();
	}

	/**
	 * Only player-side keys are removed; entity-side data stays, but the token mismatch makes
	 * stale purples discard themselves on their next tick.
	 */
	private static void clearPlayerData(CompoundTag data) {
		data.m_128473_(NBT_PHASE);
		data.m_128473_(NBT_TOKEN);
		data.m_128473_(NBT_STARTED_AT);
		data.m_128473_(NBT_EXPECTED_COUNT);
		data.m_128473_(NBT_ENTITY_UUIDS);
		data.m_128473_(NBT_ROW_SPACING);
		data.m_128473_(NBT_CHARGE_PROGRESS);
	}

	private static ServerPlayer owner(ServerLevel level, String ownerUuid) {
		if (ownerUuid == null || ownerUuid.isEmpty()) return null;
		try {
			// A malformed UUID string and an owner who is absent or not a server player both
			// produce null.
			return level.m_46003_(UUID.fromString(ownerUuid)) instanceof ServerPlayer owner ? owner : null;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static boolean isProtectedPurpleTarget(LevelAccessor world, Entity purple, Entity target) {
		if (purple == null || target == null || !purple.getPersistentData().m_128471_(NBT_ADMIN_PURPLE)) return false;
		// Purples never target each other, so a row does not destroy itself in flight.
		if (target.getPersistentData().m_128471_(NBT_ADMIN_PURPLE)) return true;
		if (world instanceof ServerLevel level) {
			ServerPlayer purpleOwner = owner(level, purple.getPersistentData().m_128461_("OWNER_UUID"));
			// When the owner cannot be resolved the target is treated as protected; otherwise the
			// same protection rule as blue applies.
			return purpleOwner == null || AdminGojoCanonicalAbilitiesProcedure.isProtectedBlueTarget(purpleOwner, target);
		}
		// Outside a server level every target is treated as protected.
		return true;
	}

	private static boolean canStartStage(ServerPlayer player, double cost) {
		if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
			message(player, "§c✦ Ability is on cooldown.");
			return false;
		}
		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
			message(player, "§c✦ Domain Amplification blocks cursed techniques.");
			return false;
		}
		// The small epsilon lets a player whose energy equals the cost up to rounding error still
		// pass.
		if (currentCe(player) + 1.0E-6 < cost) {
			message(player, "§c✦ Not enough Cursed Energy.");
			return false;
		}
		return true;
	}

	private static void commitStage(ServerPlayer player, double cost, int cooldownTicks) {
		JJKURCEMath.safeSpendJJC(player, cost);
		// The base tick count is scaled first, and the result is floored at one tick, so the
		// cooldown effect is always applied.
		int scaledCooldown = ExtensionBalance.cooldownTicks(PURPLE_ID, cooldownTicks);
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
				Math.max(1, scaledCooldown), 0, false, false));
	}

	/**
	 * The value is rounded and floored at 1; with the fallbacks a charge of 0.5 gives 200 + 400 ×
	 * 0.5 = 400 ticks.
	 */
	private static int chargedFireCooldown(double chargeProgress) {
		return Math.max(1, (int) Math.round(chargedValue("admin_gojo.purple.fire_cooldown_ticks_min", 200.0,
				"admin_gojo.purple.fire_cooldown_ticks_max", 600.0, chargeProgress)));
	}

	private static double stageCost(String key, double fallback) {
		return Math.max(0.0, value(key, fallback) * GameChangeManager.getCECostMult(PURPLE_ID));
	}

	private static double currentCe(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> vars.PlayerCursePower).orElse(0.0);
	}

	private static int selectedSlot(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> (int) Math.round(vars.PlayerSelectCurseTechnique)).orElse(-1);
	}

	private static Vec3 normalizedLook(ServerPlayer player) {
		Vec3 look = player.m_20154_();
		// A zero-length look vector falls back to +Z so the flight direction is never NaN.
		return look.m_82556_() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
	}

	private static double value(String key, double fallback) {
		return GameChangeManager.getValue(key, fallback);
	}

	private static int valueInt(String key, int fallback) {
		// Config integers are floored at 1; a lifetime or per-side count set to zero or below
		// still gives one tick or one purple per side.
		return Math.max(1, GameChangeManager.getValueInt(key, fallback));
	}

	/**
	 * Interpolates by charge progress from the smaller to the larger of two config endpoints,
	 * whichever key holds which value.
	 */
	private static double chargedValue(String minimumKey, double minimumFallback,
			String maximumKey, double maximumFallback, double chargeProgress) {
		double first = value(minimumKey, minimumFallback);
		double second = value(maximumKey, maximumFallback);
		// Ordering the two endpoints keeps the result inside their range even if the keys hold
		// swapped values; with 20 and 6 at charge 0.25 the result is 6 + 14 × 0.25 = 9.5.
		double minimum = Math.min(first, second);
		double maximum = Math.max(first, second);
		return minimum + (maximum - minimum) * clamp01(chargeProgress);
	}

	private static double clamp01(double value) {
		return Math.max(0.0, Math.min(1.0, value));
	}

	private static void message(ServerPlayer player, String text) {
		// The text is sent with the overlay flag set, so it appears above the hotbar rather than
		// in chat.
		player.m_5661_(Component.m_237113_(text), true);
	}
}
