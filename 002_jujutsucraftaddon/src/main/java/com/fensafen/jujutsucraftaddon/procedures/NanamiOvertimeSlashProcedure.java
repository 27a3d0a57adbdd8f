/*
 * Runs a three-hit charged slash on each living entity in a forward cone, only on a Level whose
 * m_5776_() is false. After clamping the charge and giving the caster short effects, it collects
 * candidates near the raised origin that pass both a forwardDot and a distance check. It returns
 * if none are found. NanamiExtensionTechniqueHelper.beginTechnique is then called with
 * config-based values plus a charge bonus and must return true. Only then do sounds, caster
 * particles and the three hits per target with effects and knockback happen. Every hit is scaled
 * by the same config multiplier as the other Overtime strike.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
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

/**
 * Шкала решимости → Удар превышения: три удара подряд по каждой цели в конусе перед кастером,
 * урон, эффекты и отбрасывание растут с зарядом.
 */
public class NanamiOvertimeSlashProcedure {
    /**
     * Uncharged entry point that uses a fixed charge of 0.35, which lies inside the clamp range.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        executeCharged(world, x, y, z, entity, 0.35);
    }

    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        if (!(entity instanceof LivingEntity caster)) return;
        if (!(world instanceof Level level) || level.m_5776_()) return;

        // Clamps the charge to [0.25, 1.0], so every formula below gets at least the 0.25 minimum.
        chargeRatio = Math.max(0.25D, Math.min(1.0D, chargeRatio));

        // As in the stronger strike, these caster changes come before the target check and so
        // apply even when the slash finds nobody.
        entity.getPersistentData().m_128347_("skill", 0);

        caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 18, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 18, 0, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 0, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 8, 0, false, false));

        Vec3 center = new Vec3(x, y + 1.0D, z);
        Vec3 look = TechniqueVectorHelper.forward(caster);

        // Candidates must score above 0.35 on forwardDot and have candidate.m_20280_(caster) below
        // 81.0, which is 9.0 squared, the box's horizontal half-width. The box spans 18 by 5 by 18
        // blocks around the raised origin.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(9.0D, 2.5D, 9.0D),
                candidate -> candidate != caster
                        && TechniqueVectorHelper.forwardDot(look, center, candidate) > 0.35D
                        && candidate.m_20280_(caster) < 81.0D);
        if (targets.isEmpty()) return;

        // Both values are read as given from the config; the charge bonus is added in the call
        // below.
        int baseCooldown = ServerConfigRegistry.getInt("Extension Techniques.nanami_overtime_cd");
        int baseDuration = ServerConfigRegistry.getInt("Extension Techniques.nanami_overtime_duration");
        // At the default charge 0.35 the added amounts are round(14.0) = 14 and round(2.8) = 3. A
        // false result ends the method before the animation and any damage.
        if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, baseCooldown + (int) Math.round(40.0D * chargeRatio), baseDuration + (int) Math.round(8.0D * chargeRatio), "Overtime Slash")) {
            return;
        }
        JJKURAnimHelper.playAnimation(world, caster, -5.0, 1.0);

        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMISLASH.get(), SoundSource.PLAYERS, 1.25F, 1.0F);
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMISLASH.get(), SoundSource.PLAYERS, 1.2F, 0.92F);
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.SWORDSWEEEP.get(), SoundSource.PLAYERS, 1.25F, 0.95F);

        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, x, y + 1.0D, z, 14, 0.55D, 0.3D, 0.55D, 0.06D);
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * 2.0D * i / 10.0D;
                serverLevel.m_8767_(ParticleTypes.f_123745_, x + Math.cos(a) * 1.1, y + 0.8D, z + Math.sin(a) * 1.1, 1, 0.03D, 0.1D, 0.03D, 0.025D);
            }
            // Вспышка на кастере в момент удара
            serverLevel.m_8767_(ParticleTypes.f_123747_, x, y + 0.95D, z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
            // Три следа удара веером по направлению взгляда
            for (int slash = 0; slash < 3; slash++) {
                // Offsets of −0.22, 0 and +0.22 rad rotate the look's x and z into three fanned
                // trail directions. The y part is dropped before normalising.
                double angleOffset = (slash - 1) * 0.22;
                Vec3 slashDir = new Vec3(
                    look.f_82479_ * Math.cos(angleOffset) - look.f_82481_ * Math.sin(angleOffset),
                    0,
                    look.f_82479_ * Math.sin(angleOffset) + look.f_82481_ * Math.cos(angleOffset)
                ).m_82541_();
                // Six particles per trail spaced 1.4 blocks apart, so each trail reaches 8.4
                // blocks from the caster.
                for (int step = 1; step <= 6; step++) {
                    serverLevel.m_8767_(ParticleTypes.f_123809_,
                        x + slashDir.f_82479_ * (step * 1.4), y + 1.0D, z + slashDir.f_82481_ * (step * 1.4),
                        1, 0.02D, 0.04D, 0.02D, 0.015D);
                }
            }
        }

        DamageSource source = entity instanceof Player player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_(caster);
        // Read once and applied separately to each of the three hits, only when positive and not
        // 1.0.
        double _nmOvertimeMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_overtime");
        for (LivingEntity target : targets) {
            // Три удара по каждой цели
            target.f_19802_ = 0;
            // Hits at charge 0.35: 6 + 2.1 = 8.1, then 7 + 2.45 = 9.45, then 10 + 4.2 = 14.2, for
            // 31.75 in total before the multiplier. Each hit is preceded by zeroing f_19802_.
            float _nmDmg1 = (float) (6.0D + 6.0D * chargeRatio);
            if (_nmOvertimeMult > 0.0 && _nmOvertimeMult != 1.0) _nmDmg1 = (float)(_nmDmg1 * _nmOvertimeMult);
            target.m_6469_(source, _nmDmg1);
            target.f_19802_ = 0;
            float _nmDmg2 = (float) (7.0D + 7.0D * chargeRatio);
            if (_nmOvertimeMult > 0.0 && _nmOvertimeMult != 1.0) _nmDmg2 = (float)(_nmDmg2 * _nmOvertimeMult);
            target.m_6469_(source, _nmDmg2);
            target.f_19802_ = 0;
            float _nmDmg3 = (float) (10.0D + 12.0D * chargeRatio);
            if (_nmOvertimeMult > 0.0 && _nmOvertimeMult != 1.0) _nmDmg3 = (float)(_nmDmg3 * _nmOvertimeMult);
            target.m_6469_(source, _nmDmg3);

            // Durations grow with charge. At 0.35 this one is 20 + round(4.2) = 24 ticks, and the
            // next two are 12 + round(3.5) = 16 ticks, since Math.round rounds 3.5 up.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 + (int) Math.round(12.0D * chargeRatio), 1, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 12 + (int) Math.round(10.0D * chargeRatio), 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 12 + (int) Math.round(10.0D * chargeRatio), 0, false, false));
            // Replaces the target's motion. At charge 0.35 the horizontal factor is 0.28 + 0.063 =
            // 0.343 and the lift is 0.16 + 0.042 = 0.202. Unlike the stronger strike, every target
            // is launched regardless of how well it is aligned.
            target.m_20334_(look.f_82479_ * (0.28D + 0.18D * chargeRatio), 0.16D + 0.12D * chargeRatio, look.f_82481_ * (0.28D + 0.18D * chargeRatio));
            target.f_19864_ = true;

            if (level instanceof ServerLevel serverLevel) {
                var nanami1 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_1.get();
                var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
                // Horizontal vector perpendicular to the look, (−z, 0, x), used to spread the hit
                // marks sideways across the target.
                Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
                // Частицы попадания на цели
                serverLevel.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 12, 0.35D, 0.4D, 0.35D, 0.12D);
                // Three marks at −0.3, 0 and +0.3 along the perpendicular, one per hit.
                serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_() - right.f_82479_ * 0.3, target.m_20186_() + 0.95D, target.m_20189_() - right.f_82481_ * 0.3, 1, 0.12D, 0.04D, 0.12D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 1, 0.12D, 0.04D, 0.12D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_() + right.f_82479_ * 0.3, target.m_20186_() + 0.95D, target.m_20189_() + right.f_82481_ * 0.3, 1, 0.12D, 0.04D, 0.12D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 1, 0.04D, 0.04D, 0.04D, 0.0D);
                serverLevel.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 5, 0.2D, 0.25D, 0.2D, 0.04D);
                serverLevel.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + 0.8D, target.m_20189_(), 4, 0.18D, 0.25D, 0.18D, 0.03D);
                // s runs −1, 0, 1, placing one particle at each of the same three sideways
                // offsets.
                for (int s = -1; s <= 1; s++) {
                    serverLevel.m_8767_(nanami1, target.m_20185_() + right.f_82479_ * s * 0.3, target.m_20186_() + 1.0D, target.m_20189_() + right.f_82481_ * s * 0.3, 1, 0.06D, 0.08D, 0.06D, 0.02D);
                }
                // curse_power_blue — основная палитра
                serverLevel.m_8767_(cursePowerBlue, target.m_20185_(), target.m_20186_() + 1.1D, target.m_20189_(), 3, 0.18D, 0.22D, 0.18D, 0.03D);
            }
        }
    }
}
