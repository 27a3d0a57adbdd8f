/*
 * Guards the head of InfinityActiveTickProcedure so that the original tick runs only for entities
 * that pass three checks. The checks are ordered so that the boss query never sees a null entity
 * or a player lacking variables. Cancelling affects only the current invocation, so the checks are
 * repeated every time the procedure is called.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.InfinityActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the infinity tick for null entities, players without player variables,
 * and when {@link SukunaHeianBossEntity#bossAttackInInfinity} reports a boss attack.
 */
@Mixin(
    value = InfinityActiveTickProcedure.class,
    priority = -10000
)
public abstract class InfinityActiveTickProcedureMixin {
    /**
     * Not every path cancels: a non-player entity, or a player with variables, reaches the boss
     * check and, when that is false, the original tick.
     */
    @Inject(at = { @At("HEAD") }, method = { "execute" }, remap = false, cancellable = true)
    private static void jjku$guardNullPVars(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            ci.cancel();
            return;
        }
        // Only players must have the capability; non-player entities pass this check whether or
        // not they have it.
        if (entity instanceof Player
                && !entity.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).isPresent()) {
            ci.cancel();
            return;
        }
        // SukunaHeianBossEntity decides this from the world and entity; a true result skips the
        // tick for this call only.
        if (SukunaHeianBossEntity.bossAttackInInfinity(world, entity)) {
            ci.cancel();
        }
    }
}
