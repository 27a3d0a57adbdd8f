/*
 * Resolves one charged Mass Punch on the server for a living caster. It clamps the charge, finds
 * the nearest valid living target around the caster, and charges the attack cost through
 * TsukumoExtensionTechniqueHelper. On a hit it deals true damage and applies effects and
 * knockback, then may spawn a shockwave entity and break blocks at the impact point. The caster's
 * Star Rage effect level and the TsukumoOverloadEnd game-time stamp in persistent data scale or
 * replace the damage, knockback, wave size and block breaking. A punch that finds no target still
 * spends its cost and plays a whiff sound.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TsukumoMassPunchProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        // With a charge of 0.3 the reach radius is 5.6 blocks and the physical cost is 36 with a
        // target or 18 without one.
        executeCharged(world, x, y, z, entity, 0.3);
    }

    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        if (!(entity instanceof LivingEntity caster)) return;
        // Client-side levels return here, so every cost, effect and spawn below runs on the server
        // only.
        if (!(world instanceof Level level) || level.m_5776_()) return;

        MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
        int srAmp = srEffect != null ? srEffect.m_19564_() : -1;
        // Star Rage adds 10% per effect level, counting amplifier 0 as level 1: amplifier 4 gives
        // srMult 1.5. Without the effect srAmp is -1 and srMult stays 1.0.
        double srMult = srEffect != null ? 1.0 + ((srAmp + 1) * 0.10) : 1.0;

        long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
        long nowGT = level.m_46467_();
        // A stamp more than 7200 ticks (120 × 60) ahead of the current game time is treated as 0,
        // so Overload counts as inactive.
        if (overloadEnd > nowGT + 120L * 60L) overloadEnd = 0L;
        boolean overloadActive = nowGT < overloadEnd;

        // The charge is clamped to [0.25, 1.0], so every formula below uses at least a quarter
        // charge.
        chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));

        Vec3 start = new Vec3(x, y + 1.0, z);
        Vec3 look = TechniqueVectorHelper.forward(caster);

        double reachRadius = 5.0 + (2.0 * chargeRatio);

        final Entity entityRef = entity;
        // The search box is a cube around the start point, so corner candidates farther than
        // reachRadius are dropped by the distance check.
        List<Entity> candidates = level.m_6443_(Entity.class, new AABB(start, start).m_82400_(reachRadius), e -> {
            if (e == entityRef || !(e instanceof LivingEntity)) return false;
            if (e.m_20238_(start) > reachRadius * reachRadius) return false;
            // The enemy-target filter applies only when the caster is a player; other casters may
            // hit any living entity in range.
            if (entityRef instanceof Player pSource && e instanceof LivingEntity le) {
                if (!AwakeningTargetFilter.isValidEnemyTarget(pSource, le)) return false;
            }
            return true;
        });

        // The primary target is the candidate nearest the caster entity, by squared distance. If
        // there are no candidates it is null and the punch whiffs.
        Entity primary = candidates.stream().min(Comparator.comparingDouble(e -> e.m_20280_(entity))).orElse(null);

        int combatNormal = 30 + (int) (20.0 * chargeRatio);
        int combatAir = 15 + (int) (10.0 * chargeRatio);
        // If the helper refuses the attack, the method stops before any effect, animation or
        // sound. The cost argument is the smaller air value when no target was found.
        if (!TsukumoExtensionTechniqueHelper.tryPhysicalAttack(world, caster,
                primary != null ? combatNormal : combatAir,
                TsukumoExtensionTechniqueHelper.chargedCeCost(100.0, chargeRatio),
                "Mass Punch")) return;

        // Clears the caster's "skill" value and removes the cursed-technique effect, ending the
        // technique state once the cost is paid.
        entity.getPersistentData().m_128347_("skill", 0.0);
        caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 14, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 14, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 6, 0, false, false));
        if (caster instanceof ServerPlayer sp) {
            com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket.sendToTrackers(sp, "tsukumo_mass_punch");
        }
        if (caster instanceof Player pl) {
            pl.m_21011_(InteractionHand.MAIN_HAND, true);
        }

        // Black Hole visual: partículas 2 ticks después del golpe.
        if (overloadActive && level instanceof ServerLevel serverLevelRef) {
            final LivingEntity casterRef = caster;
            final ServerLevel levelRef = serverLevelRef;
            // Runs two ticks later and reads the caster's position and look at that moment. The
            // particles appear 1.1 blocks ahead along the look and 1.2 blocks up.
            JujutsucraftaddonMod.queueServerWork(2, () -> {
                Vec3 lookDir = casterRef.m_20154_();
                double flat = 1.1;
                // Ligero offset lateral respecto a la dirección de la mirada
                double rightX = lookDir.f_82481_ * 0.4;
                // (lookZ, -lookX) is perpendicular to the look direction in the horizontal plane,
                // so the burst is shifted 0.4 to one side.
                double rightZ = -lookDir.f_82479_ * 0.4;
                double bhX = casterRef.m_20185_() + lookDir.f_82479_ * flat + rightX;
                double bhY = casterRef.m_20186_() + 1.2;
                double bhZ = casterRef.m_20189_() + lookDir.f_82481_ * flat + rightZ;
                levelRef.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123765_, bhX, bhY, bhZ,
                        14, 0.25, 0.25, 0.25, 0.0);
                levelRef.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_, bhX, bhY, bhZ,
                        20, 0.3, 0.3, 0.3, 0.4);
                levelRef.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_, bhX, bhY, bhZ,
                        10, 0.3, 0.3, 0.3, 0.05);
            });
        }

        if (primary == null) {
            level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12317_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.2F);
            level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12316_, net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.0F);
        }
        // A whiff has already paid its cost and gained the caster effects above. It only adds the
        // two sounds and returns.
        if (primary == null) return;
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 0, false, false));
        // Sonido TSUKUMOPUNCH + capas de impacto.
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOPUNCH.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.35F, 0.85F);
        level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12316_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.7F);
        level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_11668_, net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.4F);
        level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_11895_, net.minecraft.sounds.SoundSource.PLAYERS, 0.3F, 0.9F);
        level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12057_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 0.65F);

        // Player casters produce a player-attack damage source and other casters a mob-attack
        // source.
        DamageSource source = entity instanceof Player p
                ? level.m_269111_().m_269075_(p)
                : level.m_269111_().m_269333_(caster);

        LivingEntity mainTarget = (LivingEntity) primary;
        Vec3 impactCenter = mainTarget.m_20182_();

        // Overload ignores Star Rage and deals 500 × charge, which is 500 at full charge.
        // Otherwise the damage is (40 + 60 × charge) × srMult: charge 0.3 with srMult 1.5 gives 58
        // × 1.5 = 87.
        float mainDmg = overloadActive
                ? (float) (500.0 * chargeRatio)
                : (float) ((40.0 + 60.0 * chargeRatio) * srMult);
        double introMult = GameChangeManager.getDamageMult("tsukumo_charge");
        // The game-change multiplier is applied only when it is positive and not 1.0. Zero or
        // negative values leave the damage unchanged.
        if (introMult > 0 && introMult != 1.0) mainDmg = (float) (mainDmg * introMult);

        double srKbBonus = (srMult - 1.0) * 8.0;
        // At full charge with srMult 1.5, srKbBonus is 4, so pushForce = 12 + 6 + 4 = 22 and pushY
        // = 0.9 + 0.5 + 0.15 = 1.55.
        double pushForce = 12.0 + (6.0 * chargeRatio) + srKbBonus;
        double pushY = 0.9 + (0.5 * chargeRatio) + ((srMult - 1.0) * 0.30);

        // The target's damage-immunity counter is zeroed so a recent hit cannot absorb this one.
        mainTarget.f_19802_ = 0;
        TsukumoExtensionTechniqueHelper.trueDamage(mainTarget, caster, mainDmg);
        mainTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24 + (int)(20.0 * chargeRatio), 3, false, false));
        mainTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 16 + (int)(16.0 * chargeRatio), 1, false, false));
        mainTarget.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 14, 0, false, false));
        // The target's velocity is replaced, not added to. Only the horizontal look components are
        // scaled by pushForce, and the vertical lift is a fixed pushY.
        mainTarget.m_20334_(look.f_82479_ * pushForce, pushY, look.f_82481_ * pushForce);
        // Marks the target so the new velocity is sent to clients. Its fall distance is then reset
        // so the launch does not carry earlier fall damage.
        mainTarget.f_19864_ = true;
        mainTarget.f_19789_ = 0.0F;

        if (level instanceof ServerLevel serverLevel) {
            // Escala de onda: Overload → 2.0; SR>=9 → 1.5; SR>=5 → 1.0; si no, sin onda
            double waveScale = overloadActive ? 2.0 : (srAmp >= 9 ? 1.5 : (srAmp >= 5 ? 1.0 : 0.0));
            if (waveScale > 0.0) {
                Entity wave = JujutsucraftaddonModEntities.TSUKUMO_SHOCKWAVE.get().m_262496_(serverLevel,
                        BlockPos.m_274561_(impactCenter.f_82479_, impactCenter.f_82480_ + 0.05, impactCenter.f_82481_),
                        net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED);
                if (wave != null) {
                    // The wave gets a random yaw, and its head yaw is set to match. It is
                    // discarded 30 ticks after spawning.
                    wave.m_146922_(serverLevel.m_213780_().m_188501_() * 360.0F);
                    wave.m_5616_(wave.m_146908_());
                    wave.getPersistentData().m_128347_("WaveScale", waveScale);
                    if (wave instanceof com.fensafen.jujutsucraftaddon.entity.TsukumoShockwaveEntity tsWave && caster instanceof net.minecraft.world.entity.player.Player pl) {
                        tsWave.setOwner(pl);
                    }
                    JujutsucraftaddonMod.queueServerWork(30, wave::m_146870_);
                }
            }
            if (overloadActive) {
                level.m_254849_(caster, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_, 0.0F, Level.ExplosionInteraction.NONE);
            }

            double blockDamage = (1.0 + 2.0 * chargeRatio) * srMult;
            double blockRange = (2.0 + 1.5 * chargeRatio) * srMult;
            // The block-breaking procedure receives its strength and radius through these caster
            // keys. At full charge without Star Rage they are 3.0 and 3.5.
            caster.getPersistentData().m_128347_("BlockDamage", blockDamage);
            caster.getPersistentData().m_128347_("BlockRange", blockRange);
            try {
                net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure.execute(
                        serverLevel, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_, caster);
            } catch (Throwable ignored) {}
            // Limpieza de NBT transitorios.
            caster.getPersistentData().m_128473_("BlockDamage");
            // The keys are removed right after the call so later block-breaking by this caster
            // does not reuse these values.
            caster.getPersistentData().m_128473_("BlockRange");
            serverLevel.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                    net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 1.4F, 0.4F);
            serverLevel.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                    net.minecraft.sounds.SoundEvents.f_12089_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 0.7F);
        }
    }
}
