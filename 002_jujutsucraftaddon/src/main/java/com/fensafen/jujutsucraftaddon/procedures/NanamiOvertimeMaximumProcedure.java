/*
 * Runs a charged cone strike for a living caster, only on a Level whose m_5776_() is false. The
 * charge is clamped and the caster gets short effects. Living entities in a box at chest height
 * are kept if their forwardDot against the caster's facing is above 0.28.
 * NanamiExtensionTechniqueHelper.beginTechnique must then accept the use before the animation,
 * sounds and hits happen. Each target's own forwardDot score picks one of three tiers, which sets
 * damage, effect levels, an upward launch and the particle set. Fixed particle spokes, rings and
 * facing arcs are then drawn around the caster.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Шкала решимости → Превышение пределов.
 * Удар по конусу перед кастером: урон и эффекты зависят от точности наведения на цель и от заряда.
 */
public class NanamiOvertimeMaximumProcedure {
    /**
     * Uncharged entry point that uses a fixed charge of 0.4, which the clamp below leaves
     * unchanged.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        executeCharged(world, x, y, z, entity, 0.4);
    }

    /**
     * x, y, z are used as the strike origin and sound position, separate from the caster's own
     * position; chargeRatio scales damage, launch strength and the two values passed to
     * beginTechnique.
     */
    public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
        if (!(entity instanceof LivingEntity caster)) return;
        // Returns when world is not a Level or level.m_5776_() is true, so the whole body below
        // runs only when that call returns false.
        if (!(world instanceof Level level) || level.m_5776_()) return;

        // Keeps the charge in [0.25, 1.0]: 0.1 becomes 0.25 and 3.0 becomes 1.0.
        chargeRatio = Math.max(0.25D, Math.min(1.0D, chargeRatio));

        // This reset, the effect removal and the caster effects below happen before the target
        // check, so they still apply when no target is found or beginTechnique refuses.
        entity.getPersistentData().m_128347_("skill", 0);

        caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 28, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 24, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 14, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));

        // The origin is raised one block, so both the search box and every forwardDot score are
        // measured from there.
        Vec3 center = new Vec3(x, y + 1.0D, z);
        Vec3 look = TechniqueVectorHelper.forward(caster);

        double searchRange = 14.0D;
        // The box is the origin inflated by 14 horizontally and 3 vertically, so 28 by 6 by 28
        // blocks. Because the filter already requires a score above 0.28, every target kept here
        // at least falls into the lowest damage tier.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(searchRange, 3.0D, searchRange),
                candidate -> candidate != caster
                        && TechniqueVectorHelper.forwardDot(look, center, candidate) > 0.28D);
        // With no target in the cone the technique is not started at all, so beginTechnique never
        // runs.
        if (targets.isEmpty()) return;

        // At the default charge 0.4 this passes 180 + round(32) = 212 and 36 + round(5.6) = 42. A
        // false result stops the method before any animation, sound or damage.
        if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, 180 + (int) Math.round(80.0D * chargeRatio), 36 + (int) Math.round(14.0D * chargeRatio), "Overtime Ratio")) {
            return;
        }

        JJKURAnimHelper.playAnimation(world, caster, -4.0);

        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMIAWAKEN.get(), SoundSource.PLAYERS, 1.8F, 0.8F);
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.OVERTIME.get(), SoundSource.PLAYERS, 1.3F, 0.8F);
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMISLASH.get(), SoundSource.PLAYERS, 1.5F, 0.7F);
        level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBREAK.get(), SoundSource.PLAYERS, 1.2F, 0.6F);
        level.m_6263_(null, x, y, z, SoundEvents.f_12313_, SoundSource.PLAYERS, 1.5F, 0.65F);

        // A player caster gets the player-based source from m_269075_; any other living caster
        // gets m_269333_ with itself as attacker.
        DamageSource source = entity instanceof Player player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_(caster);
        // The multiplier is read once per use and shared by every target in the loop.
        double _nmOvertimeMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_overtime");
        for (LivingEntity target : targets) {
            // Урон зависит от того, насколько точно цель находится по направлению взгляда
            double alignment = TechniqueVectorHelper.forwardDot(look, center, target);
            // Damage tiers at charge 0.4: a score above 0.82 gives 30 + 7.2 = 37.2, above 0.55
            // gives 20 + 5.6 = 25.6, otherwise 12 + 3.2 = 15.2. The same thresholds pick the
            // particle branch below.
            float baseDmg = alignment > 0.82D
                    ? (float) (30.0D + 18.0D * chargeRatio)
                    : alignment > 0.55D
                    ? (float) (20.0D + 14.0D * chargeRatio)
                    : (float) (12.0D + 8.0D * chargeRatio);
            // The multiplier is applied only when it is positive and not 1.0, so zero or negative
            // values leave the base damage as is.
            if (_nmOvertimeMult > 0.0 && _nmOvertimeMult != 1.0) baseDmg = (float) (baseDmg * _nmOvertimeMult);
            target.f_19802_ = 0;
            target.m_6469_(source, baseDmg);

            // Only the top tier raises this effect to amplifier 2; the two lower tiers get 1.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 48, alignment > 0.82D ? 2 : 1, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 36, 1, false, false));

            // Knockup — тяжёлые удары отбрасывают вверх
            if (alignment > 0.82D) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 20, 0, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 18, 0, false, false));
                // Replaces the target's motion with a push along the look's x and z plus a lift.
                // At charge 0.4 the horizontal factor is 0.28 + 0.088 = 0.368 and the lift is 0.18
                // + 0.056 = 0.236.
                target.m_20334_(look.f_82479_ * (0.28D + 0.22D * chargeRatio), 0.18D + 0.14D * chargeRatio, look.f_82481_ * (0.28D + 0.22D * chargeRatio));
            }
            target.f_19864_ = true;

            // Частицы на цели, набор зависит от силы попадания
            if (level instanceof ServerLevel serverLevel) {
                var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
                var nanami2        = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
                if (alignment > 0.82D) {
                    // Тяжёлый удар
                    for (int arm = 0; arm < 4; arm++) {
                        // Four arms at 0, π/2, π and 3π/2 radians, each with steps 0.3 to 1.2
                        // blocks out, form a 16-particle cross at the target's chest.
                        double a = arm * (Math.PI / 2.0D);
                        for (int step = 1; step <= 4; step++) {
                            serverLevel.m_8767_(ParticleTypes.f_123808_,
                                    target.m_20185_() + Math.cos(a) * (step * 0.3), target.m_20186_() + 1.0D,
                                    target.m_20189_() + Math.sin(a) * (step * 0.3), 1, 0.02D, 0.02D, 0.02D, 0.0D);
                        }
                    }
                    serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 3, 0.18D, 0.05D, 0.18D, 0.0D);
                    serverLevel.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 20, 0.4D, 0.45D, 0.4D, 0.14D);
                    serverLevel.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 1, 0.04D, 0.04D, 0.04D, 0.0D);
                    serverLevel.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + 0.9D, target.m_20189_(), 6, 0.2D, 0.3D, 0.2D, 0.04D);
                    serverLevel.m_8767_(nanami2, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 4, 0.15D, 0.2D, 0.15D, 0.03D);
                    serverLevel.m_8767_(cursePowerBlue, target.m_20185_(), target.m_20186_() + 1.1D, target.m_20189_(), 8, 0.28D, 0.35D, 0.28D, 0.05D);
                    // The sound is looked up by name for every top-tier target. When the registry
                    // returns a value it plays three times at pitches 0.5, 0.75 and 1.0 with
                    // falling volume; a null result skips all three.
                    SoundEvent explodeSound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("minecraft", "entity.generic.explode"));
                    if (explodeSound != null) {
                        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), explodeSound, SoundSource.PLAYERS, 0.6F, 0.5F);
                        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), explodeSound, SoundSource.PLAYERS, 0.5F, 0.75F);
                        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), explodeSound, SoundSource.PLAYERS, 0.4F, 1.0F);
                    }
                } else if (alignment > 0.55D) {
                    // Средний удар
                    serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 2, 0.14D, 0.04D, 0.14D, 0.0D);
                    serverLevel.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 12, 0.3D, 0.35D, 0.3D, 0.11D);
                    serverLevel.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 5, 0.18D, 0.22D, 0.18D, 0.04D);
                    serverLevel.m_8767_(cursePowerBlue, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 4, 0.2D, 0.25D, 0.2D, 0.03D);
                } else {
                    serverLevel.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95D, target.m_20189_(), 1, 0.1D, 0.03D, 0.1D, 0.0D);
                    serverLevel.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 3, 0.12D, 0.15D, 0.12D, 0.02D);
                }
            }
        }

        // Фоновые эффекты вокруг кастера
        if (level instanceof ServerLevel serverLevel) {
            var cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
            // Seven evenly spaced spokes, each with one particle per block from 1 to 7 blocks out,
            // at height y + 1.
            for (int spoke = 0; spoke < 7; spoke++) {
                double angle = Math.PI * 2.0D * spoke / 7.0D;
                for (int step = 1; step <= 7; step++) {
                    serverLevel.m_8767_(ParticleTypes.f_123809_, x + Math.cos(angle) * step, y + 1.0D, z + Math.sin(angle) * step, 1, 0.04D, 0.05D, 0.04D, 0.02D);
                    // The second particle type appears only on even steps, so at 2, 4 and 6 blocks
                    // along each spoke.
                    if (step % 2 == 0) {
                        serverLevel.m_8767_(cursePowerBlue, x + Math.cos(angle) * step, y + 1.1D, z + Math.sin(angle) * step, 1, 0.05D, 0.06D, 0.05D, 0.02D);
                    }
                }
            }
            // Fixed angle offset added to each of the three spokes, so those spokes sit rotated
            // away from the seven-spoke pattern.
            double offset3 = 1.4959965017094252;
            for (int spoke = 0; spoke < 3; spoke++) {
                double angle = offset3 + Math.PI * 2.0D * spoke / 3.0D;
                for (int step = 1; step <= 4; step++) {
                    serverLevel.m_8767_(ParticleTypes.f_123745_, x + Math.cos(angle) * step, y + 1.0D, z + Math.sin(angle) * step, 1, 0.03D, 0.07D, 0.03D, 0.02D);
                }
            }
            serverLevel.m_8767_(ParticleTypes.f_123747_, x, y + 0.95D, z, 2, 0.08D, 0.08D, 0.08D, 0.0D);
            // Two rings of ten particles each, the first at radius 3 and the second at radius 2
            // with a different particle type.
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * 2.0D * i / 10.0D;
                serverLevel.m_8767_(cursePowerBlue, x + Math.cos(a) * 3.0, y + 0.9D, z + Math.sin(a) * 3.0, 1, 0.05D, 0.08D, 0.05D, 0.03D);
            }
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * 2.0D * i / 10.0D;
                serverLevel.m_8767_(ParticleTypes.f_123745_, x + Math.cos(a) * 2.0, y + 0.85D, z + Math.sin(a) * 2.0, 1, 0.03D, 0.1D, 0.03D, 0.03D);
            }
            // Слэш-дуги по направлению удара
            Vec3 lookXZ = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            // The heading angle comes from the flattened, renormalised look, so looking up or down
            // does not tilt the arcs.
            double lookAngle = Math.atan2(lookXZ.f_82481_, lookXZ.f_82479_);
            for (int arcR : new int[]{ 4, 7, 10 }) {
                for (int pt = 0; pt < 6; pt++) {
                    // Six points start at lookAngle − π/3 and step by 0.4189 rad, so the last is
                    // at about lookAngle + 1.047. This gives a symmetric arc in front at each
                    // radius 4, 7 and 10.
                    double a = lookAngle - Math.PI / 3.0D + pt * 0.41887902047863906;
                    serverLevel.m_8767_(ParticleTypes.f_123766_,
                            x + Math.cos(a) * arcR, y + 1.0D, z + Math.sin(a) * arcR, 1, 0.04D, 0.04D, 0.04D, 0.0D);
                }
            }
        }
    }
}
