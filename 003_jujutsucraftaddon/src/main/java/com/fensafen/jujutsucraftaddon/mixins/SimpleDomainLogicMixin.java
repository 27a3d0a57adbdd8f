/*
 * Replaces the simple domain effect's per-tick procedure: it cancels the original at its head and
 * runs its own logic for any entity whose effect amplifier is above zero. Each tick it may charge
 * curse power and rerun the effect's start procedure, run the Yamato procedure, drop the effect
 * when the level and active-tick condition fail, and send a hollow wicker basket particle behind
 * qualifying users. Finally it grants a short level-zero copy of the effect to one nearby entity.
 * An entity that holds only that copy never passes it on, because the amplifier check stops it.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.YamatoToolInHandTickProcedure;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure;
import net.mcreator.jujutsucraft.procedures.SimpleDomainEffectStartedappliedProcedure;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimpleDomainOnEffectActiveTickProcedure.class, priority = -10000)
public abstract class SimpleDomainLogicMixin {
    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Cancelling first means the original body is skipped on every call, including the early
        // returns below, so all simple domain behaviour comes from this method.
        ci.cancel();
        if (entity == null)
            return;
        // Only holders with amplifier 1 or more run the logic. Entities given the level-zero copy
        // at the end fall through here and do nothing.
        if ((entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) ? _livEnt0.m_21124_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19564_() : 0) > 0) {
            // The remaining duration counts down, so this fires on every fifth tick, e.g. at 96,
            // 91 and 86 ticks left.
            if ((entity instanceof LivingEntity _livEnt1 && _livEnt1.m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) ? _livEnt1.m_21124_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19557_() : 0) % 5 == 1) {
                // Players with Six Eyes skip the curse power cost, and non-players never pay it.
                if (entity instanceof Player
                        && !((entity instanceof LivingEntity _livEnt2 && _livEnt2.m_21023_((MobEffect) JujutsucraftModMobEffects.SIX_EYES.get()))) ) {
                    {
                        // Reads the change value, subtracts 1, writes it back and syncs. If the
                        // capability is absent, the read uses a fresh default and ifPresent skips
                        // the write, so nothing changes.
                        double _setval = ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePowerChange - 1);
                        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.PlayerCursePowerChange = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                }
                // Reruns the effect's start procedure on the same five-tick cadence, for players
                // and non-players alike.
                SimpleDomainEffectStartedappliedProcedure.execute(world, x, y, z, entity);
            }
            // Runs on every tick, not only the five-tick cadence, when the second technique is 31
            // and the addon mode is the defensive New Shadow Style.
            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 31
                    && (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Mode
                            .equals("New Shadow Style: Defensive"))
                YamatoToolInHandTickProcedure.execute(world, x, y, z, entity);
            // A simple domain level of 1 or lower ends the effect as soon as the active-tick
            // condition fails; higher levels keep it. After removal the reads below see duration
            // 0, so no particle is sent and the radius falls back to the bare width.
            if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).SimpleDomainLevel <= 1
                    && !ActiveTickConditionProcedure.execute(entity)) {
                if (entity instanceof LivingEntity _entity)
                    _entity.m_21195_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            }
            // Only odd remaining durations pass, so particles go out on every other tick.
            if ((entity instanceof LivingEntity _livEnt4 && _livEnt4.m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) ? _livEnt4.m_21124_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19557_() : 0) % 2 == 1) {
                var calcRadius = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique;
                var calcRadius2 = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2;
                // Qualifies by entity type tag, by the Sukuna effect, or for a player whose first
                // or second technique value is 1, 7, 12 or 24.
                if (entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("jujutsucraft:can_use_hollow_wicker_basket"))) || (entity instanceof LivingEntity _livEnt5 && _livEnt5.m_21023_((MobEffect) JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) || (entity instanceof Player && (calcRadius == 1.0 || calcRadius2 == 1.0 || calcRadius == 7.0
                        || calcRadius2 == 7.0 || calcRadius == 12.0 || calcRadius2 == 12.0 || calcRadius == 24.0 || calcRadius2 == 24.0))) {
                    // The yaw+90 cosine and sine, scaled by the pitch cosine, give the horizontal
                    // look direction. Multiplying by minus (width + 1) puts the point behind the
                    // entity, e.g. width 0.6 at pitch 0 lands 1.6 blocks behind, at half its
                    // height.
                    var sliceX = entity.m_20185_() + Math.cos(Math.toRadians((entity.m_146908_() + 90)))
                            * Math.cos(Math.toRadians(entity.m_146909_())) * (-1 * entity.m_20205_() - 1);
                    var sliceY = entity.m_20186_() + entity.m_20206_() * 0.5;
                    var sliceZ = entity.m_20189_() + Math.sin(Math.toRadians((entity.m_146908_() + 90)))
                            * Math.cos(Math.toRadians(entity.m_146909_())) * (-1 * entity.m_20205_() - 1);
                    // Particles are sent from the server level only. A count of 0 with zero
                    // offsets sends one particle with no motion.
                    if (world instanceof ServerLevel _level)
                        _level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_HOLLOW_WICKER_BASKET.get(), sliceX, sliceY, sliceZ, (int) 0, 0, 0, 0, 0);
                }
            }
            // Radius grows with the remaining effect duration; the effect passes to the nearest entity in range
            double simpleDomainSize = entity.m_20205_();
            // Example: width 0.6 with 100 ticks left gives 0.6 + 2.5 = 3.1.
            simpleDomainSize += 0.025 * (entity instanceof LivingEntity _livEnt8
                    && _livEnt8.m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())
                            ? _livEnt8.m_21124_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19557_()
                            : 0);
            // The cap is 16 while the stored skill value is 3105 and 4 otherwise, so 200 ticks
            // left (0.6 + 5 = 5.6) is clipped to 4.
            simpleDomainSize = Math.min(simpleDomainSize, entity.getPersistentData().m_128459_("skill") == 3105 ? 16 : 4);
            final Vec3 center = new Vec3(x, y, z);
            // The box grows by the size on every side (size*2/2 equals size) around the passed
            // coordinates. Hits are sorted by squared distance, so the nearest comes first.
            List<Entity> _entfound = world
                    .m_6443_(Entity.class,
                            new AABB(center, center).m_82400_(simpleDomainSize * 2.0 / 2d),
                            e -> true)
                    .stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(center))).toList();
            for (Entity entityiterator : _entfound) {
                // Skips the holder itself and requires the vertical spans to overlap. The first
                // entity that passes ends the loop whether or not it is living, so at most one
                // entity receives the effect per tick.
                if (!(entity == entityiterator) && entity.m_20186_() + entity.m_20206_() >= entityiterator.m_20186_()
                        && entity.m_20186_() <= entityiterator.m_20186_() + entityiterator.m_20206_()) {
                    // Applied server side only, for 5 ticks at amplifier 0, so it runs out unless
                    // the holder renews it.
                    if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                        _entity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 5, 0, true, true));
                    break;
                }
            }
        }
    }
}
