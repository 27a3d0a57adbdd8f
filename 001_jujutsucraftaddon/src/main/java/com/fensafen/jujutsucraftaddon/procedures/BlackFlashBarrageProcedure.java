package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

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

/**
 * Yuji's Black Flash barrage combo.
 *
 * Phase 1: 5-hit melee barrage — hits everything within 3.5 blocks, small nudge per hit
 * Phase 2: Knockback finisher — sends enemies flying (4-block range)
 *
 * Invulnerability ticks are reset before every hit.
 */
public class BlackFlashBarrageProcedure {

    // ─── Balance values (base, before multipliers) ───────────────────────
    private static final float BARRAGE_HIT_DAMAGE  = 8.0f;   // per barrage hit
    /**
     * The finisher is queued at tick 30, so only up to 7 hits land before it (hit 6 at tick 29).
     * An eighth hit would land at tick 33, after the finisher.
     */
    private static final int   BARRAGE_HIT_COUNT   = 5;
    private static final float FINISHER_DAMAGE     = 30.0f;  // knockback final punch

    // ─── Hit range values ────────────────────────────────────────────────
    private static final double HIT_RANGE  = 3.5;  // bounding box inflation

    // ─── Keys ─────────────────────────────────────────────────────────────
    private static final String ABILITY_ID = "yuji_black_flash";

    // ─── Damage getters (apply the ability's damage multiplier) ──────────

    public static float getBarrageDamage() {
        // The multiplier is read on every call, so a change takes effect from the next hit. With a
        // multiplier of 1.5, a barrage hit deals 12 and the finisher deals 45.
        float baseDmg = BARRAGE_HIT_DAMAGE * GameChangeManager.getDamageMult(ABILITY_ID);
        return baseDmg;
    }

    public static float getFinisherDamage() {
        float baseDmg = FINISHER_DAMAGE * GameChangeManager.getDamageMult(ABILITY_ID);
        return baseDmg;
    }
    // ─── Main execute ────────────────────────────────────────────────────

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

        // ─── PHASE 1: 5-Hit melee barrage ───
        ExtensionAnimPlayPacket.sendToTrackers(player, "yuji_black_flash_barrage");

        // Forward movement at barrage start
        Vec3 look = player.m_20154_().m_82541_();
        player.m_20256_(look.m_82490_(0.8));
        // Marking the player makes the server send the changed velocity to clients. Without it the
        // dash may not show.
        player.f_19864_ = true;

        // Speed II during the barrage
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 1, false, false));

        for (int i = 0; i < BARRAGE_HIT_COUNT; i++) {
            final int delay    = 5 + i * 4;  // ticks 5, 9, 13, 17, 21
            // Each task keeps its own copy of the index. It sets the side offset and the sound
            // pitch, which rises from 1.10 to 1.30 over five hits.
            final int hitIndex = i;
            JujutsucraftaddonMod.queueServerWork(delay, () -> {
                // Every queued hit checks on its own that the player is alive, so a death skips
                // the remaining hits.
                if (!player.m_6084_()) return;

                // Box around the player — no directional cone check
                List<LivingEntity> targets = level.m_6443_(
                    LivingEntity.class,
                    player.m_20191_().m_82400_(HIT_RANGE),
                    t -> t != player && t.m_6084_()
                );

                // Targets are any living entity in the box except the caster, including other
                // players.
                for (LivingEntity target : targets) {
                    // Reset iframes so every hit lands
                    target.f_19802_ = 0;
                    target.m_6469_(player.m_269291_().m_269075_(player), getBarrageDamage());
                    // Give a tiny forward nudge so target stays in front of player
                    Vec3 hitLook = player.m_20154_().m_82541_();
                    // Slight side-to-side variation to look punchy
                    double sideOffset = (hitIndex % 2 == 0) ? 0.15 : -0.15;
                    Vec3 kb = hitLook.m_82490_(0.3)
                        .m_82520_(sideOffset, 0.1, sideOffset);
                    // Barrage knockback is added to the current velocity, so the nudges build up
                    // over the hits. Hits 0, 2 and 4 push +0.15 on x and z; hits 1 and 3 push
                    // -0.15.
                    target.m_20256_(target.m_20184_().m_82549_(kb));
                    target.f_19864_ = true;

                    // Hit impact particles
                    level.m_8767_(ParticleTypes.f_123797_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        8, 0.3, 0.3, 0.3, 0.08);
                }

                // Particles at the fist position in front of the player
                Vec3 fistPos = player.m_20182_()
                    .m_82549_(player.m_20154_().m_82490_(1.2))
                    .m_82520_(0, 1.2, 0);
                level.m_8767_(ParticleTypes.f_123797_,
                    fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_,
                    4, 0.15, 0.15, 0.15, 0.05);

                // Per-hit sound, pitch rising with each hit
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.8f, 1.1f + hitIndex * 0.05f);
            });
        }

        // ─── PHASE 2: Knockback Finisher (after barrage completes) ───
        JujutsucraftaddonMod.queueServerWork(30, () -> {
            if (!player.m_6084_()) return;

            ExtensionAnimPlayPacket.sendToTrackers(player, "yuji_black_flash_finisher");

            // Forward dash for finisher
            Vec3 finishLook = player.m_20154_().m_82541_();
            player.m_20256_(finishLook.m_82490_(1.2));
            player.f_19864_ = true;

            // The finisher box is inflated by 4.0, wider than the barrage's 3.5.
            List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(4.0),
                t -> t != player && t.m_6084_()
            );

            for (LivingEntity target : targets) {
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), getFinisherDamage());
                // Finisher: launch targets forward and up
                Vec3 kb = finishLook.m_82490_(2.2).m_82520_(0, 0.6, 0);
                target.m_20256_(kb);
                target.f_19864_ = true;

                // Finisher hit particles
                level.m_8767_(ParticleTypes.f_123745_,
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                    20, 0.5, 0.5, 0.5, 0.15);
                level.m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                    15, 0.4, 0.4, 0.4, 0.12);
            }

            // Finisher burst at player's forward position
            double ix = player.m_20185_() + finishLook.f_82479_ * 2.0;
            double iy = player.m_20186_() + 1.0;
            double iz = player.m_20189_() + finishLook.f_82481_ * 2.0;
            level.m_8767_(ParticleTypes.f_123745_, ix, iy, iz, 30, 0.8, 0.6, 0.8, 0.1);
            level.m_8767_(ParticleTypes.f_123812_, ix, iy, iz, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123747_, ix, iy, iz, 3, 0.1, 0.1, 0.1, 0);
            level.m_8767_(ParticleTypes.f_175830_, ix, iy, iz, 25, 0.6, 0.4, 0.6, 0.2);
            level.m_8767_(ParticleTypes.f_123762_, ix, iy, iz, 15, 0.5, 0.3, 0.5, 0.05);

            // Finisher sounds
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.2f, 1.5f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.2f);
        });
    }
}
