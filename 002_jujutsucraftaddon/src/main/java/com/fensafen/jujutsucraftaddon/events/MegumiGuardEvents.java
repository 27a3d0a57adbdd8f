/*
 * Turns a blocked hit into a counterattack for a player whose technique value is 6.0 in either
 * slot and who has the SHADOW_COUNTER effect. When such a player on the server takes damage from a
 * living attacker, the hurt event is cancelled and the effect is consumed. The player is moved two
 * blocks behind the attacker, turned to face it, and then deals 1.5 times the blocked damage back.
 * Afterwards the player gets two short buffs and an 8-second SHADOW_COUNTER_CD effect, followed by
 * particles, sounds and a message. Because the effect is removed on the first counter, one effect
 * instance yields one counter.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Megumi Shadow Counter effect handler.
 * Detects when an attack is blocked/dodged by the Shadow Counter effect
 * and executes an instant-transmission counter-attack.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MegumiGuardEvents {

    /**
     * HIGH priority lets this cancel the hit before lower-priority hurt handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onShadowCounterHit(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        // Only check server-side players with Shadow Counter effect
        if (!(target instanceof Player player)) return;
        if (!player.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get())) return;

        // Verify player is Megumi
        if (!isMegumi(player)) return;

        // Don't counter damage without an attacker
        DamageSource source = event.getSource();
        Entity attackerEntity = source.m_7639_();
        if (attackerEntity == null) return;

        // Must be a living entity attacker
        if (!(attackerEntity instanceof LivingEntity attacker)) return;

        // Block the original damage
        float blockedDamage = event.getAmount();
        // The amount is read before cancelling, so the counter uses the full incoming damage.
        event.setCanceled(true);

        // Mark the counter as consumed
        player.getPersistentData().m_128379_("jjku_counter_consumed", true);

        // Remove Shadow Counter effect
        player.m_21195_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get());

        // === TELEPORT BEHIND ATTACKER ===
        Vec3 attackerLook = attacker.m_20252_(1.0f);
        // Only the horizontal parts of the look vector are used. Looking steeply up or down
        // shrinks the offset below 2 blocks. Example: an attacker at x=0, z=0 looking along +x
        // puts the player at x=-2, z=0.
        double behindX = attacker.m_20185_() - attackerLook.f_82479_ * 2.0;
        double behindY = attacker.m_20186_();
        double behindZ = attacker.m_20189_() - attackerLook.f_82481_ * 2.0;

        // Face the attacker
        double dx = attacker.m_20185_() - behindX;
        double dz = attacker.m_20189_() - behindZ;
        // Converts the direction from the landing spot to the attacker into a yaw. In the example,
        // dx=2 and dz=0 give atan2 = 0, so the yaw is -90. If the offset is zero, atan2(0,0) is 0
        // and the yaw is also -90.
        float facingYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        player.m_146922_(facingYaw);
        player.m_5616_(facingYaw);

        // The position is set on the server, and then the new position is sent to the client
        // connection with the facing rotation.
        player.m_6021_(behindX, behindY, behindZ);
        if (player instanceof ServerPlayer serverPlayer) {
            // The connection teleport sends the new position, the facing yaw and the player's
            // current pitch to the client.
            serverPlayer.f_8906_.m_9774_(
                behindX, behindY, behindZ,
                facingYaw, player.m_146909_()
            );
        }

        // === SHADOW COUNTER DAMAGE ===
        float counterDamage = blockedDamage * 1.5f;
        // The counter uses a damage source built from this player, so the attacker is hit as if by
        // the player.
        attacker.m_6469_(player.m_269291_().m_269075_(player), counterDamage);

        // === POST-COUNTER BUFFS ===
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
        // Both buffs last 40 ticks, that is 2 seconds. The first has amplifier 1 and the second
        // amplifier 0, both with hidden particles.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 0, false, false));

        // Grant shadow counter cooldown (8 sec)
        player.m_7292_(new MobEffectInstance(
            JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get(), 160, 0, false, false));

        // === VISUAL EFFECTS ===
        if (player.m_9236_() instanceof ServerLevel level) {
            // The first two particle bursts mark the landing spot and the next two mark the
            // attacker.
            level.m_8767_(ParticleTypes.f_123746_,
                behindX, behindY + 1, behindZ,
                15, 0.3, 0.4, 0.3, 0.08);

            level.m_8767_(ParticleTypes.f_123755_,
                behindX, behindY + 0.5, behindZ,
                10, 0.4, 0.2, 0.4, 0.03);

            level.m_8767_(ParticleTypes.f_123797_,
                attacker.m_20185_(), attacker.m_20186_() + 1, attacker.m_20189_(),
                12, 0.3, 0.3, 0.3, 0.1);

            level.m_8767_(ParticleTypes.f_123808_,
                attacker.m_20185_(), attacker.m_20186_() + 1, attacker.m_20189_(),
                8, 0.2, 0.2, 0.2, 0.05);

            // === SOUNDS ===
            level.m_5594_(
                null, player.m_20183_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS,
                0.8f, 1.0f
            );

            level.m_5594_(
                null, attacker.m_20183_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS,
                1.0f, 0.8f
            );

            level.m_5594_(
                null, attacker.m_20183_(),
                SoundEvents.f_215778_, SoundSource.PLAYERS,
                0.6f, 1.2f
            );
        }

        // Shows the counter damage to one decimal place, for example "12.0 damage".
        player.m_5661_(
            Component.m_237113_(
                "§5§lShadow Counter! §7" + String.format("%.1f", counterDamage) + " damage"),
            true);
    }

    // ==================== HELPERS ====================

    private static boolean isMegumi(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
            JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        // The same technique check used by MegumiExtensionEvents. A missing capability falls back
        // to default values.
        return vars.PlayerCurseTechnique == 6.0 || vars.PlayerCurseTechnique2 == 6.0;
    }
}
