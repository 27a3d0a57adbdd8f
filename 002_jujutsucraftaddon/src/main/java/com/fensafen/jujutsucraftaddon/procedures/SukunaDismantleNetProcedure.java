package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.SukunaExecGuard;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.NetworkDirection;

/**
 * Server-side handler for the Sukuna Net skill.
 *
 * <p>Normal: fires a vertical line of 3 Dismantle slashes, then a horizontal
 * line of 3, spaced 10 degrees apart around the player's look direction.<br>
 * Sneaking: 5 + 5 slashes spaced 7 degrees apart.</p>
 *
 * <p>Each slash fires with a staggered delay to produce a visible sweeping wave
 * effect. After the last slash lands, the player's look-direction is reset and
 * combat/general cooldowns are applied.</p>
 */
public class SukunaDismantleNetProcedure {

    /**
     * Fire a single Dismantle slash at the given yaw/pitch, restoring the
     * player's rotation afterwards.
     */
    private static void fireDismantle(ServerPlayer player, ServerLevel level,
                                      float yaw, float pitch) {
        // Aims the player for this one call only; the saved facing is put back at the end.
        float origYaw   = player.m_146908_();
        float origPitch = player.m_146909_();
        player.m_146922_(yaw);
        player.m_146926_(pitch);

        SukunaExecGuard.set(true);
        // Written just before the Dismantle call; cnt1 goes back to 0 afterwards while skill stays
        // at 105.
        player.getPersistentData().m_128347_("cnt1", 4.0);
        player.getPersistentData().m_128347_("skill", 105.0);

        DismantleProcedure.execute(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);

        player.getPersistentData().m_128347_("cnt1", 0.0);
        SukunaExecGuard.set(false);

        player.m_146922_(origYaw);
        player.m_146926_(origPitch);
    }

    /**
     * Does nothing for a null player or when the player is not in a server level. Every slash is
     * queued here and fires later from the server work queue.
     */
    public static void execute(ServerPlayer player, boolean isShift) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Tell the casting player's client to play the net cast animation
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ExtensionAnimPlayPacket(
                        "sukuna_net_cast", player.m_19879_()),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        // Offsets run from -half to +half, so 3 lines give -1..1 and 5 give -2..2. For example,
        // sneaking puts pitches at origPitch -14, -7, 0, +7 and +14.
        final int   lines   = isShift ? 5 : 3;
        final float spacing = isShift ? 7.0F : 10.0F;
        final int   half    = lines / 2;

        // Captured once at cast, so every queued slash aims around this facing, not wherever the
        // player looks when it fires.
        final float origYaw   = player.m_146908_();
        final float origPitch = player.m_146909_();

        // Staggered delay so later slashes fire two ticks apart (wave visual)
        int tickDelay = 4;

        // Vertical row: iterate rows top → bottom
        for (int row = -half; row <= half; row++) {
            final int   r     = row;
            final float pitch = origPitch + r * spacing;
            JujutsucraftaddonMod.queueServerWork(tickDelay, () -> {
                // Alive check happens at fire time, so a slash that is due after death is skipped.
                if (player.m_6084_())
                    fireDismantle(player, level, origYaw, pitch);
            });
            tickDelay += 2;
        }

        // Horizontal column: iterate columns left → right
        for (int col = -half; col <= half; col++) {
            final int   c      = col;
            final float yaw    = origYaw + c * spacing;
            final boolean last = (col == half);
            // Copied because tickDelay keeps changing and the lambda needs a fixed value. Normal
            // timing is vertical at 4, 6, 8 ticks and horizontal at 10, 12, 14.
            final int delay    = tickDelay;
            tickDelay += 2;
            JujutsucraftaddonMod.queueServerWork(delay, () -> {
                // If the player is dead when the last slash is due, the cooldowns below are not
                // applied either.
                if (!player.m_6084_()) return;
                fireDismantle(player, level, yaw, origPitch);
                if (last) {
                    // Reset look direction and apply cooldowns after final slash
                    player.m_146922_(origYaw);
                    player.m_146926_(origPitch);
                    // 60 ticks is 3 seconds of combat cooldown; 200 ticks is 10 seconds of general
                    // cooldown.
                    player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
                    player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200));
                }
            });
        }
    }
}
