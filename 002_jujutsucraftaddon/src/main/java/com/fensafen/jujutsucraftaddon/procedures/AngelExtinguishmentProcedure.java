/*
 * Strips cursed techniques in an area around a caster, on the server only, unless the caster
 * already has a cooldown or unstable effect. Each other living entity within 14 blocks
 * horizontally and 6 vertically loses its cursed-technique effect, is stunned for 100 ticks, gets
 * both cooldown effects for 6000 ticks and has its persistent "skill" value set to 0, with
 * particles at each. The caster then takes both cooldowns for 6000 ticks, even when no target was
 * in range.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public class AngelExtinguishmentProcedure {
    private static final double RANGE = 14.0;
    private static final int STUN_TICKS = 100;
    /**
     * 6000 ticks is five minutes at 20 ticks per second.
     */
    private static final int ATTACK_DISABLE_TICKS = 6000;
    private static final int COOLDOWN_TICKS = 6000;

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity caster)) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }
        if (caster.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || caster.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                || caster.m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())) {
            return;
        }
        // The bounding box grows by 14 on x and z but only 6 on y, so the area is a flat box
        // rather than a cube.
        AABB box = caster.m_20191_().m_82377_(RANGE, 6.0, RANGE);
        List<Entity> targets = serverLevel.m_6249_(caster, box,
                candidate -> candidate instanceof LivingEntity && candidate.m_6084_() && candidate != caster);
        DustParticleOptions yellow = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.0F), 2.0F);
        for (Entity target : targets) {
            LivingEntity living = (LivingEntity) target;
            living.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            applyShortStun(living, STUN_TICKS);
            applyAttackDisable(living, ATTACK_DISABLE_TICKS);
            living.getPersistentData().m_128347_("skill", 0.0);
            serverLevel.m_8767_(yellow, living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), 16, 0.3, 0.3, 0.3, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123810_, living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), 6, 0.2, 0.2, 0.2, 0.01);
        }
        applyCasterCooldown(caster, COOLDOWN_TICKS);
    }

    private static void applyShortStun(LivingEntity target, int ticks) {
        if (target.m_9236_().m_5776_()) {
            return;
        }
        // Amplifier 254 is effect level 255; the false flags make it not ambient and hide its
        // particles.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 254, false, false));
    }

    private static void applyAttackDisable(LivingEntity target, int ticks) {
        if (target.m_9236_().m_5776_()) {
            return;
        }
        // These are the same two effects the caster gate checks, so a target that runs this
        // procedure itself returns early until they expire.
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        target.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
    }

    private static void applyCasterCooldown(LivingEntity caster, int ticks) {
        if (caster.m_9236_().m_5776_()) {
            return;
        }
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ticks, 0, false, false));
    }
}
