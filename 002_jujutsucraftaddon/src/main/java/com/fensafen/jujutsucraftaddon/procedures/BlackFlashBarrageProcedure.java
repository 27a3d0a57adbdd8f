/*
 * Runs a timed melee combo for one server player: it sends the barrage animation packet to that
 * player's client, sets a forward dash, then queues five staggered hit tasks and one finisher task
 * through queueServerWork. The queued lambdas share only the captured player and level, and each
 * task looks up nearby living targets at the moment it runs, so targets chosen at call time are
 * never reused. Damage is read through the two getters on every hit, so a changed config
 * multiplier takes effect mid-combo.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * Black Flash Barrage — Yuji Itadori
 *
 * Plays the barrage animation on the client, dashes the player forward and
 * handles the server-side hit timing, damage, knockback, particles and sounds.
 *
 * Timing (game ticks after the call):
 *  - Hits fire at ticks +5, +9, +13, +17, +21, finisher at +30.
 */
public class BlackFlashBarrageProcedure {

    /**
     * The hit count sets how many queued hit tasks the loop creates; HIT_RANGE is the box
     * inflation for the hits, and the finisher widens it by 0.5 to 4.0.
     */
    private static final float BARRAGE_HIT_DAMAGE = 8.0f;
    private static final int   BARRAGE_HIT_COUNT   = 5;
    private static final float FINISHER_DAMAGE      = 30.0f;
    private static final double HIT_RANGE           = 3.5;

    /** Base mob damage for Barrage hit — server config multiplier applied at runtime. */
    public static float getBarrageDamage() {
        // The multiplier is used only when it is positive and not 1.0; for example 1.5 gives 8.0 ×
        // 1.5 = 12.0, while 0 or a negative value leaves 8.0.
        float baseDmg = BARRAGE_HIT_DAMAGE;
        double mult = ServerConfigRegistry.getDouble("Damage Multipliers.yuji_black_flash");
        if (mult > 0 && mult != 1.0)
            baseDmg = (float) (baseDmg * mult);
        return baseDmg;
    }

    /** Base mob damage for Barrage finisher — server config multiplier applied at runtime. */
    public static float getFinisherDamage() {
        // Same rule as the barrage hit, so a multiplier of 1.5 gives 30.0 × 1.5 = 45.0.
        float baseDmg = FINISHER_DAMAGE;
        double mult = ServerConfigRegistry.getDouble("Damage Multipliers.yuji_black_flash");
        if (mult > 0 && mult != 1.0)
            baseDmg = (float) (baseDmg * mult);
        return baseDmg;
    }

    public static void execute(ServerPlayer player) {
        if (player == null) return;
        // The level must be server-side because the queued tasks spawn particles through the
        // ServerLevel and capture this reference.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Play the barrage animation on the client
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ExtensionAnimPlayPacket("yuji_black_flash_barrage", player.m_19879_()),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        // The look vector is normalized so the 0.80 dash speed does not depend on its length; the
        // velocity is replaced, not added to.
        Vec3 look = player.m_20154_().m_82541_();

        // Dash in the look direction
        player.m_20256_(look.m_82490_(0.80));
        // Flagged after each velocity change so the new motion is synced.
        player.f_19864_ = true;
        // The 30-tick duration lasts until the finisher task runs at tick 30.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 1, false, false));

        // ── Hits 1–5: staggered server work ──────────────────────────────────
        for (int hit = 0; hit < BARRAGE_HIT_COUNT; hit++) {
            // For example, hit index 3 runs at 5 + 3 × 4 = 17 ticks.
            int delay     = 5 + hit * 4;   // ticks: 5, 9, 13, 17, 21
            final int hitIndex = hit;

            JujutsucraftaddonMod.queueServerWork(delay, () -> {
                // A dead player cancels this hit only; later queued hits still check for
                // themselves.
                if (!player.m_6084_()) return;

                List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(HIT_RANGE),
                        t -> t != player && t.m_6084_());

                for (LivingEntity target : targets) {
                    // Resetting this timer lets hits landing 4 ticks apart deal damage despite the
                    // usual post-hit cooldown.
                    target.f_19802_ = 0;
                    target.m_6469_(player.m_269291_().m_269075_(player), getBarrageDamage());

                    // Read again per target, so knockback follows where the player faces at hit
                    // time.
                    Vec3 hitLook = player.m_20154_().m_82541_();

                    // Knockback: alternates left/right so combo looks kinetic.
                    double sideOffset = (hitIndex % 2 == 0) ? 0.15 : -0.15;
                    // Even hit indexes push +0.15 on x and z and odd ones −0.15, plus 0.10 upward;
                    // the result is added to the target's current velocity, so the pushes build
                    // up.
                    Vec3 kb = hitLook.m_82490_(0.30).m_82520_(sideOffset, 0.10, sideOffset);
                    target.m_20256_(target.m_20184_().m_82549_(kb));
                    target.f_19864_ = true;

                    // Per-hit particle burst on the target
                    level.m_8767_(ParticleTypes.f_123797_,
                          target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                          8, 0.3, 0.3, 0.3, 0.08);
                }

                // Spawn particles at player's fist position (slightly in front + up)
                Vec3 fistPos = player.m_20182_().m_82549_(player.m_20154_().m_82490_(1.2)).m_82520_(0, 1.2, 0);
                // Fist particles and the sound play even when no target was found.
                level.m_8767_(ParticleTypes.f_123797_, fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
                        4, 0.15, 0.15, 0.15, 0.05);

                // Pitch rises with each hit, from 1.10 at hit 0 to 1.30 at hit 4.
                level.m_6263_(null,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12316_, SoundSource.PLAYERS, 0.80f, 1.10f + hitIndex * 0.05f);
            });
        }

        // ── Finisher: 30 ticks after barrage starts ──────────────────────────
        JujutsucraftaddonMod.queueServerWork(30, () -> {
            if (!player.m_6084_()) return;

            // Play the finisher animation on the client
            JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                    new ExtensionAnimPlayPacket("yuji_black_flash_finisher", player.m_19879_()),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

            Vec3 finishLook = player.m_20154_().m_82541_();
            // The finisher dash replaces the player's velocity with 1.20 along the current look.
            player.m_20256_(finishLook.m_82490_(1.20));
            player.f_19864_ = true;

            // The box is inflated by 4.0, so targets just outside the barrage range are still
            // caught.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(HIT_RANGE + 0.5),
                    t -> t != player && t.m_6084_());

            for (LivingEntity target : targets) {
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), getFinisherDamage());
                Vec3 kb = finishLook.m_82490_(2.20).m_82520_(0, 0.60, 0);
                // The target's velocity is replaced rather than added to: 2.20 along the look plus
                // 0.60 upward.
                target.m_20256_(kb);
                target.f_19864_ = true;

                // Finisher: heavier particle bursts at hit location
                level.m_8767_(ParticleTypes.f_123745_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        20, 0.50, 0.50, 0.50, 0.15);
                level.m_8767_(ParticleTypes.f_123797_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        15, 0.40, 0.40, 0.40, 0.12);
            }

            // ── Finisher shockwave ────────────────────────────────────────────
            // Impact point two blocks ahead of the player
            double ix = player.m_20185_() + finishLook.f_82479_ * 2.0;
            // The impact point uses only the horizontal look components, so looking up or down
            // does not move it vertically; height is fixed at feet + 1.
            double iy = player.m_20186_() + 1.0;
            double iz = player.m_20189_() + finishLook.f_82481_ * 2.0;

            // Black-flash core blast
            level.m_8767_(ParticleTypes.f_123745_, ix, iy, iz, 30, 0.80, 0.60, 0.80, 0.10);
            level.m_8767_(ParticleTypes.f_123812_, ix, iy, iz, 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123747_, ix, iy, iz, 3, 0.10, 0.10, 0.10, 0.0);
            level.m_8767_(ParticleTypes.f_175830_, ix, iy, iz, 25, 0.60, 0.40, 0.60, 0.20);
            level.m_8767_(ParticleTypes.f_123762_, ix, iy, iz, 15, 0.50, 0.30, 0.50, 0.05);

            // Sounds
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12090_, SoundSource.PLAYERS, 1.20f, 1.50f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 0.80f, 1.20f);
        });
    }
}
