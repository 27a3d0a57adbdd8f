/*
 * Spawns a ring of Blue orbs on press, then on release pulls them to one point, removes them, and
 * fires a larger Blue along the look direction. A persistent "adminGojoHolding" flag pairs each
 * press with one release. HOLD_TOKENS lets only the timer from the latest press release
 * automatically. All timed steps go through queueServerWork with tick delays counted from the
 * call. Orbs are tagged with "adminBlue" and the owner's UUID string so onRelease can find them
 * again.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Admin Gojo Burst — on press, summons 6 Blue orbs in a ring in front of the player.
 * On release (or after the hold limit), the orbs converge in front of the player and
 * are removed, then a single giant Blue is launched along the look direction,
 * killing every living entity near its path.
 */
public class AdminGojoBurstProcedure {

	/**
	 * Sets both the orb count and the angle step: 2π/6 gives 60° between orbs.
	 */
	private static final int BLUE_COUNT = 6;
	private static final double SPHERE_SIZE = 60.0D;
	// Merged ball is 3x the per-orb size
	private static final double MERGED_SIZE = 180.0D;
	/**
	 * Hold limit in ticks; at 20 ticks per second, 400 ticks is 20 seconds.
	 */
	private static final int MAX_HOLD_TICKS = 400;
	// Latest press per player; only the timer queued by that press may auto-release.
	private static final java.util.Map<java.util.UUID, Object> HOLD_TOKENS = new java.util.HashMap<>();
	/**
	 * FRONT_DISTANCE is how far ahead of the player the ring centre sits; FRONT_RING_RADIUS is the
	 * ring's radius.
	 */
	private static final double FRONT_DISTANCE = 8.0D;
	private static final double FRONT_RING_RADIUS = 15.0D;

	// === PRESSED ===
	public static void onPress(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverLevel)) return;
		// While the flag is set, further presses spawn nothing until a release clears it.
		if (player.getPersistentData().m_128471_("adminGojoHolding")) return;

		player.getPersistentData().m_128379_("adminGojoHolding", true);

		// Forward + right are derived purely from yaw, ignoring pitch.
		double yawRad = Math.toRadians(player.m_146908_());
		// Example for yaw 0: forward = (0, 1) on X/Z and right = (-1, 0), so the ring centre is 8
		// blocks along +Z.
		double forwardX = -Math.sin(yawRad);
		double forwardZ = Math.cos(yawRad);
		double rightX = -Math.cos(yawRad);
		double rightZ = -Math.sin(yawRad);

		// Ring center in front of the player, 1.5 blocks above the feet
		Vec3 playerPos = player.m_20182_().m_82520_(0, 1.5, 0);
		Vec3 ringCenter = playerPos
				.m_82520_(forwardX * FRONT_DISTANCE, 0, forwardZ * FRONT_DISTANCE);

		for (int i = 0; i < BLUE_COUNT; i++) {
			// Orb i=1 at 60°: offR = 7.5 along right, offU ≈ 12.99 up; orb i=0 is 15 blocks to the
			// right at ring height.
			double angle = (2 * Math.PI / BLUE_COUNT) * i;
			// Spread on the right/up plane
			double offR = Math.cos(angle) * FRONT_RING_RADIUS;
			double offU = Math.sin(angle) * FRONT_RING_RADIUS;
			Vec3 spawnPos = ringCenter
					.m_82520_(rightX * offR, offU, rightZ * offR);

			// The spawn goes through a BlockPos built from spawnPos, so the orb is placed at block
			// coordinates, not the exact ring point.
			Entity blue = ((EntityType<?>) JujutsucraftModEntities.BLUE.get())
					.m_262496_(serverLevel, BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
							MobSpawnType.MOB_SUMMONED);
			// A failed spawn only skips this orb; the others still appear.
			if (blue == null) continue;

			blue.m_20242_(true);
			blue.f_19794_ = true;
			blue.getPersistentData().m_128379_("adminBlue", true);
			// onRelease matches orbs on the adminBlue tag plus this UUID string.
			blue.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
			blue.getPersistentData().m_128405_("adminBlueIndex", i);

			blue.getPersistentData().m_128347_("blue", 1.0);
			blue.getPersistentData().m_128347_("skill", 206.0);
			blue.getPersistentData().m_128379_("Player", true);

			// Failures while sizing or applying effects are swallowed; the orb, already spawned, stays.
			try {
				if (blue instanceof LivingEntity le) {
					// The size attribute is looked up by registry key and may be absent; only then
					// is the size setting skipped.
					AttributeInstance sizeAttr = le.m_21051_((Attribute) ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
					if (sizeAttr != null) sizeAttr.m_22100_(SPHERE_SIZE);
					le.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 254, false, false));
					le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 50, false, false));
				}
			} catch (Exception ignored) {}

			serverLevel.m_8767_(ParticleTypes.f_123745_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
					10, 0.4, 0.4, 0.4, 0.05);
		}

		serverLevel.m_8767_(ParticleTypes.f_123747_, playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_,
				1, 0, 0, 0, 0);

		// Auto-release once the hold limit is reached
		final Object holdToken = new Object();
		// A new token each press replaces any older entry for this player.
		HOLD_TOKENS.put(player.m_20148_(), holdToken);
		JujutsucraftaddonMod.queueServerWork(MAX_HOLD_TICKS, () -> {
			// Map.remove(key, value) succeeds only while this press's token is still stored, so a
			// timer from an earlier press does nothing.
			if (!HOLD_TOKENS.remove(player.m_20148_(), holdToken)) return;
			// After a manual release the flag is already false, so the timer stops here.
			if (player.m_6084_() && player.getPersistentData().m_128471_("adminGojoHolding")) {
				onRelease(player.m_9236_(), player);
			}
		});
	}

	// === RELEASED ===
	public static void onRelease(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(world instanceof ServerLevel serverLevel)) return;
		if (!player.getPersistentData().m_128471_("adminGojoHolding")) return;

		// Clearing the flag first blocks any later timer or repeat release from running the
		// sequence twice.
		player.getPersistentData().m_128379_("adminGojoHolding", false);

		String ownerUUID = player.m_20149_();
		// The search covers a ±60-block cube around the player. Any alive entity carrying the tag
		// and owner UUID is pulled in, so the match does not rely on the index stored at press
		// time.
		List<Entity> blues = serverLevel.m_6443_(Entity.class,
				new AABB(player.m_20182_().f_82479_ - 60, player.m_20182_().f_82480_ - 60, player.m_20182_().f_82481_ - 60,
						player.m_20182_().f_82479_ + 60, player.m_20182_().f_82480_ + 60, player.m_20182_().f_82481_ + 60),
				e -> e.getPersistentData().m_128471_("adminBlue")
						&& ownerUUID.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
						&& e.m_6084_());

		Vec3 look = player.m_20252_(1.0f);
		// The merge point is fixed at release: 5 blocks along the look vector from the eye
		// position.
		Vec3 mergePoint = player.m_20299_(1.0f).m_82549_(look.m_82490_(5.0));

		for (Entity blue : blues) {
			Entity blueRef = blue;
			// Schedules 15 moves at delays 0 to 14, one per tick.
			for (int step = 0; step < 15; step++) {
				final int stepIndex = step;
				JujutsucraftaddonMod.queueServerWork(step, () -> {
					if (!blueRef.m_6084_()) return;
					Vec3 current = blueRef.m_20182_();
					// Each move covers a fraction of the remaining gap: step 0 covers 1/15 of it,
					// and step 14 uses 1.0, which lands exactly on mergePoint.
					double progress = (stepIndex + 1) / 15.0;
					double nx = current.f_82479_ + (mergePoint.f_82479_ - current.f_82479_) * progress;
					double ny = current.f_82480_ + (mergePoint.f_82480_ - current.f_82480_) * progress;
					double nz = current.f_82481_ + (mergePoint.f_82481_ - current.f_82481_) * progress;
					blueRef.m_6021_(nx, ny, nz);
					blueRef.m_20256_(Vec3.f_82478_);
					blueRef.f_19864_ = true;
					serverLevel.m_8767_(ParticleTypes.f_123745_, blueRef.m_20185_(), blueRef.m_20186_(), blueRef.m_20189_(),
							3, 0.3, 0.3, 0.3, 0.02);
				});
			}
			// Delay 15 runs after the last move, so orbs vanish only once they have arrived.
			JujutsucraftaddonMod.queueServerWork(15, () -> {
				if (blueRef.m_6084_()) blueRef.m_146870_();
			});
		}

		// === After 15 ticks of converging, spawn the giant Blue and launch it ===
		JujutsucraftaddonMod.queueServerWork(16, () -> {
			// If the player died during the 16 ticks, no large Blue is fired.
			if (!player.m_6084_()) return;
			Vec3 currentLook = player.m_20252_(1.0f);
			// The spawn point uses the look direction at delay 16, not the merge point stored
			// earlier.
			Vec3 spawnPos = player.m_20299_(1.0f).m_82549_(currentLook.m_82490_(5.0));

			Entity giantBlue = ((EntityType<?>) JujutsucraftModEntities.BLUE.get())
					.m_262496_(serverLevel, BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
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
				if (giantBlue instanceof LivingEntity le) {
					AttributeInstance sizeAttr = le.m_21051_((Attribute) ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
					if (sizeAttr != null) sizeAttr.m_22100_(MERGED_SIZE);
					le.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 254, false, false));
					le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 100, false, false));
				}
			} catch (Exception ignored) {}

			// The launch vector has length 2.5. It is computed once, so later changes in the
			// player's aim do not steer the shot.
			Vec3 launchDir = player.m_20252_(1.0f).m_82541_().m_82490_(2.5);
			giantBlue.m_20256_(launchDir);
			giantBlue.f_19864_ = true;

			final Entity ref = giantBlue;
			// Schedules 100 steps at delays 0, 2, …, 198. If the orb lives through all of them, it
			// travels 250 blocks.
			for (int t = 0; t < 100; t++) {
				final int launchTick = t;
				JujutsucraftaddonMod.queueServerWork(t * 2, () -> {
					if (!ref.m_6084_()) return;
					Vec3 pos = ref.m_20182_();
					// The position is set directly each step, with the same vector also stored as
					// velocity.
					ref.m_6021_(pos.f_82479_ + launchDir.f_82479_, pos.f_82480_ + launchDir.f_82480_, pos.f_82481_ + launchDir.f_82481_);
					ref.m_20256_(launchDir);
					ref.f_19864_ = true;

					// The victim scan runs on every other step, so once every 4 ticks. It uses a
					// ±90-block cube around the position read before this step's move.
					if (launchTick % 2 == 0) {
						double erase = 90.0;
						// The player and anything tagged adminBlue are excluded, so the owner and
						// the orbs survive.
						List<LivingEntity> victims = serverLevel.m_6443_(LivingEntity.class,
								new AABB(pos.f_82479_ - erase, pos.f_82480_ - erase, pos.f_82481_ - erase,
										pos.f_82479_ + erase, pos.f_82480_ + erase, pos.f_82481_ + erase),
								v -> v != player && v.m_6084_() && !v.getPersistentData().m_128471_("adminBlue"));
						for (LivingEntity v : victims) {
							v.f_19802_ = 0;
							// Invulnerability time is zeroed first so the hit is not ignored. If
							// the entity is still alive afterwards, its health is set to 0 and
							// m_6074_ is called.
							v.m_6469_(serverLevel.m_269111_().m_269425_(), Float.MAX_VALUE);
							if (v.m_6084_()) {
								v.m_21153_(0);
								v.m_6074_();
							}
						}
					}
					// Particles are spawned on every third step.
					if (launchTick % 3 == 0) {
						serverLevel.m_8767_(ParticleTypes.f_123745_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
								15, 3.0, 3.0, 3.0, 0.05);
					}
				});
			}

			// Delay 200 comes after the last move at 198, so removal follows the full flight.
			JujutsucraftaddonMod.queueServerWork(200, () -> {
				if (ref.m_6084_()) {
					serverLevel.m_8767_(ParticleTypes.f_123812_, ref.m_20185_(), ref.m_20186_(), ref.m_20189_(), 5, 3.0, 3.0, 3.0, 0);
					ref.m_146870_();
				}
			});

			serverLevel.m_8767_(ParticleTypes.f_123747_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
					3, 0, 0, 0, 0);
			serverLevel.m_8767_(ParticleTypes.f_123812_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
					2, 1.0, 1.0, 1.0, 0);
			serverLevel.m_8767_(ParticleTypes.f_123745_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
					40, 2.0, 2.0, 2.0, 0.1);
			serverLevel.m_6263_(null, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
					SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.6F);
		});

		// Both cooldowns start at release, before any scheduled step runs: 200 ticks for
		// COOLDOWN_TIME and 100 ticks for COOLDOWN_TIME_COMBAT.
		player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0, false, false));
		player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
	}
}
