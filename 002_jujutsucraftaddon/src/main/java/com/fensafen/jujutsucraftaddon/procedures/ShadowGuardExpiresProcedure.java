/*
 * Ends a ShadowGuard cycle on the server side by putting the entity on a 240-tick ShadowGuard
 * cooldown, which the activation procedure checks before allowing another use. It then emits a
 * small particle puff and a sound, and tells a player on the action bar.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Runs when ShadowGuard ends -- applies the 12s cooldown.
 */
public class ShadowGuardExpiresProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        if (entity.m_9236_().m_5776_())
            return;

        if (entity instanceof LivingEntity living) {
            // 12 * 20 = 240 ticks, a 12-second cooldown at 20 ticks per second. It uses amplifier
            // 0 with hidden particles, the same flags the guard effect itself uses.
            living.m_7292_(new MobEffectInstance(
                    JujutsucraftaddonModMobEffects.SHADOW_GUARD_CD.get(), 12 * 20, 0, false, false));
        }
        // Uses the entity's own level, since this procedure receives no world argument.
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123755_,
                    entity.m_20185_(), entity.m_20186_() + 1, entity.m_20189_(),
                    15, 0.6, 0.5, 0.6, 0.05);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 0.5f, 0.7f);
        }
        if (entity instanceof Player player)
            player.m_5661_(Component.m_237113_("§8Shadow Guard §7ended"), true);
    }
}
