/*
 * Runs a two-phase area attack driven by press and release. onPress sets a holding flag, spawns
 * six enlarged, gravity-free Blue entities in a ring in front of the player, tags each with the
 * owner's UUID and a ring index, and queues an auto-release. onRelease clears the flag, finds the
 * tagged Blues, pulls them into one point over 15 ticks and removes them. At tick 16 it spawns one
 * larger Blue that flies along the player's look and repeatedly kills non-friendly living entities
 * near it until it is removed at tick 200. The tick and deactivate procedures search for the
 * persistent-data keys written here, so those keys must stay in step.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Admin Gojo Blue burst (hold ability).
 *
 * Press: spawns six large floating Blue orbs in a hexagon in front of the player.
 *        Auto-releases after MAX_HOLD_TICKS if still held.
 * Release: the Blues converge on a point 5 blocks ahead of the player over 15 ticks
 *          and are removed, then a merged giant Blue launches along the player's
 *          look direction, killing non-friendly entities around it until it
 *          despawns after 200 ticks.
 */
public class AdminGojoBurstProcedure {

	/**
	 * Also the divisor for ring angles, both here and in the tick procedure, so the two values
	 * must agree.
	 */
	private static final int BLUE_COUNT = 6;
	/**
	 * Written to each Blue's jujutsucraft:size attribute; the merged Blue gets three times the
	 * ring Blues' size.
	 */
	private static final double SPHERE_SIZE = 60.0;
	private static final double MERGED_SIZE = 180.0;

	/**
	 * 400 ticks, which is 20 seconds at the standard 20 ticks per second.
	 */
	private static final int MAX_HOLD_TICKS = 400;
	// Latest press per player; only the timer queued by that press may auto-release.
	private static final java.util.Map<java.util.UUID, Object> HOLD_TOKENS = new java.util.HashMap<>();
	/**
	 * These equal RING_DISTANCE and RING_RADIUS in the tick procedure, which re-places these Blues
	 * every tick while the hold lasts; different values would make the ring jump on its first
	 * tick.
	 */
	private static final double FRONT_DISTANCE = 8.0;
	private static final double FRONT_RING_RADIUS = 15.0;

	public static void onPress(LevelAccessor world, Entity entity) {
		// Anything other than a ServerPlayer in a ServerLevel is ignored, because every spawn and
		// scheduled task below needs both.
		if (entity == null || world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverWorld)) return;

		// A second press while the flag is set does nothing, so one hold never spawns a second
		// ring.
		if (player.getPersistentData().m_128471_("adminGojoHolding")) return;

		player.getPersistentData().m_128379_("adminGojoHolding", true);

		// Direction vectors
		double yawRad = Math.toRadians(player.m_146908_());
		// Worked example: yaw 0 gives forward (0, 1) on X/Z, which is +Z, and the vector named
		// right (-1, 0); yaw 90 gives forward (-1, 0) and right (0, -1).
		double forwardX = -Math.sin(yawRad);
		double forwardZ = Math.cos(yawRad);
		double rightX = -Math.cos(yawRad);
		double rightZ = -Math.sin(yawRad);

		// The ring centre sits 1.5 blocks above the player's position and FRONT_DISTANCE along the
		// horizontal forward vector; pitch is ignored.
		Vec3 playerPos = player.m_20182_().m_82520_(0, 1.5, 0);
		Vec3 ringCenter = playerPos.m_82520_(forwardX * FRONT_DISTANCE, 0, forwardZ * FRONT_DISTANCE);

		// Hexagon of Blues around the ring center, in the player's right/up plane
		for (int i = 0; i < BLUE_COUNT; i++) {
			// Indices 0 to 5 step by 60 degrees; for i = 1, offRight = 15·cos60 = 7.5 and offUp =
			// 15·sin60 ≈ 12.99.
			double angle = (2.0 * Math.PI / BLUE_COUNT) * i;
			double offRight = Math.cos(angle) * FRONT_RING_RADIUS;
			double offUp = Math.sin(angle) * FRONT_RING_RADIUS;
			Vec3 spawnPos = ringCenter.m_82520_(rightX * offRight, offUp, rightZ * offRight);
			Entity blue = JujutsucraftModEntities.BLUE.get().m_262496_(serverWorld,
				BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
				MobSpawnType.MOB_SUMMONED);
			// A failed spawn just skips that index, so the ring can hold fewer than six Blues.
			if (blue == null) continue;

			blue.m_20242_(true);
			blue.f_19794_ = true;
			// Every lookup in these procedures filters on adminBlue together with OWNER_UUID;
			// adminBlueIndex gives each Blue its own ring angle in the tick procedure.
			blue.getPersistentData().m_128379_("adminBlue", true);
			blue.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
			blue.getPersistentData().m_128405_("adminBlueIndex", i);
			blue.getPersistentData().m_128347_("blue", 1.0);
			blue.getPersistentData().m_128347_("skill", 206.0);
			blue.getPersistentData().m_128379_("Player", true);
			// Any exception during sizing or buffing is swallowed, and the Blue stays spawned and
			// tagged.
			try {
				if (blue instanceof LivingEntity livingBlue) {
					AttributeInstance sizeAttr = livingBlue.m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
					if (sizeAttr != null) {
						sizeAttr.m_22100_(SPHERE_SIZE);
					}
					livingBlue.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 254, false, false));
					livingBlue.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 50, false, false));
				}
			} catch (Exception e) {
			}
			serverWorld.m_8767_(ParticleTypes.f_123745_,
				spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
				10, 0.4, 0.4, 0.4, 0.05);
		}

		serverWorld.m_8767_(ParticleTypes.f_123747_,
			playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, 1, 0, 0, 0, 0);

		// A new token object identifies this press; storing it replaces any token left by an
		// earlier press from the same player.
		final java.util.UUID playerUuid = player.m_20148_();
		final Object holdToken = new Object();
		HOLD_TOKENS.put(playerUuid, holdToken);
		final net.minecraft.server.MinecraftServer server = serverWorld.m_7654_();
		// Auto-release after MAX_HOLD_TICKS
		com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(MAX_HOLD_TICKS, () -> {
			// The two-argument remove succeeds only if the map still holds this exact token. A
			// timer from an older press therefore does nothing once a newer press has replaced it,
			// and each token fires at most once.
			if (!HOLD_TOKENS.remove(playerUuid, holdToken)) return;
			ServerPlayer autoReleasePlayer = server.m_6846_().m_11259_(playerUuid);
			if (autoReleasePlayer != null && autoReleasePlayer.m_6084_()) {
				// A manual release has already cleared the flag, so the timer then does nothing.
				if (autoReleasePlayer.getPersistentData().m_128471_("adminGojoHolding")) {
					onRelease(autoReleasePlayer.m_9236_(), autoReleasePlayer);
				}
			}
		});
	}

	public static void onRelease(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverWorld)) return;
		// A release without a prior press is ignored, and clearing the flag next stops any later
		// auto-release for this press.
		if (!player.getPersistentData().m_128471_("adminGojoHolding")) return;

		player.getPersistentData().m_128379_("adminGojoHolding", false);

		String ownerUUID = player.m_20149_();
		// Collects only this owner's live Blues within 60 blocks on each axis of the player; any
		// Blue farther away stays in place.
		List<Entity> blues = serverWorld.m_6443_(Entity.class,
			new AABB(player.m_20182_().f_82479_ - 60, player.m_20182_().f_82480_ - 60, player.m_20182_().f_82481_ - 60,
				player.m_20182_().f_82479_ + 60, player.m_20182_().f_82480_ + 60, player.m_20182_().f_82481_ + 60),
			e -> e.getPersistentData().m_128471_("adminBlue")
				&& ownerUUID.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
				&& e.m_6084_());

		Vec3 eye = player.m_20299_(1.0f);
		Vec3 dir = player.m_20252_(1.0f);
		// mergePoint is fixed at release time, 5 blocks from the eye along the full look vector,
		// pitch included.
		Vec3 mergePoint = eye.m_82549_(dir.m_82490_(5.0));

		// Pull every Blue toward the merge point over 15 ticks, then remove it.
		for (Entity blue : blues) {
			for (int t = 0; t < 15; t++) {
				final int tick = t;
				JujutsucraftaddonMod.queueServerWork(t, () -> {
					if (!blue.m_6084_()) return;
					Vec3 current = blue.m_20182_();
					// Each step covers a fraction of the remaining gap, not of the original gap.
					// Tick 0 covers 1/15, tick 13 covers 14/15 of what is left, and tick 14 uses
					// progress 1.0, landing exactly on mergePoint.
					double progress = (tick + 1) / 15.0;
					double nx = current.f_82479_ + (mergePoint.f_82479_ - current.f_82479_) * progress;
					double ny = current.f_82480_ + (mergePoint.f_82480_ - current.f_82480_) * progress;
					double nz = current.f_82481_ + (mergePoint.f_82481_ - current.f_82481_) * progress;
					blue.m_6021_(nx, ny, nz);
					// Zeroes velocity and sets the motion flag so that leftover motion does not
					// carry the Blue off its interpolated point.
					blue.m_20256_(Vec3.f_82478_);
					blue.f_19864_ = true;
					serverWorld.m_8767_(ParticleTypes.f_123745_,
						blue.m_20185_(), blue.m_20186_(), blue.m_20189_(), 3, 0.3, 0.3, 0.3, 0.02);
				});
			}
			// Removal at delay 15 runs after the last move, which is queued at delay 14.
			JujutsucraftaddonMod.queueServerWork(15, () -> {
				if (blue.m_6084_()) {
					blue.m_146870_();
				}
			});
		}

		// Spawn and launch the merged giant Blue.
		JujutsucraftaddonMod.queueServerWork(16, () -> {
			// Runs one tick after the ring Blues are removed; if the player has died by then, no
			// merged Blue is created.
			if (!player.m_6084_()) return;
			Vec3 currentLook = player.m_20252_(1.0f);
			// This uses the player's look at this later tick, so the spawn can differ from
			// mergePoint.
			Vec3 spawnPos = player.m_20299_(1.0f).m_82549_(currentLook.m_82490_(5.0));
			Entity giantBlue = JujutsucraftModEntities.BLUE.get().m_262496_(serverWorld,
				BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
				MobSpawnType.MOB_SUMMONED);
			if (giantBlue == null) return;

			giantBlue.m_20242_(true);
			giantBlue.f_19794_ = true;
			giantBlue.getPersistentData().m_128379_("adminBlue", true);
			giantBlue.getPersistentData().m_128359_("OWNER_UUID", ownerUUID);
			giantBlue.getPersistentData().m_128347_("blue", 1.0);
			giantBlue.getPersistentData().m_128347_("skill", 206.0);
			giantBlue.getPersistentData().m_128379_("Player", true);
			giantBlue.getPersistentData().m_128347_("cnt6", 15.0);
			try {
				if (giantBlue instanceof LivingEntity livingBlue) {
					AttributeInstance sizeAttr = livingBlue.m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
					if (sizeAttr != null) {
						sizeAttr.m_22100_(MERGED_SIZE);
					}
					livingBlue.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 254, false, false));
					livingBlue.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 100, false, false));
				}
			} catch (Exception e) {
			}

			// A normalised look vector scaled to 2.5 blocks, fixed at spawn, so later turns by the
			// player don't steer the Blue; it serves both as the per-step displacement and as the
			// velocity.
			Vec3 launchDir = player.m_20252_(1.0f).m_82541_().m_82490_(2.5);
			giantBlue.m_20256_(launchDir);
			giantBlue.f_19864_ = true;

			// Move the giant Blue every 2 ticks; kill nearby targets on every other step.
			for (int s = 0; s < 100; s++) {
				final int step = s;
				// 100 steps at delays 0, 2, … 198, each adding launchDir to the current position,
				// so the teleports alone carry the Blue 100 × 2.5 = 250 blocks.
				JujutsucraftaddonMod.queueServerWork(s * 2, () -> {
					if (!giantBlue.m_6084_()) return;
					// pos is read before the move, so the kill box and the particles are centred
					// on where the Blue stood before this step.
					Vec3 pos = giantBlue.m_20182_();
					giantBlue.m_6021_(pos.f_82479_ + launchDir.f_82479_, pos.f_82480_ + launchDir.f_82480_,
						pos.f_82481_ + launchDir.f_82481_);
					giantBlue.m_20256_(launchDir);
					giantBlue.f_19864_ = true;
					// Kills run on even steps, which is every 4 ticks, giving 50 sweeps over the
					// flight.
					if (step % 2 == 0) {
						// The query is a cube reaching 90 blocks from the centre on each axis, not
						// a sphere.
						double killRadius = 90.0;
						// Skips the caster, dead entities, anything tagged adminBlue (this Blue
						// included) and whatever AoeTargetFilter.isFriendly reports as friendly to
						// the player.
						List<LivingEntity> victims = serverWorld.m_6443_(LivingEntity.class,
							new AABB(pos.f_82479_ - killRadius, pos.f_82480_ - killRadius, pos.f_82481_ - killRadius,
								pos.f_82479_ + killRadius, pos.f_82480_ + killRadius, pos.f_82481_ + killRadius),
							e -> e != player && e.m_6084_()
								&& !e.getPersistentData().m_128471_("adminBlue")
								&& !AoeTargetFilter.isFriendly(player, e));
						for (LivingEntity v : victims) {
							// Resets the invulnerability timer before each kill call.
							v.f_19802_ = 0;
							AoeTargetFilter.executeKill(v);
						}
					}
					// Particles appear on steps divisible by 3, which is every 6 ticks.
					if (step % 3 == 0) {
						serverWorld.m_8767_(ParticleTypes.f_123745_,
							pos.f_82479_, pos.f_82480_, pos.f_82481_, 15, 3.0, 3.0, 3.0, 0.05);
					}
				});
			}
			// Delay 200 comes after the last movement step at 198; if the Blue is already dead,
			// neither the final particles nor the removal run.
			JujutsucraftaddonMod.queueServerWork(200, () -> {
				if (giantBlue.m_6084_()) {
					serverWorld.m_8767_(ParticleTypes.f_123812_,
						giantBlue.m_20185_(), giantBlue.m_20186_(), giantBlue.m_20189_(), 5, 3.0, 3.0, 3.0, 0.0);
					giantBlue.m_146870_();
				}
			});

			serverWorld.m_8767_(ParticleTypes.f_123747_,
				spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 3, 0, 0, 0, 0);
			serverWorld.m_8767_(ParticleTypes.f_123812_,
				spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 2, 1.0, 1.0, 1.0, 0.0);
			serverWorld.m_8767_(ParticleTypes.f_123745_,
				spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 40, 2.0, 2.0, 2.0, 0.1);
			serverWorld.m_6263_(null, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
				SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.6F);
		});

		// Both cooldowns, 200 and 100 ticks, are applied at release, even when no Blues were found
		// and before the merged Blue exists.
		player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
			net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0, false, false));
		player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
			net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
	}
}
