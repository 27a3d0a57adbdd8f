/*
 * Replaces the simple domain per-tick procedure from jujutsucraft with its own logic. The original
 * body is cancelled at its head, and nothing further happens unless the entity's simple domain
 * amplifier is above zero. While active, it drains curse power on a five-tick cycle, runs a
 * shadow-style hook for one technique, and removes the effect when the effective level is low and
 * the active condition fails. Otherwise it draws a hollow wicker basket particle on odd ticks for
 * qualifying entities and gives a short simple domain effect to the nearest overlapping entity
 * within a radius that grows with the effect's duration.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.YamatoToolInHandTickProcedure;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure;
import net.mcreator.jujutsucraft.procedures.SimpleDomainEffectStartedappliedProcedure;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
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
        
        // Cancelling before the null check means the original procedure never runs, even when the
        // entity is null, so every behaviour of the effect must live in this method.
        ci.cancel();
        
        // Safety Check
        if (entity == null) return;

        // num2 is reused, first as the secondary technique id and later as the search radius.
        double z_pos = 0;
        double num1 = 0;
        double x_pos = 0;
        double y_pos = 0;
        double pitch = 0;
        double yaw = 0;
        double num2 = 0;

        // Non-living entities or entities without the effect read as 0 and skip everything, and
        // amplifier 0 also does nothing, so the amplifier-0 effect handed out below never spreads
        // further.
        if ((((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) ? SafeGameAccess.getEffectAmplifier((LivingEntity) entity, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) : 0)) > 0) {
            // Durations count down, so this fires at 21, 16, 11, 6 and 1, once every five ticks;
            // non-players and Six Eyes holders skip the curse power cost but still run the started
            // procedure.
            if ((((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) ? SafeGameAccess.getEffectDuration((LivingEntity) entity, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) : 0)) % 5 == 1) {
                
                if (entity instanceof Player && !((entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()))))
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                        // The current value is read through a second capability lookup, reduced by
                        // 1, and synced so the client sees the new value.
                        capability.PlayerCursePowerChange = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePowerChange
                                - 1;
                        capability.syncPlayerVariables(entity);
                    });
                
                SimpleDomainEffectStartedappliedProcedure.execute(world, x, y, z, entity);
            }

            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 31) {
                // Mode must match this exact string; any other mode or a false InfusedDomain skips
                // the hook.
                if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) && ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Mode.equals("New Shadow Style: Defensive"))) {
                    YamatoToolInHandTickProcedure.execute(world, x, y, z, entity);
                }
            }

            // Low simple domain level (including rebirth bonus) drops the effect when the active tick condition fails
            JujutsucraftaddonModVariables.PlayerVariables sdVars = entity.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // A base level of 1 with a rebirth bonus of 0 gives 1, which allows removal, while a
            // bonus that lifts the total to 2 or more keeps the effect.
            double effSdLevel = sdVars.SimpleDomainLevel 
                + RebirthManager.getSimpleDomainBonus(sdVars.rebirthLevel);
            if (effSdLevel <= 1 && !(ActiveTickConditionProcedure.execute(entity)) && entity instanceof LivingEntity _livEnt2) {
                _livEnt2.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
                // Returning here skips the particle and the spread for this tick.
                return;
            }
            
            // Only odd remaining durations pass, so the particle shows every other tick.
            if ((((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) ? SafeGameAccess.getEffectDuration((LivingEntity) entity, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) : 0)) % 2 == 1) {
                num1 = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique;
                num2 = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2;
                
                // Qualifies by entity type tag, the Sukuna effect, or a player whose primary or
                // secondary technique is one of the listed ids.
                if (entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("jujutsucraft:can_use_hollow_wicker_basket")))
                        || (entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
                        || (entity instanceof Player && (num1 == 1 || num2 == 1 || num1 == 7 || num2 == 7 || num1 == 12 || num2 == 12 || num1 == 24 || num2 == 24 || num1 == 44 || num2 == 44 || num1 == 45 || num2 == 45))) {
                    yaw = Math.toRadians(entity.m_146908_() + 90);
                    pitch = Math.toRadians(entity.m_146909_());
                    // With yaw shifted by 90 degrees, cos and sin give the horizontal facing, and
                    // the negative factor places the point behind the entity; width 0.6 puts it
                    // 1.6 blocks back, shortened by the cosine of the pitch.
                    x_pos = entity.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * (-1F - entity.m_20205_());
                    // The particle sits at half the entity's height.
                    y_pos = entity.m_20186_() + entity.m_20206_() * 0.5;
                    z_pos = entity.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * (-1F - entity.m_20205_());
                    if (world instanceof ServerLevel _level)
                        _level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_HOLLOW_WICKER_BASKET.get(), x_pos, y_pos, z_pos, 0, 0, 0, 0, 0);
                }
            }

            // The radius grows with the remaining duration: width 0.6 and duration 100 give 0.6 +
            // 2.5 = 3.1.
            num2 = entity.m_20205_() + 0.025 * (((entity instanceof LivingEntity _livEnt4 && _livEnt4.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) ? SafeGameAccess.getEffectDuration((LivingEntity) entity, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) : 0));
            
            // The cap is 16 when the persistent skill value is 3105 and 4 otherwise, so duration
            // 200 (5.6) becomes 4 under the default cap.
            num2 = Math.min(num2, entity.getPersistentData().m_128459_("skill") == 3105 ? 16 : 4);
            
            {
                Vec3 _center = new Vec3(x, y, z);
                // The box is centred on the passed coordinates and inflated by num2 on every side;
                // sorting by squared distance makes the first match the nearest.
                List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(num2 * 2 / 2d), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
                for (Entity entityiterator : _entfound) {
                    if (!(entity == entityiterator)) {
                        // Inclusive vertical overlap of the two entities' height spans; entities
                        // entirely above or below are passed over.
                        if (((entity.m_20186_() + entity.m_20206_()) >= entityiterator.m_20186_()) && (entity.m_20186_() <= (entityiterator.m_20186_() + entityiterator.m_20206_()))) {
                            // The loop stops at the first overlapping entity even when it is not
                            // living, so a nearer non-living entity keeps farther ones from
                            // receiving the effect.
                            if (entityiterator instanceof LivingEntity _entity) {
                                // Applied only on the server, lasting 5 ticks, so the target keeps
                                // the effect only while it is refreshed on later ticks.
                                if (!_entity.m_9236_().m_5776_())
                                    _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 5, 0, true, true));
                            }
                            // Only the nearest overlapping entity is handled
                            break;
                        }
                    }
                }
            }
        }
    }
}
