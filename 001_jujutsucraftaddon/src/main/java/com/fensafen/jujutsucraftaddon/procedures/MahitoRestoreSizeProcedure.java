/*
 * Ends Mahito's giant or tiny state on demand. When either persistent flag equals 1.0, it plays an
 * animation for trackers, particles and a sound, resets the Pehkui base scale to 1.0 through a
 * server command, zeroes both flags, strips the stat effects and tells the player which form
 * ended. Zeroing the flag is what keeps the cooldown away, because the expiry task queued by
 * MahitoTinyProcedure returns early once its flag is no longer 1.0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;

/**
 * Manually ends an active transformation state (Instant Giant or Tiny) without
 * applying the expiry cooldown. Both {@code jjku_mahito_giant} and
 * {@code jjku_mahito_tiny} are cleared; when neither is active this is a safe
 * no-op with no messages.
 */
public class MahitoRestoreSizeProcedure {

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Both flags are read before they are zeroed below, so the closing message can still tell
        // which form was active.
        boolean wasGiant = player.getPersistentData().m_128459_("jjku_mahito_giant") == 1.0D;
        boolean wasTiny = player.getPersistentData().m_128459_("jjku_mahito_tiny") == 1.0D;
        if (!wasGiant && !wasTiny)
            return; // no active transformation -> safe no-op, no messages

        ExtensionAnimPlayPacket.sendToTrackers(player, "mahito_restore_size");
        serverLevel.m_8767_(
                JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                1, 0, 0, 0, 0);
        serverLevel.m_8767_(
                JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                25, 0.6, 0.6, 0.6, 0.06);
        serverLevel.m_5594_(null, player.m_20183_(),
                JujutsucraftaddonModSounds.KOKUSENMAHITO.get(),
                SoundSource.PLAYERS, 1.2f, 0.7f);

        // A failing scale command is only logged inside runScaleCommand, so the flags and effects
        // below are still reset.
        runScaleCommand(player, 1.0);

        // Manually canceling either transformation does NOT start the cooldown.
        player.getPersistentData().m_128347_("jjku_mahito_giant", 0);
        player.getPersistentData().m_128347_("jjku_mahito_tiny", 0);

        // Remove the state's buffs so stats revert to normal.
        player.m_21195_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
        // These three are the speed, weakness and resistance effects MahitoTinyProcedure grants,
        // so ending Tiny Form early removes them instead of leaving them to run out.
        player.m_21195_(MobEffects.f_19596_);
        player.m_21195_(MobEffects.f_19613_);
        player.m_21195_(MobEffects.f_19606_);

        // When both flags were set, wasGiant wins and only the giant text is sent.
        String msg = wasGiant
                ? "\u00a7a\u00a7lInstant Giant ended manually \u2014 no extra cooldown"
                : "\u00a7a\u00a7lTiny Form ended manually \u2014 no extra cooldown";
        player.m_5661_(Component.m_237113_(msg), false);
    }

    private static void runScaleCommand(ServerPlayer player, double scale) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        try {
            CommandSourceStack src = new CommandSourceStack(
                    CommandSource.f_80164_,
                    player.m_20182_(),
                    player.m_20155_(),
                    (ServerLevel) player.m_9236_(),
                    4, // permission level 4 (op)
                    player.m_7755_().getString(),
                    player.m_5446_(),
                    server,
                    player);
            server.m_129892_().m_230957_(src, "execute as @s run scale set pehkui:base " + scale + " @s");
        } catch (Exception e) {
            JujutsucraftaddonMod.LOGGER.debug("[JJKUR] MahitoRestoreSize pehkui scale-set failed", e);
        }
    }
}
