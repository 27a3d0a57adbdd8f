/*
 * Runs after CooldownTimeEffectStartedappliedProcedure.execute finishes and counts each call in
 * the entity's addon CooldownExp, calling syncPlayerVariables after every change. The counter
 * rises by one per call while it is below 2500. The call that finds exactly 2500 sends a one-time
 * chat message and moves the counter to 2501. After that, no later call changes anything.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.procedures.CooldownTimeEffectStartedappliedProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CooldownTimeEffectStartedappliedProcedure.class, priority = -10000)
public abstract class CooldownTimeEffectStartedappliedProcedureMixin {
    @Inject(method = "execute", at = @At(value = "TAIL"), remap = false)
    private static void execute(Entity entity, CallbackInfo callbackInfo) {
        if (entity != null) {
            // Count cooldown uses up to 2500; on reaching 2500 the player is notified once
            if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CooldownExp < 2500) {
                {
                    // The new value is computed before ifPresent so that the lambda captures an
                    // effectively final local. Without the capability, the default's value plus
                    // one is computed but never stored.
                    double _setval = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CooldownExp + 1;
                    entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                        capability.CooldownExp = _setval;
                        capability.syncPlayerVariables(entity);
                    });
                }
            } else {
                // Exactly 2500 is seen only once, because the increment below moves the counter to
                // 2501. Values above 2500 match neither branch, so counting stops there.
                if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CooldownExp == 2500) {
                    // The message goes only to Player entities whose level's m_5776_ check is
                    // false. The counter still advances for any other entity that reaches this
                    // point.
                    if (entity instanceof Player _player && !_player.m_9236_().m_5776_()) {
                        _player.m_5661_(Objects.requireNonNull(Component.m_237113_("Now You Can Fully Unlock Burnout, Talk With Gojo")), false);
                    }
                    {
                        double _setval = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CooldownExp + 1;
                        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                            capability.CooldownExp = _setval;
                            capability.syncPlayerVariables(entity);
                        });
                    }
                }
            }
        }
    }
}
