/*
 * Lets a Wood projectile veto targets in two upstream targeting checks, after those checks return.
 * Each check's result is kept, unless the first argument is a Wood fragment, barrage log, slam
 * block or follow storm whose nativeTargetAllowed rejects the second argument. In that case the
 * check returns false.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicBetrayalProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Narrows the targeting checks of {@link LogicAttackProcedure} and {@link LogicBetrayalProcedure}
 * for Wood projectiles: when the attacker is a wood entity and it does not allow the target,
 * the check returns {@code false}.
 */
@Mixin(
        value = {LogicAttackProcedure.class, LogicBetrayalProcedure.class}
)
public abstract class WoodFragmentTargetMixin {
    // Injecting at RETURN lets the upstream logic decide first. setReturnValue here can only turn
    // that answer to false, never to true, so a target the upstream check already refused stays
    // refused.
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void wood$target(LevelAccessor world, Entity entity, Entity sourceentity,
            CallbackInfoReturnable<Boolean> ci) {
        // entity is the wood candidate and sourceentity is the one passed to nativeTargetAllowed.
        // The four checks are independent, and any one that fails forces false.
        if (entity instanceof WoodFragmentEntity fragment
                && !fragment.nativeTargetAllowed(sourceentity)) {
            ci.setReturnValue(false);
        }
        if (entity instanceof WoodBarrageEntity log
                && !log.nativeTargetAllowed(sourceentity)) {
            ci.setReturnValue(false);
        }
        if (entity instanceof WoodSlamEntity block
                && !block.nativeTargetAllowed(sourceentity)) {
            ci.setReturnValue(false);
        }
        if (entity instanceof WoodFollowEntity storm
                && !storm.nativeTargetAllowed(sourceentity)) {
            ci.setReturnValue(false);
        }
    }
}
