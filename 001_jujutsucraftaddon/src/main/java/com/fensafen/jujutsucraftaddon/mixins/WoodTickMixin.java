/*
 * Intercepts the per-tick technique handler while Wood is active and dispatches on the entity's
 * persistent skill value. The three Wood skill ids go to their own tick methods. The shooting
 * skill goes to WoodTechnique only while the player is casting, and one further id is sent to
 * AttackSpeedProcedure. Any other value falls through to the upstream handler.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodFollowTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.mcreator.jujutsucraft.procedures.AttackSpeedProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTick3Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the per-tick technique handler to the Wood skills while Wood is active: the
 * Wood skill ids are handled here instead of by {@link CursedTechniqueOnPotionActiveTick3Procedure}.
 */
@Mixin(
        value = CursedTechniqueOnPotionActiveTick3Procedure.class,
        priority = 1000001
)
public abstract class WoodTickMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void wood$tick(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!WoodTechnique.active(entity)) return;

        // The skill is read as a double from persistent data, so each branch compares it to its
        // constant by exact equality.
        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill == WoodFollowTechnique.SKILL) {
            ci.cancel();
            if (entity instanceof ServerPlayer player) WoodFollowTechnique.tick(player);
        } else if (skill == WoodSlamTechnique.SKILL) {
            ci.cancel();
            if (entity instanceof ServerPlayer player) WoodSlamTechnique.tick(player);
        } else if (skill == WoodBarrageTechnique.SKILL) {
            ci.cancel();
            if (entity instanceof ServerPlayer player) WoodBarrageTechnique.tick(player);
        } else if (skill == WoodTechnique.SHOOTING_SKILL && entity.m_9236_().m_5776_()) {
            ci.cancel();
        } else if (skill == WoodTechnique.SHOOTING_SKILL && entity instanceof ServerPlayer player && WoodTechnique.isCasting(player)) {
            ci.cancel();
            WoodTechnique.tick(player);
        } else if (skill == 94803.0) {
            ci.cancel();
            AttackSpeedProcedure.execute(world, x, y, z, entity);
        }
    }
}
