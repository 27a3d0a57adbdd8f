/*
 * Adds to the Six Eyes per-tick procedure by running after its original body, without cancelling
 * it. After null checks it runs NoSixEyesGojoProcedure when the addon's Gojo-only game rule is on
 * and the entity has Six Eyes, and it runs the overlay procedure on every call. For a server
 * player whose second technique is 2, it also runs GojoMoveBlueProcedure once the
 * gojo_training_part_1 advancement is done.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.DisplayOverlayProcedure;
import com.fensafen.jujutsucraftaddon.procedures.GojoMoveBlueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NoSixEyesGojoProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SixEyesOnEffectActiveTickProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SixEyesOnEffectActiveTickProcedure.class, priority = -10000)
public abstract class SixEyesOnEffectActiveTickProcedureMixin {
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
        if (world == null || entity == null) return;
        // The rule is read from the level data on each tick, so a change to it takes effect on the
        // next tick.
        if (world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES) && entity instanceof LivingEntity liv && liv.m_21023_((MobEffect) JujutsucraftModMobEffects.SIX_EYES.get())) {
            NoSixEyesGojoProcedure.execute(world, entity);
        }
        DisplayOverlayProcedure.execute(world, entity);
        // Falls back to a fresh default when the capability is missing, and nothing is written
        // back.
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (vars.PlayerCurseTechnique2 == 2.0 && entity instanceof ServerPlayer serverPlayer && serverPlayer.m_9236_() instanceof ServerLevel) {
            // Looking up the id returns null when no such advancement is loaded, which the next
            // check guards. Progress is then read for this player.
            Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:gojo_training_part_1"));
            if (advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_()) {
                GojoMoveBlueProcedure.execute(world, x, y, z, entity);
            }
        }
    }
}
