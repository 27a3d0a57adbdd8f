/*
 * Runs a charged overload ability for a living caster, on the server side only. execute passes a
 * fixed charge of 0.5 to executeCharged. executeCharged clamps the charge and refuses a recast
 * while the stored expiry tick lies in the future. It then asks a helper to approve the charged
 * cost, applies buffs and a long Star Rage effect, and records the expiry both in persistent NBT
 * and in the synced player variables. It queues a delayed burnout check, plays animation, sounds
 * and particles, and summons a short-lived black hole. Finally it deals distance-tiered damage to
 * living entities in a box ahead of the caster. The TsukumoOverloadEnd key is the shared state:
 * the recast guard and the queued burnout task both read it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Star Rage Overload — Tsukumo's Awakening ability.
 *
 * Grants Star Rage at amplifier 19 for the overload duration, hits nearby enemies
 * with an immediate burst, and applies a burnout cooldown once the overload runs out.
 */
public class TsukumoStarRageOverloadProcedure {

	/** NBT key storing the server time (game tick) when Star Rage Overload expires. */
	public static final String NBT_OVERLOAD_END = "TsukumoOverloadEnd";

	/**
	 * A plain cast is treated as a half charge, so its cost, damage and knockback match
	 * chargeRatio 0.5.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.5);
	}

	/**
	 * Returns at once for entities that are not LivingEntity. All later work runs only inside the
	 * Level branch that passes the m_5776_ check.
	 */
	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity caster)) return;
		if (world instanceof Level level && !level.m_5776_()) {

			/* Block recast while the overload is still active. */
			if (level.m_46467_() < caster.getPersistentData().m_128454_("TsukumoOverloadEnd")) {
				// The guard passes again once the burnout task writes 0 to the key, because the
				// game time is never below 0.
				if (caster instanceof Player p)
					p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
							"\u00a76Star Rage Overload \u00a7cis already active! \u00a77(hold the Awakening key to self-destruct)"), true);
				// Returning here leaves the skill value, the effects and the charge untouched.
				return;
			}

			// Clamps the charge to the range 0.25 to 1.0, so 0.1 becomes 0.25 and 1.7 becomes 1.0
			// before any cost or damage uses it.
			chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
			entity.getPersistentData().m_128347_("skill", 0);
			caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

			/* Duration in ticks from the game-change settings; falls back to 3600 (3 min) */
			long OVERLOAD_DURATION_TICKS = GameChangeManager.getValueInt("tsukumo_overload_duration", 3600);
			// The duration serves both as the effect length and as the delay of the burnout task,
			// so a zero or negative setting is replaced by 3600.
			if (OVERLOAD_DURATION_TICKS <= 0) OVERLOAD_DURATION_TICKS = 3600;

			// The burst centre sits 6 blocks along the caster's forward vector. The hit box, the
			// two rings and the core particles use this centre, while the black hole, star ring,
			// spokes and sounds use the cast coordinates.
			Vec3 center = new Vec3(x, y, z).m_82549_(TechniqueVectorHelper.forward(caster).m_82490_(6));
			// If the cast is refused, the method returns here after the skill reset and the
			// CURSED_TECHNIQUE removal have already run. The first value
			// is 400 + round(100 × charge): 425 at 0.25, 450 at 0.5 and 500 at 1.0.
			if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(
					world,
					caster,
					400 + (int) Math.round(100 * chargeRatio),
					TsukumoExtensionTechniqueHelper.chargedCeCost(1500, chargeRatio),
					"Star Rage Overload")) {
				return;
			}

			/* Short burst of buffs on activation */
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 2, false, false));
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, false, false));
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 50, 3, false, false));
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 40, 3, false, false));
			// The longest of these buffs lasts 60 ticks, so all of them end long before the
			// overload does.
			caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));

			/* Apply Star Rage at amplifier 19 for the overload duration. */
			caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), (int) OVERLOAD_DURATION_TICKS, 19, false, true));

			/* Record the expiry tick in persistent data. */
			long overloadEnd = level.m_46467_() + OVERLOAD_DURATION_TICKS;
			// This stored tick is the one value that both the recast guard and the burnout task
			// compare against.
			caster.getPersistentData().m_128356_(NBT_OVERLOAD_END, overloadEnd);

			/* Mirror the expiry in the synced player variables. */
			caster.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonVars -> {
				// Casters without the capability skip this block and keep only the NBT copy of the
				// expiry.
				addonVars.awakening.yukiOverloadUntil = overloadEnd;
				addonVars.syncPlayerVariables(caster);
			});

			/* Schedule the burnout check two ticks after the overload expires.
			 * If TsukumoOverloadEnd still equals overloadEnd, the overload ran out
			 * naturally: clear the NBT, apply the end cooldown and notify the caster.
			 * A different value means it was ended or replaced elsewhere. */
			LivingEntity finalCasterBurnout = caster;
			// Captured so the task can tell whether the stored expiry still belongs to this cast.
			// For example, a cast at tick 1000 with 3600 ticks stores 4600, and the task expects
			// 4600 when it runs.
			long burnoutCheckEnd = overloadEnd;
			JujutsucraftaddonMod.queueServerWork((int) OVERLOAD_DURATION_TICKS + 2, () -> {
				// If m_213877_ flags the caster, the task stops here and leaves the key and the
				// cooldown untouched.
				if (finalCasterBurnout.m_213877_()) return;
				long currentEnd = finalCasterBurnout.getPersistentData().m_128454_(NBT_OVERLOAD_END);
				if (currentEnd != burnoutCheckEnd) return; /* ended or replaced elsewhere */
				// The key is reset before the cooldown is applied, which reopens the recast guard.
				finalCasterBurnout.getPersistentData().m_128356_(NBT_OVERLOAD_END, 0L);
				TsukumoExtensionTechniqueHelper.applyOverloadEndCooldown(finalCasterBurnout);
				{
					Level burnoutWorld = finalCasterBurnout.m_9236_();
					if (burnoutWorld instanceof ServerLevel burnoutLevel) {
						// The burnout sound plays where the caster stands when the task runs, not
						// at the cast position.
						burnoutLevel.m_6263_(null, finalCasterBurnout.m_20185_(), finalCasterBurnout.m_20186_(), finalCasterBurnout.m_20189_(),
								SoundEvents.f_11914_, SoundSource.PLAYERS, 1.5f, 0.5f);
					}
				}
				if (finalCasterBurnout instanceof Player burnoutPlayer) {
					// Players for whom m_7500_ or m_5833_ is true get no message, although the
					// cooldown above has already been applied to them.
					if (!burnoutPlayer.m_7500_() && !burnoutPlayer.m_5833_()) {
						burnoutPlayer.m_5661_(Objects.requireNonNull(net.minecraft.network.chat.Component.m_237113_(
								"\u00a7c\u00a7l[Star Rage Burnout] \u00a7r" +
								"\u00a7c5 min Ability Cooldown! \u00a77(PHYSICAL attacks remain available)")), false);
					}
				}
			});

			if (caster instanceof Player player)
				player.m_5661_(Objects.requireNonNull(net.minecraft.network.chat.Component.m_237113_(
						"\u00a76\u00a7l[Star Rage Overload] \u00a7r\u00a7c200% Star Rage for 3 min! \u00a77(Reduced cooldowns on Extension abilities)")), false);

			/* ── Play the casting animation ── */
			JJKURAnimHelper.playAnimation(world, caster, -8.0);
			/* ── Broadcast the overload animation to all tracking clients ── */
			if (caster instanceof net.minecraft.server.level.ServerPlayer _sp)
				com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket.sendToTrackers(_sp, "yuki_overload");

			/* ── Black hole summoned at y+4 above the caster; floats, is invulnerable
			 * and is discarded after 80 ticks. */
			if (level instanceof ServerLevel summonLevel) {
				// Spawned 4 blocks above the cast coordinates, not at the burst centre. The same
				// friend_num value from the caster is copied into both friend_num and
				// friend_num_worker.
				net.minecraft.world.entity.Entity ePendemoniumBall = JujutsucraftModEntities.BLACK_HOLE.get()
						.m_262496_(summonLevel, BlockPos.m_274561_(x, y + 4.0, z), MobSpawnType.MOB_SUMMONED);
				// If the spawn returns null, no setup runs and no removal is queued.
				if (ePendemoniumBall != null) {
					ePendemoniumBall.m_20242_(true);
					ePendemoniumBall.m_20331_(true);
					ePendemoniumBall.getPersistentData().m_128359_("OWNER_UUID", caster.m_20149_());
					ePendemoniumBall.getPersistentData().m_128347_("friend_num", caster.getPersistentData().m_128459_("friend_num"));
					ePendemoniumBall.getPersistentData().m_128347_("friend_num_worker", caster.getPersistentData().m_128459_("friend_num"));
					ePendemoniumBall.getPersistentData().m_128379_("Player", caster instanceof Player);
					ePendemoniumBall.getPersistentData().m_128379_("Shikigami", true);
					ePendemoniumBall.getPersistentData().m_128347_("cnt6", 4.0);
					ePendemoniumBall.getPersistentData().m_128347_("skill", 0);
					// Removal runs 80 ticks later whatever state the black hole is in at that
					// point.
					JujutsucraftaddonMod.queueServerWork(80, ePendemoniumBall::m_146870_);
				}
				/* Ring of star particles above the caster */
				for (int starFrame = 0; starFrame < 36; starFrame++) {
					// Makes 36 points spaced 10 degrees apart on a 2.5-block circle at y+3. Each
					// point gets two particle types.
					double a = 2.0 * Math.PI * starFrame / 36.0;
					summonLevel.m_8767_(ParticleTypes.f_123810_,
							x + Math.cos(a) * 2.5, y + 3.0, z + Math.sin(a) * 2.5, 2,
							0.10, 0.50, 0.10, 0.02);
					summonLevel.m_8767_(ParticleTypes.f_123815_,
							x + Math.cos(a) * 2.5, y + 3.0, z + Math.sin(a) * 2.5, 1, 0.1, 0.1, 0.1, 0.0);
				}
			}

			/* ── Sound Effects ── */
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOAWAKEN.get(), SoundSource.PLAYERS, 2.0f, 0.5f);
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 2.5f, 0.3f);
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.PURPLEXPLODE.get(), SoundSource.PLAYERS, 1.2f, 0.5f);
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.0f, 0.45f);
			level.m_6263_(null, x, y, z, SoundEvents.f_11860_, SoundSource.PLAYERS, 1.5f, 0.45f);
			// These two sounds are looked up by id at run time. Either one is skipped if the
			// registry has no entry for it.
			SoundEvent electricShock = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "electric_shock"));
			if (electricShock != null) level.m_6263_(null, x, y, z, electricShock, SoundSource.PLAYERS, 2.2f, 0.4f);
			SoundEvent frameSet = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "frame_set"));
			if (frameSet != null) level.m_6263_(null, x, y, z, frameSet, SoundSource.PLAYERS, 1.6f, 0.55f);
			/* Immediate area burst: damage, debuff and move nearby enemies. */
			MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
			// With the amplifier 19 just applied, the formula gives 1 + 20 × 0.08 = 2.6, which the
			// cap reduces to 2.0. A lower amplifier such as 4 gives 1.4, and a missing effect also
			// yields 2.0.
			double srMult = srEffect != null ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 2.0;
			// The damage source type depends only on whether the casting entity is a Player.
			DamageSource source = entity instanceof Player ? level.m_269111_().m_269075_((Player) entity) : level.m_269111_().m_269333_(caster);
			// The box spans 15 blocks each way horizontally and 6 vertically around the centre.
			// Non-player casters hit every living entity in it except themselves, while players go
			// through AwakeningTargetFilter.
			List<LivingEntity> targets = level.m_6443_(
					LivingEntity.class,
					new AABB(center, center).m_82377_(15, 6, 15),
					e -> e != caster && (!(entity instanceof Player enemyPlayer) || AwakeningTargetFilter.isValidEnemyTarget(enemyPlayer, e)));
			for (LivingEntity target : targets) {
				Vec3 delta = center.m_82546_(target.m_20182_());
				double distance = Math.max(0.8, delta.m_82553_());
				// The direction points from the target toward the centre. The centre-to-caster
				// vector is passed as the fallback when delta cannot be normalized.
				Vec3 dir = TechniqueVectorHelper.normalizeOrFallback(delta, caster.m_20182_().m_82546_(center));
				// Damage falls in three tiers by distance. At charge 1.0 with srMult 2.0 they are
				// 104 inside 4 blocks, 76 inside 8 and 56 beyond. At charge 0.25 the inner tier is
				// (30 + 5.5) × 2 = 71.
				float damage = distance < 4 ? (float) ((30 + 22 * chargeRatio) * srMult)
						: distance < 8 ? (float) ((22 + 16 * chargeRatio) * srMult)
						: (float) ((16 + 12 * chargeRatio) * srMult);
				double starMult = GameChangeManager.getDamageMult("tsukumo_star_rage");
				// A configured multiplier of zero or below, or exactly 1, leaves the damage
				// unscaled.
				if (starMult > 0 && starMult != 1.0) damage *= starMult;
				target.f_19802_ = 0;
				TsukumoExtensionTechniqueHelper.trueDamage(target, caster, damage);
				target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 16, 0, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 56, 3, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 1, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 28, 0, false, false));
				/* Pull toward the burst center plus a light vertical pop. */
				target.m_20334_(dir.f_82479_ * (2.0 + 1.3 * chargeRatio), 0.22 + 0.2 * chargeRatio, dir.f_82481_ * (2.0 + 1.3 * chargeRatio));
				target.f_19864_ = true;
				if (level instanceof ServerLevel serverLevelTarget) {
					SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
					serverLevelTarget.m_8767_(ParticleTypes.f_123812_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 1, 0.1, 0.1, 0.1, 0.0);
					// Places 12 points on a 0.7-block circle at chest height around each target.
					for (int i = 0; i < 12; i++) {
						double a = 2 * Math.PI * i / 12.0;
						serverLevelTarget.m_8767_(ParticleTypes.f_123799_, target.m_20185_() + Math.cos(a) * 0.7, target.m_20186_() + 0.9, target.m_20189_() + Math.sin(a) * 0.7, 1, 0.05, 0.1, 0.05, 0.02);
					}
					serverLevelTarget.m_8767_(cursePowerBlue, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.05);
				}
			}
			if (level instanceof ServerLevel serverLevel) {
				/* 4 spokes radiating outward from the caster */
				for (int spoke = 0; spoke < 4; spoke++) {
					// The four spokes point at 0, 90, 180 and 270 degrees, with points at 1.5, 3,
					// 4.5 and 6 blocks from the cast coordinates.
					double angle = 2.0 * Math.PI * spoke / 4.0;
					for (int step = 1; step <= 4; step++) {
						serverLevel.m_8767_(ParticleTypes.f_123810_, x + Math.cos(angle) * step * 1.5, y + 1.0, z + Math.sin(angle) * step * 1.5, 1, 0.02, 0.04, 0.02, 0.01);
					}
				}
				/* Two rings around the burst center. */
				int[] ringPoints = {16, 24};
				// Paired by index with ringPoints: 16 points at radius 7 and 24 points at radius
				// 13. The loop bound comes from ringPoints, so this array must be at least as
				// long.
				double[] ringRadii = {7, 13};
				for (int ring = 0; ring < ringPoints.length; ring++) {
					for (int i = 0; i < ringPoints[ring]; i++) {
						double a = 2 * Math.PI * i / ringPoints[ring];
						serverLevel.m_8767_(ParticleTypes.f_123799_, center.f_82479_ + Math.cos(a) * ringRadii[ring], center.f_82480_ + 0.7, center.f_82481_ + Math.sin(a) * ringRadii[ring], 1, 0.04, 0.06, 0.04, 0.02);
					}
				}
				// Places 10 points on a 2.8-block inner circle around the burst centre.
				for (int i = 0; i < 10; i++) {
					double a = 2 * Math.PI * i / 10.0;
					serverLevel.m_8767_(ParticleTypes.f_123745_, center.f_82479_ + Math.cos(a) * 2.8, center.f_82480_ + 0.6, center.f_82481_ + Math.sin(a) * 2.8, 1, 0.04, 0.1, 0.04, 0.02);
				}
				/* Core burst at the center. */
				serverLevel.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 2, 0.0, 0.0, 0.0, 0.0);
				serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 2, 0.2, 0.1, 0.2, 0.0);
				serverLevel.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 16, 2.50, 0.40, 2.50, 0.03);
				/* Dark blue curse-power core. */
				SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				// Fetched again here because the earlier local of the same name was scoped to the
				// target loop.
				serverLevel.m_8767_(cursePowerBlue, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 12, 0.6, 0.7, 0.6, 0.08);
			}
		}
	}


}
