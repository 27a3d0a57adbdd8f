/*
 * Adds two combat effects, from one LivingHurtEvent handler at HIGH priority, for players whose
 * first or second technique value equals 13 and whose addon InfusedDomain flag is set. As
 * defender, such a player may cancel a hit outright or, on a heavy hit, gain a short effect. As
 * attacker, such a player may have the hit's damage scaled up. Each success sends an animation
 * packet to that player, spawns particles and plays a sound. The only state kept between hits is
 * the last dodge time, stored in the defender's persistent data under nanami_ext_last_dodge.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber
public class NanamiExtensionEvents {

    /**
     * Compared as a double against both technique slots, so only an exact 13.0 matches.
     */
    private static final int NANAMI_CT_ID = 13;

    /**
     * Minimum gap between now and the stored last dodge time: after a dodge at 1000, no further
     * dodge passes until 1060.
     */
    private static final long DODGE_COOLDOWN_TICKS = 60L;

    private static final float DODGE_MIN_DAMAGE = 5.0f;

    /**
     * A dodge needs the value from m_188501_ to fall below this.
     */
    private static final float DODGE_CHANCE = 0.30f;

    /**
     * Applied to the event amount on a ratio break, so 10 damage becomes 16.
     */
    private static final float RATIO_MULTIPLIER = 1.60f;

    private static final float RATIO_CHANCE = 0.70f;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Stops here when an earlier handler has already canceled the hit, so neither a dodge nor
        // a ratio break is applied to it.
        if (event.isCanceled()) {
            return;
        }

        // Defender branch. When no dodge happens it does not return, so the attacker branch below
        // still runs on the same hit.
        if (event.getEntity() instanceof Player defender
                && !defender.m_9236_().m_5776_()) {

            // If the capability is absent, a fresh PlayerVariables is used, so the checks see only
            // its default values.
            JujutsucraftModVariables.PlayerVariables defJjcVars = defender.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            if (defJjcVars.PlayerCurseTechnique == (double) NANAMI_CT_ID
                    || defJjcVars.PlayerCurseTechnique2 == (double) NANAMI_CT_ID) {

                JujutsucraftaddonModVariables.PlayerVariables defAddonVars = defender.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

                if (defAddonVars.InfusedDomain) {
                    float incoming = event.getAmount();
                    long now = defender.m_9236_().m_46467_();
                    long lastDodge = defender.getPersistentData().m_128454_("nanami_ext_last_dodge");

                    // All three must hold: at least 5 damage, at least 60 since the last dodge,
                    // and a roll below 0.30. Because of short-circuiting, the roll is drawn only
                    // when the first two pass.
                    if (incoming >= DODGE_MIN_DAMAGE
                            && (now - lastDodge) >= DODGE_COOLDOWN_TICKS
                            && defender.m_217043_().m_188501_() < DODGE_CHANCE) {

                        event.setCanceled(true);
                        // Storing now starts the cooldown from this hit.
                        defender.getPersistentData().m_128356_("nanami_ext_last_dodge", now);
                        onSuccessfulDodge(defender);

                        defender.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                                20, 1, false, false));
                        defender.m_5661_(
                                Component.m_237113_("§e§l[Extension] §rOvertime Sidestep!"), true);
                        // Returning keeps the attacker branch from raising the damage of a hit
                        // that was just canceled.
                        return;
                    }

                    // A hit of 8 or more that was not dodged gives an effect lasting 15 at level
                    // 0; a hit of 6 gives nothing here.
                    if (incoming >= 8.0f) {
                        defender.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                                15, 0, false, false));
                    }
                }
            }
        }

        // The attacker is whatever m_7639_ returns for the damage source, and only players are
        // handled.
        Entity sourceEnt = event.getSource().m_7639_();
        if (sourceEnt instanceof Player attacker) {
            // This return ends the whole handler; the defender branch has already run by this
            // point.
            if (attacker.m_9236_().m_5776_()) {
                return;
            }

            JujutsucraftModVariables.PlayerVariables atkJjcVars = attacker.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            // Either slot holding 13 qualifies the attacker.
            if (atkJjcVars.PlayerCurseTechnique != (double) NANAMI_CT_ID
                    && atkJjcVars.PlayerCurseTechnique2 != (double) NANAMI_CT_ID) {
                return;
            }

            JujutsucraftaddonModVariables.PlayerVariables atkAddonVars = attacker.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

            if (!atkAddonVars.InfusedDomain) {
                return;
            }

            // A roll below 0.70 scales the current amount, which already includes changes made by
            // handlers that ran earlier, so 10 becomes 16.
            if (attacker.m_217043_().m_188501_() < RATIO_CHANCE) {
                event.setAmount(event.getAmount() * RATIO_MULTIPLIER);
                onRatioBreak(attacker, event.getEntity());
                attacker.m_5661_(
                        Component.m_237113_("§6§l[Extension] §rRatio Break!"), true);
            }
        }
    }

    /**
     * Works only when the player's level is a ServerLevel. It sends the dodge animation, spawns a
     * ring and a burst centred 1 above the player's position, and then plays the dodge sound.
     */
    private static void onSuccessfulDodge(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        triggerAnimationEffect(player, "nanami_dodge");

        double x = player.m_20185_();
        double y = player.m_20186_() + 1.0;
        double z = player.m_20189_();

        // Ring of particles around the player
        for (int i = 0; i < 12; i = i + 1) {
            // Twelve angles 30 degrees apart. For example, i = 3 gives pi/2, which places the
            // point at (x, z + 1.2).
            double angle = 2.0 * Math.PI * i / 12.0;
            double px = x + Math.cos(angle) * 1.2;
            double pz = z + Math.sin(angle) * 1.2;
            serverLevel.m_8767_(ParticleTypes.f_123747_,
                    px, y, pz, 2, 0.1, 0.1, 0.1, 0.1);
        }

        serverLevel.m_8767_(ParticleTypes.f_123776_, x, y, z,
                8, 0.3, 0.3, 0.3, 0.2);

        playAnimationSound(serverLevel, player, "nanami_dodge", 0.8f, 1.2f);
    }

    /**
     * The particles are centred on the target, but the sound plays at the attacker's position.
     */
    private static void onRatioBreak(Player attacker, Entity target) {
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        triggerAnimationEffect(attacker, "nanami_ratio");

        double tx = target.m_20185_();
        double ty = target.m_20186_() + 0.5;
        double tz = target.m_20189_();

        // Seven points around the target, one per ratio division
        for (int i = 0; i < 7; i = i + 1) {
            // Seven angles about 51.4 degrees apart on a circle of radius 2, with a second
            // particle 0.5 above each point.
            double angle = 2.0 * Math.PI * i / 7.0;
            double px = tx + Math.cos(angle) * 2.0;
            double pz = tz + Math.sin(angle) * 2.0;

            serverLevel.m_8767_(ParticleTypes.f_123797_,
                    px, ty, pz, 5, 0.2, 0.2, 0.2, 0.15);
            serverLevel.m_8767_(ParticleTypes.f_123809_,
                    px, ty + 0.5, pz, 3, 0.1, 0.1, 0.1, 0.1);
        }

        serverLevel.m_8767_(ParticleTypes.f_123747_,
                tx, ty, tz, 3, 0.05, 0.05, 0.05, 0.0);

        playAnimationSound(serverLevel, attacker, "nanami_ratio", 0.9f, 1.3f);
    }

    /**
     * Players that are not a ServerPlayer get no packet. The packet carries the animation name and
     * the player's m_19879_ value and goes only over that player's own connection.
     */
    private static void triggerAnimationEffect(Player player, String animationType) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ExtensionAnimPlayPacket(animationType, player.m_19879_()),
                serverPlayer.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    /**
     * Both known names play NANAMIBREAK at the player's position, and nanami_ratio uses volume
     * times 1.1, so 0.9 becomes 0.99. Any other name plays nothing.
     */
    private static void playAnimationSound(ServerLevel serverLevel, Player player,
                                           String soundType, float volume, float pitch) {
        // Any exception, including the one requireNonNull throws on a null sound, is swallowed
        // here instead of reaching the hurt handler.
        try {
            if ("nanami_dodge".equals(soundType)) {
                serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        Objects.requireNonNull(JujutsucraftaddonModSounds.NANAMIBREAK.get()),
                        SoundSource.PLAYERS, volume, pitch);
            } else if ("nanami_ratio".equals(soundType)) {
                serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        Objects.requireNonNull(JujutsucraftaddonModSounds.NANAMIBREAK.get()),
                        SoundSource.PLAYERS, volume * 1.1f, pitch);
            }
        } catch (Exception ignored) {
        }
    }
}
