/*
 * Brackets each CursedTechniqueTakakoUroProcedure run with a visual scope. The head hook clears
 * UroSkyVisualScope, then enters it for an eligible player. The tail hook passes that player's
 * cnt1, cnt6 and PRESS_Z data to UroThinIceMotion and UroSkySurfaceEntity, then clears the scope
 * again. The scope is shared static state, so only a player entered at the head is followed at the
 * tail.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroSkyVisualScope;
import com.fensafen.jujutsucraftaddon.util.UroThinIceMotion;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueTakakoUroProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CursedTechniqueTakakoUroProcedure.class)
public abstract class UroThinIceVisualMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void begin(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Clearing first drops any scope still set from an earlier run before eligibility is
        // checked.
        UroSkyVisualScope.clear();
        if (eligible(entity)) {
            UroSkyVisualScope.enter((ServerPlayer) entity);
            UroSkySurfaceEntity.beforeNative((ServerPlayer) entity);
        }
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void track(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        try {
            // isCurrent ties the tail to the head of the same run, so a player who was not entered
            // at the head is skipped.
            if (!(entity instanceof ServerPlayer player) || !UroSkyVisualScope.isCurrent(player)) return;
            UroThinIceMotion.tick(player, player.getPersistentData().m_128459_("cnt1"));
            UroSkySurfaceEntity.followNative(player, player.getPersistentData().m_128459_("cnt1"),
                    player.getPersistentData().m_128459_("cnt6"), player.getPersistentData().m_128471_("PRESS_Z"));
        } finally {
            UroSkyVisualScope.clear();
        }
    }

    /**
     * Eligible means a server player whose active technique is 38.0, whose skill value is 3810.0
     * and for whom UroSkySurfaceEntity.isItemCast is false.
     */
    private static boolean eligible(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        JujutsucraftModVariables.PlayerVariables vars = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        return vars != null
                && (vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) == 38.0
                && entity.getPersistentData().m_128459_("skill") == 3810.0
                && !UroSkySurfaceEntity.isItemCast((ServerPlayer) entity);
    }
}
