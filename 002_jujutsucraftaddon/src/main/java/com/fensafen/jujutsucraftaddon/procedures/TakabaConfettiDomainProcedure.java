/*
 * Casts a ten-block confetti stage for one server player. It first sends an animation packet to
 * that player's client and plays an opening ring of particles and two sounds at once. The rest
 * runs as delayed tasks queued through queueServerWork: twelve showers at ticks 10 to 120, four
 * laugh sounds at 20, 50, 80 and 110, three target waves at 40, 80 and 120, and a finale at 130.
 * All tasks share the level, the player and a centre point captured once at cast time. Each task
 * re-checks m_6084_ on the player when it runs and does nothing if that fails.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
 * Confetti Domain: opens a comedy stage around the player that showers the area
 * with confetti, hits nearby targets with random effects and damage in waves,
 * and ends with a finale burst.
 */
public class TakabaConfettiDomainProcedure {

    /**
     * One generator shared by all queued tasks; it picks shower positions, the edge flash angle,
     * laugh pitch, each target's wave effect and the announcement line.
     */
    private static final Random RNG = new Random();
    /**
     * One line is drawn per wave with nextInt(length), so entries can be added or removed without
     * touching the picking code.
     */
    private static final String[] COMEDY_LINES = {
            "\u00A7e\u00A7l* COMEDY GOLD! *", "\u00A7a\u00A7l* LAUGH TRACK! *",
            "\u00A7b\u00A7l* ENCORE! ENCORE! *", "\u00A7d\u00A7l* STANDING OVATION! *",
            "\u00A76\u00A7l* WHAT A SHOW! *"
    };

    public static void execute(ServerPlayer player) {
        // Returns without doing anything for a null player or a level that is not a ServerLevel;
        // the pattern also binds the level that every queued lambda reuses.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        // Play domain animation on client
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ExtensionAnimPlayPacket("takaba_confetti_domain", player.m_19879_()),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        // Fixed when the domain is cast; every queued task measures from this point even if the
        // player has since moved.
        Vec3 center = player.m_20182_().m_82520_(0, 0.5, 0);
        // Serves as the ring radius, the half-width of the shower square, the search-box inflation
        // and the distance cut-off for targets.
        double radius = 10.0;

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11928_, SoundSource.PLAYERS, 1.5f, 1.2f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11934_, SoundSource.PLAYERS, 1.0f, 0.8f);

        // Visual: confetti ring around the domain edge
        for (int angle = 0; angle < 360; angle += 10) {
            // The angle steps 0, 10, …, 350, giving 36 ring points; at 90 degrees cos is 0 and sin
            // is 1, so the point sits 10 blocks along +z from the centre.
            double rad = Math.toRadians(angle);
            double px = center.f_82479_ + Math.cos(rad) * radius;
            double pz = center.f_82481_ + Math.sin(rad) * radius;
            // With 3 particles here and 2 on the next call at each of the 36 points, the ring
            // spawns 180 particles.
            level.m_8767_(ParticleTypes.f_123815_, px, center.f_82480_ + 2, pz, 3, 0.3, 0.5, 0.3, 0.05);
            level.m_8767_(ParticleTypes.f_123748_, px, center.f_82480_ + 1, pz, 2, 0.2, 0.3, 0.2, 0);
        }
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 3, center.f_82481_,
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                30, 1.0, 1.5, 1.0, 0.1);

        player.m_5661_(Component.m_237113_("\u00A76\u00A7l\u2605 CONFETTI DOMAIN: COMEDY STAGE! \u2605"), false);

        // Throughout domain: random confetti showers inside the area every 10 ticks
        for (int tick = 10; tick <= 120; tick += 10) {

            // The loop queues twelve independent tasks at ticks 10, 20, … 120; the lambda does not
            // read tick, so each shower behaves the same apart from its random draws.
            JujutsucraftaddonMod.queueServerWork(tick, () -> {
                // The check is made inside each task at run time, so a task skipped here does not
                // stop the tasks queued after it from making their own check.
                if (!player.m_6084_())
                    return;

                // Random confetti burst
                for (int i = 0; i < 8; i++) {
                    // (nextDouble() - 0.5) * 20 spans -10 to +10, so bursts fill a 20 by 20 square
                    // whose corners lie outside the circle; a draw of 0.75 gives +5.
                    double ox = center.f_82479_ + (RNG.nextDouble() - 0.5) * radius * 2;
                    double oz = center.f_82481_ + (RNG.nextDouble() - 0.5) * radius * 2;
                    // Burst height is 3 to 5 blocks above the centre.
                    level.m_8767_(ParticleTypes.f_123815_, ox, center.f_82480_ + 3 + RNG.nextDouble() * 2, oz,
                            2, 0.3, 0.2, 0.3, 0.02);
                }
                level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                        5, 0.5, 0.3, 0.5, 0.03);

                // Flash at a random point on the domain edge
                double angle = RNG.nextDouble() * 360;
                // Only the angle is random; the radius stays at 10, so the flash always lands on
                // the ring itself.
                double rad2 = Math.toRadians(angle);
                level.m_8767_(ParticleTypes.f_123748_,
                        center.f_82479_ + Math.cos(rad2) * radius,
                        center.f_82480_ + 1,
                        center.f_82481_ + Math.sin(rad2) * radius,
                        3, 0.4, 0.3, 0.4, 0);
            });
        }

        // Laugh sounds every 30 ticks
        for (int tick = 20; tick <= 110; tick += 30) {

            // Queues four sounds, at ticks 20, 50, 80 and 110.
            JujutsucraftaddonMod.queueServerWork(tick, () -> {
                if (!player.m_6084_())
                    return;
                // Pitch is drawn per sound from 0.8 up to 1.4.
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_11934_, SoundSource.PLAYERS, 0.6f, 0.8f + RNG.nextFloat() * 0.6f);
            });
        }

        // Comedy effects every 40 ticks
        for (int wave = 1; wave <= 3; wave++) {
            // Waves fire at ticks 40, 80 and 120, the same ticks as three of the showers.
            int waveTick = wave * 40;
            // The lambda needs an effectively final copy, because the loop variable wave changes.
            int w = wave;
            JujutsucraftaddonMod.queueServerWork(waveTick, () -> {
                if (!player.m_6084_())
                    return;
                // The search box is the player's current box grown by 10, while the filter
                // measures distance from the fixed centre. A target must pass both, so if the
                // player has walked away only entities in the overlap are hit. The caster is
                // excluded.
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(radius), t -> t != player && t.m_6084_()
                                && t.m_20182_().m_82554_(center) <= radius);

                for (LivingEntity target : targets) {
                    // Random comedy effect
                    int effectChoice = RNG.nextInt(5);
                    // nextInt(5) yields 0 to 4 and each value has a case, so every target gets
                    // exactly one of five effects per wave; case 2, for example, lasts 80 ticks at
                    // amplifier 1.
                    switch (effectChoice) {
                        case 0 ->
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, true));
                        case 1 ->
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 0, false, true));
                        case 2 ->
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, true));
                        case 3 ->
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1, false, true));
                        case 4 ->
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, true));
                    }
                    level.m_8767_(ParticleTypes.f_123815_, target.m_20185_(), target.m_20186_() + 1.5, target.m_20189_(),
                            8, 0.4, 0.4, 0.4, 0.08);
                    level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0);
                    // Damage
                    target.f_19802_ = 0;
                    // The base hit is 4. The multiplier is read again for each target in each
                    // wave.
                    float _takabaDmg1 = 4f;
                    double _takabaMult1 = com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry
                            .getDouble("Damage Multipliers.takaba_fanta");
                    // The multiplier applies only when it is positive and not 1.0, so 0 or a
                    // negative value leaves 4; a value of 1.5 gives 6.
                    if (_takabaMult1 > 0 && _takabaMult1 != 1.0)
                        _takabaDmg1 = (float) (_takabaDmg1 * _takabaMult1);
                    // The damage source is built from the player, so the hit is credited to the
                    // caster.
                    target.m_6469_(player.m_269291_().m_269075_(player), _takabaDmg1);
                }

                // Comedy announcement
                String line = COMEDY_LINES[RNG.nextInt(COMEDY_LINES.length)];
                player.m_5661_(Component.m_237113_(line), true);
                // Pitch rises 0.15 per wave: 1.15, 1.30, then 1.45.
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_11928_, SoundSource.PLAYERS, 0.8f, 1.0f + w * 0.15f);
            });
        }

        // Finale: confetti bomb at t=130
        JujutsucraftaddonMod.queueServerWork(130, () -> {
            // The finale uses the same player check, so it is skipped on its own if that check
            // fails at tick 130.
            if (!player.m_6084_())
                return;

            // Huge confetti explosion
            level.m_8767_(ParticleTypes.f_123815_, center.f_82479_, center.f_82480_ + 2, center.f_82481_,
                    60, 3, 2, 3, 0.15);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                    40, 2.5, 1.5, 2.5, 0.12);
            level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_,
                    25, 3.0, 1.0, 3.0, 0);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 3, center.f_82481_,
                    3, 1, 1, 1, 0);

            // Uses the same two-part target test as the waves.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(radius), t -> t != player && t.m_6084_()
                            && t.m_20182_().m_82554_(center) <= radius);
            for (LivingEntity target : targets) {
                // Both finale effects last longer and, for the second, at a higher amplifier than
                // the matching wave effects.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 140, 1, false, true));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2, false, true));
                target.f_19802_ = 0;
                // The base hit is 8 and uses the same multiplier rule as the waves; a multiplier
                // of 2 gives 16.
                float _takabaDmg2 = 8f;
                double _takabaMult2 = com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry
                        .getDouble("Damage Multipliers.takaba_fanta");
                if (_takabaMult2 > 0 && _takabaMult2 != 1.0)
                    _takabaDmg2 = (float) (_takabaDmg2 * _takabaMult2);
                target.m_6469_(player.m_269291_().m_269075_(player), _takabaDmg2);
                // Pushes outward from the centre. An offset of (3, 0, 4) normalises to (0.6, 0,
                // 0.8), scales to (0.9, 0, 1.2), then gains 0.5 upward to (0.9, 0.5, 1.2). The (1,
                // 0, 0) argument is the helper's fallback direction.
                Vec3 kb = com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper
                        .normalizeOrFallback(
                                target.m_20182_().m_82546_(center),
                                new Vec3(1, 0, 0))
                        .m_82490_(1.5).m_82520_(0, 0.5, 0);
                target.m_20256_(kb);
                target.f_19864_ = true;
                level.m_8767_(ParticleTypes.f_123815_, target.m_20185_(), target.m_20186_() + 1.5, target.m_20189_(),
                        12, 0.5, 0.5, 0.5, 0.10);
            }

            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_11930_, SoundSource.PLAYERS, 1.5f, 1.0f);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_11934_, SoundSource.PLAYERS, 1.2f, 1.5f);

            player.m_5661_(Component.m_237113_("\u00A76\u00A7l\u2605 CURTAIN CALL! \u2605"), false);
        });
    }
}
