/*
 * Runs a three-phase timed awakening for one player: a 20-tick charge, a 220-tick empowered phase,
 * and a 40-tick strike phase. tick holds no counters of its own; it works out elapsed ticks from
 * the stored activeUntilGameTime and durationTicks, and the only per-run value it reads is the
 * recorded phase string that guards the strike. activate opens with a stun-and-push burst. Each
 * tick then re-applies short effects, the speed modifier and particles. end strips these and, on
 * an early ending, still delivers the thunder strike.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class KashimoAwakening implements AwakeningDefinition {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "kashimo_mythical_beast_amber");
    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "kashimo_awakening_unlock");
    private static final ResourceLocation CHARGE_SND = new ResourceLocation("jujutsucraftaddon", "kashimoawaken");
    private static final ResourceLocation THUNDER_SND = new ResourceLocation("jujutsucraftaddon", "thundergodstrike");
    private static final ResourceLocation LAUGH_SND = new ResourceLocation("jujutsucraftaddon", "kashimolaugh");

    /**
     * Fixed UUID so the speed modifier can be found and removed by id; applySpeedModifier checks
     * for it before adding, so repeated per-tick calls keep a single instance.
     */
    private static final UUID SPEED_MOD_UUID = UUID.fromString("f2e8c3b1-7a4d-4b89-a15f-8c2d6e9f3a17");
    /**
     * Used with MULTIPLY_TOTAL, so 0.90 scales the final movement speed by 1.90.
     */
    private static final double SPEED_BONUS = 0.90D;

    /**
     * Phase boundaries in elapsed ticks: charge is 0..19, the empowered phase is 20..239, and the
     * strike phase is 240..279.
     */
    private static final int CHARGE_TICKS = 20;
    private static final int ACTIVE_TICKS = 220;
    private static final int STRIKE_TICKS = 40;
    private static final int TOTAL = CHARGE_TICKS + ACTIVE_TICKS + STRIKE_TICKS; // 280

    @Override
    public ResourceLocation id() { return ID; }

    @Override
    public String displayName() { return "Mythical Beast Amber"; }

    @Override
    public int requiredCtId() { return 7; }

    @Override
    public ResourceLocation unlockAdvancement() { return UNLOCK; }

    /**
     * Must equal the sum of the phases, because tick recovers the start time as
     * activeUntilGameTime minus this value.
     */
    @Override
    public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "kashimo_lightning_charge");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), CHARGE_SND, 1.4F, 1.0F);
        // Removes any modifier left over from an earlier run, so the charge phase starts at normal
        // speed.
        clearSpeedModifier(player);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_175830_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 100, 3.0, 3.0, 3.0, 0.2);
            level.m_8767_(particle(ParticleTypes.f_123747_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 12, 0.4, 0.5, 0.4, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123813_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 5, 0.4, 0.4, 0.4, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123797_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 2.0, 2.5, 2.0, 0.05);
        }

        // Stun nearby enemies briefly
        for (LivingEntity e : nearbyEnemies(player, 8.0)) {
            // Stuns every living entity other than the player within 8 blocks for 30 ticks, then
            // pushes each one horizontally away from the player.
            e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 30, 1, false, false, false));
            // When the entity stands on the player's position the offset cannot be normalised, so
            // the push falls back to +X; the 0.3 vertical component adds a small lift.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0))
                    .m_82490_(0.7);
            e.m_5997_(away.f_82479_, 0.3, away.f_82481_);
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // Example: activeUntilGameTime 1280 gives start 1000; at now 1020, elapsed is 20, which is
        // the first empowered tick. Clamping to 0 keeps a clock that reads before start inside the
        // charge branch.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        // Charge phase: short effects are re-applied each tick and the speed modifier is kept off.
        if (elapsed < CHARGE_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "kashimo_lightning_charge");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 4, false, false, false));
            clearSpeedModifier(player);
            return;
        }

        if (elapsed < CHARGE_TICKS + ACTIVE_TICKS) {
            // Fires only on the first empowered tick, so the laugh plays once per run.
            if (elapsed == CHARGE_TICKS) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), LAUGH_SND, 1.0F, 1.0F);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "kashimo_lightning_god");
            // Called every tick, but it adds the modifier only when it is absent.
            applySpeedModifier(player);
            // Durations of 10 ticks are refreshed each tick, so the buffs lapse soon after ticks
            // stop, even if end does not remove them.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 3, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 2, false, false, false));

            // Elapsed values 20, 30, ..., 230 land in this phase, giving 22 restores of 20 each.
            if (elapsed % 10 == 0) {
                AwakeningSystem.restoreCursePower(player, 20.0);
            }

            // Periodic stuns
            if (elapsed % 15 == 0) {
                // Runs at elapsed 30, 45, ..., 225; each stun lasts 15 ticks, matching the
                // interval, so nearby entities stay held between pulses.
                for (LivingEntity e : nearbyEnemies(player, 6.0)) {
                    e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 15, 0, false, false, false));
                }
            }

            // Continuous lightning trail
            lightningTrail(player);
            return;
        }

        // Strike phase
        if (!"kashimo_thunder_strike".equals(context.data().phase)) {
            // The strike fires once, provided setPhase records the new phase that the guard reads;
            // later ticks in this phase only re-apply the effect below.
            AwakeningPresentation.setPhase(player, context.vars(), "kashimo_thunder_strike");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), THUNDER_SND, 1.5F, 0.85F);
            executeThunderStrike(player);
        }
        // Re-applied on every strike-phase tick with a 5-tick duration.
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 2, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Cleanup runs for every end reason.
        clearSpeedModifier(player);
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));

        // An early end still delivers the strike unless the strike phase already fired it; a
        // completed run skips it here because the strike phase fires it during tick.
        if (reason != EndReason.COMPLETED && !"kashimo_thunder_strike".equals(context.data().phase)) {
            // The strike is fired here only for endings other than COMPLETED, and only if the
            // recorded phase shows it has not already fired.
            executeThunderStrike(player);
        }

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_175830_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 2.0, 2.0, 2.0, 0.1);
            level.m_8767_(particle(ParticleTypes.f_123797_),
                    player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 20, 1.5, 1.5, 1.5, 0.04);
        }
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), CHARGE_SND, 0.6F, 0.75F);
    }

    /**
     * Emits two particle bursts on every empowered tick, plus one single particle when
     * player.f_19797_ is a multiple of 6.
     */
    private void lightningTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(particle(ParticleTypes.f_175830_),
                player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 8, 0.3, 0.5, 0.3, 0.12);
        level.m_8767_(particle(ParticleTypes.f_123797_),
                player.m_20185_(), player.m_20186_() + 0.7, player.m_20189_(), 4, 0.2, 0.3, 0.2, 0.03);
        if (player.f_19797_ % 6 == 0) {
            level.m_8767_(particle(ParticleTypes.f_123747_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Centres the strike on the nearest living entity within 20 blocks, at half its height, or on
     * the player when none is found. It then plays particles and sound there and damages and
     * pushes everything in a box around that centre.
     */
    private void executeThunderStrike(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = findNearest(player, 20.0);
        Vec3 center = target != null
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : player.m_20182_();

        // Apocalyptic lightning effects
        level.m_8767_(particle(ParticleTypes.f_175830_),
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 200, 9.0, 5.0, 9.0, 0.25);
        level.m_8767_(particle(ParticleTypes.f_123747_),
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 20, 0.8, 0.8, 0.8, 0.0);
        level.m_8767_(particle(ParticleTypes.f_123797_),
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 120, 8.0, 4.0, 8.0, 0.06);
        level.m_8767_(particle(ParticleTypes.f_123813_),
                center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 10, 0.7, 0.7, 0.7, 0.0);
        level.m_8767_(particle(ParticleTypes.f_123798_),
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 60, 7.0, 3.5, 7.0, 0.04);
        AwakeningPresentation.playSound(player.m_9236_(), BlockPos.m_274446_(center), THUNDER_SND, 1.4F, 0.8F);

        // Massive AOE damage + knockback
        AABB box = new AABB(center.f_82479_ - 18, center.f_82480_ - 6, center.f_82481_ - 18,
                center.f_82479_ + 18, center.f_82480_ + 6, center.f_82481_ + 18);
        // The box spans 18 blocks on each horizontal side and 6 vertically around the centre; the
        // player and dead entities are skipped.
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_()) continue;
            double dist = e.m_20182_().m_82554_(center);
            // Damage falls by 2.2 per block from 80 with a floor of 45. Example: 5 blocks gives
            // 69; from about 15.9 blocks outward, including the box corners, it stays at 45.
            float damage = (float) Math.max(45.0, 80.0 - (dist * 2.2));
            AwakeningSystem.applyAwakeningDamage(player, e, damage);
            // The push is away from the strike centre, not the player, falling back to +X when the
            // entity sits exactly on the centre.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(center), new Vec3(1, 0, 0))
                    .m_82490_(1.1);
            e.m_5997_(away.f_82479_, 0.5, away.f_82481_);
        }
    }

    /**
     * Returns the living non-player entity with the smallest player::m_20280_ value within the
     * range box, or null when there is none.
     */
    private LivingEntity findNearest(ServerPlayer player, double range) {
        List<LivingEntity> list = player.m_9236_()
                .m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
                .stream()
                .filter(e -> e != player && e.m_6084_())
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .toList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Same search as findNearest but unsorted; it returns an empty list when nothing qualifies.
     */
    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        return player.m_9236_()
                .m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
                .stream()
                .filter(e -> e != player && e.m_6084_())
                .toList();
    }

    private void applySpeedModifier(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        if (speed.m_22111_(SPEED_MOD_UUID) == null) {
            speed.m_22118_(
                    new AttributeModifier(SPEED_MOD_UUID, "jjku_kashimo_lightning_speed",
                            SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private void clearSpeedModifier(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SPEED_MOD_UUID);
    }

    /**
     * Both helpers pass their argument through unchanged but throw NullPointerException on null,
     * so a missing registered effect or particle fails at this call.
     */
    @Nonnull
    private static MobEffect effect(@Nonnull MobEffect mobEffect) {
        return Objects.requireNonNull(mobEffect);
    }

    @Nonnull
    private static SimpleParticleType particle(@Nonnull SimpleParticleType type) {
        return Objects.requireNonNull(type);
    }
}
