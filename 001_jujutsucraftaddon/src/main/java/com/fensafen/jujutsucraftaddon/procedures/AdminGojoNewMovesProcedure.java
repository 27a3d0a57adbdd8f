/*
 * Admin-only combat moves, run on the server from key handlers: a Purple press that hands off to
 * the two-stage Purple, a six-shot Red burst, a long kill sweep led by a summoned Purple, and a
 * toggled domain that kills non-friendly targets around the caster. Each public entry point
 * returns early on the client, for non-players and outside a server level, and later work is
 * queued with JujutsucraftaddonMod.queueServerWork and captures the same player and level. The
 * moves talk to the base mod's entities through persistent-data keys such as x_power, cnt6 and
 * skill, set on the player or spawned entity, or written into a summon command's ForgeData. The
 * COOLDOWN_TIME effect blocks Red and Nuke, and cancelDomain removes it again.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.UnlimitedVoidCutsceneMessage;
import com.fensafen.jujutsucraftaddon.util.AdminGojoSpatialVisuals;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Admin Gojo moves:
 *
 *  1. Purple — press routes to the two-stage Purple; release stops any purple rain
 *  2. Red Pistol — 6 Red projectiles, spawned 2 ticks apart
 *  3. Nuke Hollow Purple — size-200 Purple whose path kills every non-friendly target in range
 *  4. Domain Expansion: Unlimited Void — 30 s domain that kills non-friendly targets within 50 blocks
 */
public final class AdminGojoNewMovesProcedure {

	private AdminGojoNewMovesProcedure() {}

	// ── Level-4 CommandSourceStack (for raw /summon commands) ────────────────
	private static CommandSourceStack cmdAt(ServerLevel level, Vec3 pos) {
		// The stack sits at the given position in the given level, with no rotation, and holds the
		// server instance. It has permission level 4, so summon commands sent through it pass
		// permission checks whatever the caster's own op level is. Callers pass the spawn point,
		// so the command runs in the caster's level.
		return new CommandSourceStack(CommandSource.f_80164_, pos, Vec2.f_82462_,
				level, 4, "", Component.m_237113_(""), level.m_7654_(), null)
				.m_81324_();
	}

	/**
	 * Key of the boolean flag in the player's persistent data. onPurpleRelease and tickPurpleRain
	 * read it, and stopPurpleRain removes it together with its tick counter.
	 */
	private static final String NBT_PURPLE_RAIN = "adminGojoPurpleRain";

	/**
	 * Stops any running purple rain, then hands over to the two-stage Purple.
	 */
	public static void onPurplePress(LevelAccessor world, Entity entity) {
		// The rain state is cleared before the two-stage Purple starts, so a new press never keeps
		// an old flag or counter. A non-player entity skips the clear but still reaches activate.
		if (entity instanceof ServerPlayer sp) {
			stopPurpleRain(sp);
		}
		AdminGojoTwoStagePurpleProcedure.activate(world, entity);
	}

	// Stops purple rain when the key is released.
	public static void onPurpleRelease(LevelAccessor world, Entity entity) {
		// Release does nothing on the client, and for a player it only clears state when the flag
		// is actually present.
		if (entity == null || world.m_5776_()) return;
		if (entity instanceof ServerPlayer sp) {
			if (sp.getPersistentData().m_128471_(NBT_PURPLE_RAIN)) {
				stopPurpleRain(sp);
			}
		}
	}

	/**
	 * Deprecated entry point; routes to {@link #onPurplePress}.
	 */
	@Deprecated
	public static void executePurpleMinigun(LevelAccessor world, Entity entity) {
		onPurplePress(world, entity);
	}

	public static void stopPurpleRain(ServerPlayer sp) {
		// Both keys are removed, not set to false or zero, so a later getInt of the counter reads
		// 0 and a getBoolean of the flag reads false.
		if (sp == null) return;
		sp.getPersistentData().m_128473_(NBT_PURPLE_RAIN);
		sp.getPersistentData().m_128473_("adminGojoPurpleRainTicks");
	}

	public static void tickPurpleRain(ServerLevel serverLevel, ServerPlayer player) {
		// An active rain is stopped right away, so the volley below does not run.
		if (player.getPersistentData().m_128471_(NBT_PURPLE_RAIN)) {
			stopPurpleRain(player);
		}

		if (!player.getPersistentData().m_128471_(NBT_PURPLE_RAIN)) return;

		int ticks = player.getPersistentData().m_128451_("adminGojoPurpleRainTicks") + 1;
		player.getPersistentData().m_128405_("adminGojoPurpleRainTicks", ticks);

		if (ticks >= 400) {
			stopPurpleRain(player);
			return;
		}

		// Spawn cadence:
		// 0-2s: 1 per 4 ticks
		// 2-5s: 1 per 2 ticks
		// 5-10s: 2 per 2 ticks
		// 10-15s: 3 per 2 ticks
		// 15-20s: 4 per 2 ticks
		int spawnInterval;
		int purplesPerSpawn;
		if (ticks < 40) {
			spawnInterval = 4;
			purplesPerSpawn = 1;
		} else if (ticks < 100) {
			spawnInterval = 2;
			purplesPerSpawn = 1;
		} else if (ticks < 200) {
			spawnInterval = 2;
			purplesPerSpawn = 2;
		} else if (ticks < 300) {
			spawnInterval = 2;
			purplesPerSpawn = 3;
		} else {
			spawnInterval = 2;
			purplesPerSpawn = 4;
		}
		if (ticks % spawnInterval != 0) return;

		Vec3 look = player.m_20252_(1.0f).m_82541_();
		double yawRad = Math.toRadians(player.m_146908_());
		double rightX = -Math.cos(yawRad);
		double rightZ = -Math.sin(yawRad);
		double holdRatio = Math.min(1.0, ticks / 200.0);
		double speed = 3.0 + holdRatio * 1.5;
		double cnt6Val = 1.0 + holdRatio * 5.0;

		for (int p = 0; p < purplesPerSpawn; p++) {
			double forwardDist = 1.5 + player.m_20205_();
			double sideOffset = (Math.random() - 0.5) * 4.0 * (1.0 + holdRatio);
			// Wide volley cloud: random lateral spread + random vertical spread.
				double vertOffset = (Math.random() - 0.5) * 3.0 * (1.0 + holdRatio);
			Vec3 fireDir = new Vec3(
					look.f_82479_ + (Math.random() - 0.5) * 0.25,
					look.f_82480_ + (Math.random() - 0.5) * 0.15,
					look.f_82481_ + (Math.random() - 0.5) * 0.25).m_82541_();

			double spawnYaw = Math.toRadians(player.m_146908_() + 90.0);
			double spawnPitch = Math.toRadians(player.m_146909_());
			double spX = player.m_20185_() + Math.cos(spawnYaw) * Math.cos(spawnPitch) * forwardDist + rightX * sideOffset;
			double spY = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(spawnPitch) * -1.0 * forwardDist + vertOffset;
			double spZ = player.m_20189_() + Math.sin(spawnYaw) * Math.cos(spawnPitch) * forwardDist + rightZ * sideOffset;

			player.getPersistentData().m_128347_("x_power", fireDir.f_82479_ * speed);
			player.getPersistentData().m_128347_("y_power", fireDir.f_82480_ * speed);
			player.getPersistentData().m_128347_("z_power", fireDir.f_82481_ * speed);

			int strAmplifier = 0;
			if (player.m_21023_(MobEffects.f_19600_)) {
				MobEffectInstance boost = player.m_21124_(MobEffects.f_19600_);
				strAmplifier = (boost != null) ? boost.m_19564_() : 0;
			}
			long HP = 400L + (long) strAmplifier * 40L;

			String cmd = "summon jujutsucraft:purple " + spX + " " + spY + " " + spZ
					+ " {Health:" + HP + "f,Attributes:[{Name:generic.max_health,Base:" + HP
					+ "}],Rotation:[" + player.m_146908_() + "F," + player.m_146909_() + "F]}";
			serverLevel.m_7654_().m_129892_()
					.m_230957_(cmdAt(serverLevel, new Vec3(spX, spY, spZ)), cmd);

			final Vec3 center = new Vec3(spX, spY, spZ);
			List<Entity> nearby = serverLevel.m_6443_(Entity.class, new AABB(center, center).m_82400_(1.0),
					e -> true).stream()
					.sorted(Comparator.comparingDouble(e -> e.m_20238_(center)))
					.toList();
			for (Entity found : nearby) {
				if (found instanceof PurpleEntity && found.getPersistentData().m_128459_("NameRanged_ranged") == 0.0) {
					SetRangedAmmoProcedure.execute(player, found);
					// Base size 8, grown with the hold ratio.
					AttributeInstance sizeInst = ((LivingEntity) found)
							.m_21051_(JujutsucraftModAttributes.SIZE.get());
					if (sizeInst != null) {
						sizeInst.m_22100_(8.0 * (0.5 + cnt6Val * 0.2));
					}
					found.getPersistentData().m_128347_("cnt6", cnt6Val);
					// No explosion.
					found.getPersistentData().m_128379_("explode", false);
					found.getPersistentData().m_128347_("x_power", fireDir.f_82479_ * speed);
					found.getPersistentData().m_128347_("y_power", fireDir.f_82480_ * speed);
					found.getPersistentData().m_128347_("z_power", fireDir.f_82481_ * speed);
					found.getPersistentData().m_128347_("cnt3", 1.0);
					break;
				}
			}

			serverLevel.m_8767_(ParticleTypes.f_123799_, spX, spY, spZ, 6, 0.5, 0.5, 0.5, 0.08);
		}

		// Firing sound every 4 ticks.
		if (ticks % 4 == 0) {
			serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_11705_, SoundSource.PLAYERS, 0.6f, 1.2f + (float) (Math.random() * 0.4));
		}
	}

	// ═══════════════════════════════════════════════════════════════════════
	// MOVE 2 — Red Pistol
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * 6 × Red projectiles, spawned 2 ticks apart.
	 * Short cooldown (~6 s).
	 */
	public static void executeRedPistol(LevelAccessor world, Entity entity) {
		// These guards let the queued shot tasks below use player and serverLevel directly, with
		// no further checks.
		if (entity == null || world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverLevel)) return;

		// COOLDOWN_TIME is applied at the end of this method for 120 ticks, so a second press
		// within 6 s only shows this message.
		if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
			player.m_5661_(Component.m_237113_("§cOn cooldown!"), true);
			return;
		}

		player.m_5661_(Component.m_237113_("§c§l✦ Cursed Technique Reversal: Red §r§7x6"), true);
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.8f);

		// Six tasks are queued at delays of 0, 2, 4, 6, 8 and 10 ticks. Each reads the player's
		// look and position when it fires, so turning during the burst aims the later shots along
		// the new direction.
		for (int i = 0; i < 6; i++) {
			final int idx = i;
			JujutsucraftaddonMod.queueServerWork(i * 2, () -> {
				// A player who is no longer alive skips only this shot; the other queued shots
				// still run their own check.
				if (!player.m_6084_()) return;
				Vec3 lookDir = player.m_20154_();
				// The player's power keys are set to the look vector times 3 just before the
				// spawn, and each shot writes them again.
				player.getPersistentData().m_128347_("x_power", lookDir.f_82479_ * 3.0);
				player.getPersistentData().m_128347_("y_power", lookDir.f_82480_ * 3.0);
				player.getPersistentData().m_128347_("z_power", lookDir.f_82481_ * 3.0);

				double yaw = Math.toRadians(player.m_146908_() + 90.0f);
				double pitch = Math.toRadians(player.m_146909_());
				// Forward offset from the player. A player 0.6 wide gives 1.6 blocks ahead along
				// yaw and pitch.
				double bbw = 1.0f + player.m_20205_();
				// Slight horizontal spread per shot
				double spreadAngle = ((double) idx - 2.5) / 2.5 * 0.12;
				double yawRad = Math.toRadians(player.m_146908_());
				// (-cos yaw, -sin yaw) is perpendicular to the forward vector (cos(yaw+90),
				// sin(yaw+90)) used for the spawn point. At yaw 0 it is (-1, 0).
				double rightX = -Math.cos(yawRad);
				double rightZ = -Math.sin(yawRad);

				double x_pos = player.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * bbw + rightX * spreadAngle * 2.0;
				// The spawn height is 0.9 of the player's height. Pitch is negative when looking
				// up, so -sin(pitch) raises the spawn point as the player looks upward.
				double y_pos = player.m_20186_() + player.m_20206_() * 0.9 + Math.sin(pitch) * -1.0 * bbw;
				double z_pos = player.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * bbw + rightZ * spreadAngle * 2.0;

				int strAmplifier = 0;
				if (player.m_21023_(MobEffects.f_19600_)) {
					MobEffectInstance boost = player.m_21124_(MobEffects.f_19600_);
					strAmplifier = (boost != null) ? boost.m_19564_() : 0;
				}
				// Health scales with the amplifier of that effect, which is 0 when the effect is
				// absent. No effect gives 5000, and amplifier 1 gives 5500.
				double HP = 5000.0 + strAmplifier * 500.0;

				// Spawn the Red with boosted health and size.
				Entity entityinstance = ((EntityType<?>) JujutsucraftModEntities.RED.get()).m_262451_(
						serverLevel, (CompoundTag) null, null,
						BlockPos.m_274561_(x_pos, y_pos, z_pos),
						MobSpawnType.MOB_SUMMONED, false, false);
				// When the spawn returns null, the shot still plays its particles and sound but
				// creates no projectile.
				if (entityinstance != null) {
					// The spawn places the entity at a block position, so the exact coordinates
					// are set afterwards. Current and previous rotations, plus body and head
					// rotations, are copied from the player so the Red faces the look direction
					// from its first frame.
					entityinstance.m_6034_(x_pos, y_pos, z_pos);
					entityinstance.m_146922_(player.m_146908_());
					entityinstance.m_146926_(player.m_146909_());
					entityinstance.m_5618_(player.m_146908_());
					entityinstance.m_5616_(player.m_146908_());
					entityinstance.f_19859_ = player.m_146908_();
					entityinstance.f_19860_ = player.m_146909_();
					if (entityinstance instanceof LivingEntity livingEntity) {
						livingEntity.f_20884_ = player.m_146908_();
						livingEntity.f_20886_ = player.m_146908_();
					}
					SetRangedAmmoProcedure.execute(player, entityinstance);
					if (entityinstance instanceof LivingEntity livingEntity) {
						// Max health is raised before setting health because setting health is
						// capped at the current maximum. In the other order the Red would keep the
						// default cap.
						if (livingEntity.m_21204_().m_22171_(Attributes.f_22276_)) {
							AttributeInstance attrHp = livingEntity.m_21051_(Attributes.f_22276_);
							if (attrHp != null) attrHp.m_22100_(HP);
						}
						livingEntity.m_21153_((float) HP);
						AttributeInstance sizeInst =
								livingEntity.m_21051_(JujutsucraftModAttributes.SIZE.get());
						if (sizeInst != null) sizeInst.m_22100_(15.0);
					}
					entityinstance.getPersistentData().m_128347_("cnt6", 8.0);
					AdminGojoSpatialVisuals.attach(serverLevel, entityinstance, AdminGojoSpatialVisuals.AbilityVisual.RED);
				}
				serverLevel.m_8767_(ParticleTypes.f_123745_, x_pos, y_pos, z_pos, 8, 0.3, 0.3, 0.3, 0.04);
				serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_11705_, SoundSource.PLAYERS, 0.5f, 0.6f);
			});
		}

		// Both cooldowns start at cast time, right after queueing and not after the last shot: 120
		// ticks general and 60 ticks combat.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120, 0, false, false));
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60, 0, false, false));
	}

	// ═══════════════════════════════════════════════════════════════════════
	// MOVE 3 — Nuke Hollow Purple
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Summons a size-200 Hollow Purple (skill=215) 10 blocks ahead of the player.
	 * For 60 s a kill zone advances along the look direction; every 5 ticks it kills all
	 * non-friendly LivingEntities within 70 % of the size around its current point.
	 * 30 s cooldown.
	 */
	public static void executeNuke(LevelAccessor world, Entity entity) {
		// The same guards as Red Pistol let the queued sweep tasks use player and serverLevel
		// directly.
		if (entity == null || world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverLevel)) return;

		if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
			player.m_5661_(Component.m_237113_("§cOn cooldown!"), true);
			return;
		}

		// The caster's UUID string is kept so the summoned Purple can later be matched by its
		// OWNER_UUID.
		String ownerUuid = player.m_20149_();
		player.m_5661_(Component.m_237113_("§6§l☢ 1000% §r§f- §bHollow Purple!"), true);
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0f, 0.6f);

		Vec3 look = player.m_20252_(1.0f).m_82541_();
		// The spawn point is 10 blocks from the eye position along the normalized look, which also
		// becomes the fixed sweep direction.
		Vec3 spawnPos = player.m_20299_(1.0f).m_82549_(look.m_82490_(10.0));

		// Remember purples already here so the newly summoned one can be found afterwards.
		AABB visualMatchBounds = new AABB(spawnPos, spawnPos).m_82400_(1.0);
		// Only a 1-block box around the spawn point is scanned, and the lookup after the summon
		// uses the same box.
		Set<UUID> existingPurpleIds = new HashSet<>();
		for (PurpleEntity existing : serverLevel.m_45976_(PurpleEntity.class, visualMatchBounds)) {
			existingPurpleIds.add(existing.m_20148_());
		}

		double nukeSize = 200.0;
		// A stored value of 0 counts as unset. In that case a random value in [0, 1) is stored on
		// the player, so later casts reuse it in the Purple's NameRanged_ranged.
		double nameRanged = player.getPersistentData().m_128459_("NameRanged");
		if (nameRanged == 0.0) {
			nameRanged = Math.random();
			player.getPersistentData().m_128347_("NameRanged", nameRanged);
		}

		// Summon with 999999 max health
		String cmd = "summon jujutsucraft:purple "
				+ spawnPos.f_82479_ + " " + spawnPos.f_82480_ + " " + spawnPos.f_82481_
				+ " {ForgeData:{BlockDamage:0.0d,BlockRange:0.0d,COOLDOWN_TICKS:10.0d,Damage:999999d"
				+ ",DomainAttack:0b,ExtinctionBlock:0b,attack:0b,NameRanged_ranged:" + nameRanged
				+ ",cnt1:0.0d,cnt3:0.0d,cnt6:600.0d,OWNER_UUID:" + ownerUuid
				+ ",cnt_brokenBrain:0.0d,Full:1.0d,Name_Ranged:0.821,cnt_target:0.0d"
				+ ",effect:0.0d,effectConfirm:0.0d,explode:1b,ignore:0b,knockback:0.0d"
				+ ",noEffect:0b,noParticle:0b,projectile_type:0.0d,skill:215.0d,swing:0b}"
				+ ",Attributes:[{Name:\"minecraft:generic.max_health\",Base:999999.0d}"
				+ ",{Name:\"jujutsucraft:size\",Base:" + nukeSize + "d}]"
				+ ",ActiveEffects:[{Id:5,Amplifier:100,Duration:-1,ShowParticles:false}]"
				+ ",Rotation:[" + player.m_146908_() + "F," + player.m_146909_() + "F]}";
		// The ForgeData entries in the command land in the new Purple's persistent data before its
		// first tick. The lookup below relies on that to read OWNER_UUID and skill.
		serverLevel.m_7654_().m_129892_()
				.m_230957_(cmdAt(serverLevel, spawnPos), cmd);

		// A match must be absent from the earlier snapshot, have the same owner and have skill
		// within 0.001 of 215, and the nearest one wins. If none matches, no visual is attached,
		// but the sweep below still runs.
		serverLevel.m_6443_(PurpleEntity.class, visualMatchBounds,
				purple -> !existingPurpleIds.contains(purple.m_20148_())
					&& ownerUuid.equals(purple.getPersistentData().m_128461_("OWNER_UUID"))
					&& Math.abs(purple.getPersistentData().m_128459_("skill") - 215.0) < 0.001)
			.stream()
			.min(Comparator.comparingDouble(purple -> purple.m_20238_(spawnPos)))
				.ifPresent(purple -> AdminGojoSpatialVisuals.attach(serverLevel, purple, AdminGojoSpatialVisuals.AbilityVisual.PURPLE));

		// Kill zone advances 0.5 blocks per tick for 1200 ticks (600-block range)
		// and kills everything non-friendly in range every 5 ticks.
		final Vec3 nukeDir = look;
		// One task is queued per tick for 1200 ticks. Each computes its point from spawnPos and
		// the look captured at cast time, not from the summoned Purple, so the zone follows a
		// straight line whatever the Purple does. At tick 100 the point is 50 blocks past
		// spawnPos.
		for (int t = 0; t < 1200; t++) {
			final int tick = t;
			JujutsucraftaddonMod.queueServerWork(t, () -> {
				// If the caster is not alive when a tick runs, that tick does nothing; every later
				// tick checks again.
				if (!player.m_6084_()) return;
				Vec3 nukePos = spawnPos.m_82549_(nukeDir.m_82490_(0.5 * tick));
				if (tick % 5 == 0) {
					// killRadius is 200 × 0.7 = 140, used as the half-side of a 280-block cube,
					// not a sphere. It is checked on every 5th tick, which gives 240 sweeps.
					double killRadius = nukeSize * 0.7;
					List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class,
							new AABB(nukePos.f_82479_ - killRadius, nukePos.f_82480_ - killRadius, nukePos.f_82481_ - killRadius, nukePos.f_82479_ + killRadius, nukePos.f_82480_ + killRadius, nukePos.f_82481_ + killRadius),
							le -> le != player && le.m_6084_() && !AoeTargetFilter.isFriendly(player, le));
					for (LivingEntity target : targets) {
						// The post-hit invulnerability timer is reset to zero before executeKill
						// is called.
						target.f_19802_ = 0;
						AoeTargetFilter.executeKill(target);
					}
				}
				// Particles use the same 5-tick cadence, spread 60 blocks on each axis around the
				// current point.
				if (tick % 5 == 0) {
					serverLevel.m_8767_(ParticleTypes.f_123799_,
							nukePos.f_82479_, nukePos.f_82480_, nukePos.f_82481_,
							20, nukeSize * 0.3, nukeSize * 0.3, nukeSize * 0.3, 0.02);
				}
			});
		}

		// Initial cast burst
		serverLevel.m_8767_(ParticleTypes.f_123747_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
				25, 3.0, 3.0, 3.0, 0.0);
		serverLevel.m_8767_(ParticleTypes.f_123799_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
				100, 8.0, 8.0, 8.0, 0.2);
		serverLevel.m_8767_(ParticleTypes.f_123812_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
				15, 5.0, 5.0, 5.0, 0.0);
		// Expanding ring wave
		for (int ring = 0; ring < 5; ring++) {
			final int ringIndex = ring;
			// Five rings go out at delays of 0, 4, 8, 12 and 16 ticks, with radii 10, 30, 50, 70
			// and 90. Each ring is 64 particles on a flat circle at spawn height, plus one sound.
			JujutsucraftaddonMod.queueServerWork(ring * 4, () -> {
				double radius = 10.0 + ringIndex * 20.0;
				for (int j = 0; j < 64; j++) {
					double angle = j * 0.09817477042468103; // 2π / 64
					double px = spawnPos.f_82479_ + Math.cos(angle) * radius;
					double pz = spawnPos.f_82481_ + Math.sin(angle) * radius;
					serverLevel.m_8767_(ParticleTypes.f_123812_, px, spawnPos.f_82480_, pz, 1, 0.2, 0.5, 0.2, 0.0);
				}
				serverLevel.m_6263_(null, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
						SoundEvents.f_11913_, SoundSource.PLAYERS, 5.0f, 0.4f);
			});
		}

		// The 600-tick general cooldown matches the gate above. The sweep runs for 1200 ticks, so
		// a cast made once this cooldown ends overlaps the second half of the earlier sweep.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 600, 0, false, false));
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 200, 0, false, false));
	}

	// ═══════════════════════════════════════════════════════════════════════
	// MOVE 4 — Domain Expansion: Unlimited Void
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Toggles Unlimited Void; pressing again while it is active cancels it.
	 * Sets up domain state with skill_domain=2 and a 600-tick domain effect. While the effect
	 * lasts, every tick the player's technique is held at 777 and every non-friendly living
	 * entity within 50 blocks is killed.
	 */
	public static void executeDomainExpansion(LevelAccessor world, Entity entity) {
		// The guards match the other moves. This method checks no cooldown, so a press while the
		// domain is active always reaches the cancel branch.
		if (entity == null || world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverLevel)) return;

		// Already in domain → cancel
		if (player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))) {
			cancelDomain(player, serverLevel);
			return;
		}

		// Domain state (skill_domain=2), centred on the player
		player.getPersistentData().m_128347_("skill_domain", 2.0);
		player.getPersistentData().m_128347_("select", 0.0);
		player.getPersistentData().m_128347_("skill", 0.0);
		player.getPersistentData().m_128379_("StartDomainAttack", true);
		player.getPersistentData().m_128379_("DomainAttack", false);
		player.getPersistentData().m_128379_("flag_domain", true);
		player.getPersistentData().m_128347_("x_pos_doma", player.m_20185_());
		player.getPersistentData().m_128347_("y_pos_doma", player.m_20186_() + 1.0);
		player.getPersistentData().m_128347_("z_pos_doma", player.m_20189_());
		// Admin domain bypass flag; cleared on cancel.
		player.getPersistentData().m_128379_("jjku_admin_domain_bypass", true);

		// Domain effect lasts 600 ticks (30 s).
		player.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()), 600, 0, false, false));

		// ── Cutscene packet to the caster, if enabled; duration clamped to 1-60 ticks.
		if (GameChangeManager.getValueInt("admin_gojo.unlimited_void.cutscene_enabled", 1) != 0) {
			// Clamp examples: a configured 90 becomes 60, 0 becomes 1, and the default 50 is
			// unchanged. The packet goes only to the caster.
			int durationTicks = Math.max(1, Math.min(60,
				GameChangeManager.getValueInt("admin_gojo.unlimited_void.cutscene_duration_ticks", 50)));
			JujutsucraftaddonMod.PACKET_HANDLER.send(
				PacketDistributor.PLAYER.with(() -> player),
				new UnlimitedVoidCutsceneMessage(durationTicks)
			);
		}

		// Dramatic opening sounds
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_12563_, SoundSource.PLAYERS, 3.0f, 0.8f);
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11880_, SoundSource.PLAYERS, 2.0f, 0.6f);

		player.m_5661_(Component.m_237113_("§5§l✦ Domain Expansion: §r§dUnlimited Void"), true);

		// ── Each tick of the domain's duration:
		//    • keep the technique at 777
		//    • kill non-friendly targets within 50 blocks
		for (int wave = 0; wave < 600; wave++) {
			final int waveIndex = wave;
			JujutsucraftaddonMod.queueServerWork(wave, () -> {
				if (!player.m_6084_()) return;
				if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;

				// Keep technique at 777
				player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
					// The int cast truncates, and the value is written and synced only when it
					// differs, so an unchanged technique sends no update each tick.
					if ((int) vars.PlayerCurseTechnique != 777) {
						vars.PlayerCurseTechnique = 777.0;
						vars.syncPlayerVariables(player);
					}
				});

				// Once in domain, any hostile should not survive.
				Vec3 pos = player.m_20182_();
				// The box spans ±50 horizontally but only ±30 vertically, and the distance filter
				// then trims it to 50 blocks. An entity 40 blocks straight above is outside the
				// box even though its distance is 40.
				List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class,
					new AABB(
						pos.f_82479_ - 50.0,
						pos.f_82480_ - 30.0,
						pos.f_82481_ - 50.0,
						pos.f_82479_ + 50.0,
						pos.f_82480_ + 30.0,
						pos.f_82481_ + 50.0),
					le -> le != player
						&& le.m_6084_()
						&& !le.getPersistentData().m_128471_("adminBlue")
						&& le.m_20270_(player) <= 50.0
						&& !AoeTargetFilter.isFriendly(player, le));
				for (LivingEntity target : targets) {
					target.f_19802_ = 0;
					AoeTargetFilter.executeKill(target);
				}

				// Atmosphere particles every 10 ticks
				if (waveIndex % 10 == 0) {
					for (LivingEntity target : targets) {
						serverLevel.m_8767_(ParticleTypes.f_123745_,
							target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							8, 0.5, 0.5, 0.5, 0.05);
						serverLevel.m_8767_(ParticleTypes.f_123760_,
							target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							6, 0.4, 0.5, 0.4, 0.02);
					}
				}
			});
		}

		// Cooldowns: 600 ticks general, 200 ticks combat
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 600, 0, false, false));
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 200, 0, false, false));
	}

	// ── Cancel domain ─────────────────────────────────────────────────────

	public static void cancelDomain(ServerPlayer player, ServerLevel serverLevel) {
		// The effect is removed first so the queued domain ticks stop at their next run. Then
		// every key set by executeDomainExpansion is reset, along with onlyLiving and Failed.
		player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		player.getPersistentData().m_128347_("skill_domain", 0.0);
		player.getPersistentData().m_128347_("select", 0.0);
		player.getPersistentData().m_128347_("skill", 0.0);
		player.getPersistentData().m_128379_("StartDomainAttack", false);
		player.getPersistentData().m_128379_("DomainAttack", false);
		player.getPersistentData().m_128379_("flag_domain", false);
		player.getPersistentData().m_128379_("onlyLiving", false);
		player.getPersistentData().m_128379_("Failed", false);
		player.getPersistentData().m_128347_("x_pos_doma", 0.0);
		player.getPersistentData().m_128347_("y_pos_doma", 0.0);
		player.getPersistentData().m_128347_("z_pos_doma", 0.0);
		player.getPersistentData().m_128473_("jjku_admin_domain_bypass");
		// The expiry procedure gets the player's own level and current position, not the
		// serverLevel argument.
		DomainExpansionEffectExpiresProcedure.execute(player.m_9236_(),
				player.m_20185_(), player.m_20186_(), player.m_20189_(), player);

		// The technique is set to 777 and synced unconditionally, unlike the per-tick check, which
		// syncs only on change.
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerCurseTechnique = 777.0;
			vars.syncPlayerVariables(player);
		});

		// Removing both cooldowns lets the player cast any gated move again right away.
		player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());

		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0f, 0.5f);

		player.m_5661_(Component.m_237113_("§c✦ Domain Cancelled"), true);
	}
}
