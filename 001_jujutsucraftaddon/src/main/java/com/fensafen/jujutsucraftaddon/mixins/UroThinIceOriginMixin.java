/*
 * At the start of every StartCursedTechniqueProcedure run for a server player, records through
 * UroSkySurfaceEntity.markCastOrigin whether the cast came from an item. Nothing is cancelled, so
 * the native procedure always runs afterwards.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;

import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StartCursedTechniqueProcedure.class)
public abstract class UroThinIceOriginMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void origin(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            // The used_item flag is read only when the first call on the held stack returns true,
            // so a stack that fails it marks false.
            UroSkySurfaceEntity.markCastOrigin(player, player.m_21205_().m_41782_()
                    && player.m_21205_().m_41783_().m_128471_("used_item"));
        }
    }
}
