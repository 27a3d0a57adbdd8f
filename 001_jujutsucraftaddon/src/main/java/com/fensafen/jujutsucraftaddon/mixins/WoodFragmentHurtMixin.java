package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server-side damage gate for the Wood projectiles. A hurt whose direct source is a wood
 * fragment, barrage log, slam block or follow storm is refused unless that entity accepts
 * it through {@code consumeNativeHit} for this target.
 */
@Mixin(value = LivingEntity.class, priority = 20000)
public abstract class WoodFragmentHurtMixin {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void wood$once(DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        // The && chain stops at the first false test, so consumeNativeHit is reached only when
        // m_5776_ is false and the direct source is that wood type.
        if (!((LivingEntity) (Object) this).m_9236_().m_5776_()
                && source.m_7640_() instanceof WoodFragmentEntity fragment
                && !fragment.consumeNativeHit((LivingEntity) (Object) this)) {
            // On a cancellable hook, setting the return value cancels the call: hurt returns false
            // and the rest of its body never runs.
            ci.setReturnValue(false);
        }
        // Same rule for fired logs.
        if (!((LivingEntity) (Object) this).m_9236_().m_5776_()
                && source.m_7640_() instanceof WoodBarrageEntity log
                && !log.consumeNativeHit((LivingEntity) (Object) this)) {
            ci.setReturnValue(false);
        }
        // Slam blocks.
        if (!((LivingEntity) (Object) this).m_9236_().m_5776_()
                && source.m_7640_() instanceof WoodSlamEntity block
                && !block.consumeNativeHit((LivingEntity) (Object) this)) {
            ci.setReturnValue(false);
        }
        // Follow storm.
        if (!((LivingEntity) (Object) this).m_9236_().m_5776_()
                && source.m_7640_() instanceof WoodFollowEntity storm
                && !storm.consumeNativeHit((LivingEntity) (Object) this)) {
            ci.setReturnValue(false);
        }
    }
}
