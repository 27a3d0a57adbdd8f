/*
 * Each particle send in the Unlimited Void procedure passes through one redirect, which may drop
 * it by returning 0 in place of the real send. Dropping depends on the caster, who is passed as
 * the procedure's second argument. Non-player casters always keep every particle.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Filters the particles sent by the Unlimited Void procedure: player casters send no Unlimited Void
 * particles, and barrierless player domains also drop one vanilla particle type.
 */
@Mixin(UnlimitedVoidActiveProcedure.class)
public abstract class UnlimitedVoidHideSplatsMixin {

    /**
     * The trailing world and caster parameters receive the arguments of the target execute method,
     * so the filter can see who cast the domain.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V", at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"))
    private static int jjku$skipVoidSplatsForPlayers(ServerLevel level, ParticleOptions type, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed, LevelAccessor world,
            Entity caster) {
        // This check comes first and applies to every player, whatever the domain type.
        if (caster instanceof Player
                && type == JujutsucraftModParticleTypes.PARTICLE_UNLIMITED_VOID.get()) {
            return 0;
        }
        if (jjku$isBarrierlessPlayerDomain(caster) && type == ParticleTypes.f_123796_) {
            return 0;
        }
        // Anything not filtered is forwarded unchanged, and its real result is returned.
        return level.m_8767_(type, x, y, z, count, dx, dy, dz, speed);
    }

    /** True for a player whose domain is barrierless (DomainType 2 or the BarrierlessDomain flag);
     * otherwise true only while their domain expansion effect has an amplifier above 0. */
    private static boolean jjku$isBarrierlessPlayerDomain(Entity caster) {
        if (!(caster instanceof Player))
            return false;
        // Without the capability, a default variables object stands in, so the flag checks below
        // see that object's default values.
        JujutsucraftaddonModVariables.PlayerVariables addonVars = caster
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        if (addonVars.DomainType == 2 || addonVars.BarrierlessDomain)
            return true;
        // Without the addon flags, a player counts as barrierless only while holding the domain
        // effect with an amplifier of 1 or more; amplifier 0 keeps the particle.
        if (caster instanceof LivingEntity living
                && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            MobEffectInstance effect = living
                    .m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            return effect != null && effect.m_19564_() > 0;
        }
        return false;
    }
}
