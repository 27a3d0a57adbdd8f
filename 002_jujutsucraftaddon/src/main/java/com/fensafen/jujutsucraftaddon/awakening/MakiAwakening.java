/*
 * Runs a three-phase timed awakening: a 25-tick release, a 400-tick combat phase with buffs, speed
 * and curse-power regeneration, and a 40-tick strike phase. Elapsed time is derived each tick from
 * activeUntilGameTime minus durationTicks. The strike hits up to five of the nearest entities and
 * is guarded by the recorded phase string. end removes the modifier and effects and, for endings
 * other than COMPLETED, still fires the strike if it has not run.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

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
import net.minecraft.world.phys.Vec3;

public class MakiAwakening implements AwakeningDefinition {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "maki_heavenly_restriction");
    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "maki_awakening_unlock");
    private static final ResourceLocation RELEASE_SND = new ResourceLocation("jujutsucraftaddon", "makiawaken");
    private static final ResourceLocation SLASH_SND = new ResourceLocation("jujutsucraftaddon", "makislash");

    /**
     * Fixed id that lets the speed modifier be checked for and removed; a different UUID from the
     * other awakening keeps their modifiers independent.
     */
    private static final UUID SPEED_MODIFIER_UUID = UUID.fromString("b7c4a1d2-9e3f-4a78-bd21-3e8f1c7a4096");
    /**
     * With MULTIPLY_TOTAL, 1.50 scales the final movement speed by 2.5.
     */
    private static final double SPEED_BONUS = 1.50D;

    /**
     * Release covers elapsed 0..24, combat covers 25..424, and the strike covers 425..464;
     * durationTicks must stay equal to this total for tick's start calculation.
     */
    private static final int RELEASE_TICKS = 25;
    private static final int COMBAT_TICKS = 400;
    private static final int STRIKE_TICKS = 40;
    private static final int TOTAL = RELEASE_TICKS + COMBAT_TICKS + STRIKE_TICKS; // 465

    @Override
    public ResourceLocation id() { return ID; }

    @Override
    public String displayName() { return "Heavenly Restriction"; }

    @Override
    public int requiredCtId() { return 6; }

    @Override
    public ResourceLocation unlockAdvancement() { return UNLOCK; }

    @Override
    public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "maki_restriction_release");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), RELEASE_SND, 1.3F, 1.0F);
        // Clears a modifier that may remain from a previous run before the release phase.
        clearSpeedModifier(player);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123747_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10, 0.3, 0.5, 0.3, 0.0);
            level.m_8767_(particle(ParticleTypes.f_123810_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 80, 1.5, 1.8, 1.5, 0.06);
            level.m_8767_(particle(ParticleTypes.f_123796_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 40, 1.2, 1.0, 1.2, 0.02);
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // Example: activeUntilGameTime 2465 gives start 2000; at now 2025, elapsed is 25, which
        // enters combat and plays the slash sound once.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        if (elapsed < RELEASE_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "maki_restriction_release");
            // Release phase: 5-tick effects are re-applied every tick and speed stays unmodified.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 4, false, false, false));
            clearSpeedModifier(player);
            return;
        }

        if (elapsed < RELEASE_TICKS + COMBAT_TICKS) {
            if (elapsed == RELEASE_TICKS) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 1.0F, 1.05F);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "maki_restriction_combat");
            // Adds the modifier only when it is not already present, so calling it every tick does
            // not stack it.
            applySpeedModifier(player);
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 3, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19603_), 10, 2, false, false, false));

            // Multiples of 5 from 25 to 420 give 80 restores of 30 over the combat phase.
            if (elapsed % 5 == 0) {
                AwakeningSystem.restoreCursePower(player, 30.0);
            }

            // Trail particles
            restrictionTrail(player);
            return;
        }

        // Strike phase
        if (!"maki_restriction_strike".equals(context.data().phase)) {
            // Fires once, provided setPhase records the value the guard reads; after that, only
            // the 5-tick effect below is renewed each tick.
            AwakeningPresentation.setPhase(player, context.vars(), "maki_restriction_strike");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 1.4F, 0.85F);
            executePhantomStrike(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 0, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Runs for every end reason, including after the strike phase has completed.
        clearSpeedModifier(player);
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19597_));
        player.m_21195_(effect(MobEffects.f_19603_));

        // An early end still delivers the strike unless the strike phase in tick already did; a
        // completed run relies on the strike phase in tick.
        if (reason != EndReason.COMPLETED && !"maki_restriction_strike".equals(context.data().phase)) {
            // Covers endings before the strike phase ran; a COMPLETED run has already struck
            // during tick.
            executePhantomStrike(player);
        }

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123810_),
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 1.5, 1.5, 1.5, 0.04);
            level.m_8767_(particle(ParticleTypes.f_123796_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 15, 1.0, 1.0, 1.0, 0.01);
        }
    }

    private void restrictionTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (player.f_19797_ % 4 == 0) {
            level.m_8767_(particle(ParticleTypes.f_123810_),
                    player.m_20185_(), player.m_20186_() + 0.9, player.m_20189_(), 5, 0.2, 0.3, 0.2, 0.01);
            level.m_8767_(particle(ParticleTypes.f_123796_),
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 3, 0.15, 0.2, 0.15, 0.005);
        }
    }

    /**
     * Sorts the living non-player entities in the 14-range box by player::m_20280_ and keeps at
     * most 5. Each one takes a flat 45 damage with particles at 0.3 of its height. The slash sound
     * plays at the player's position once per target, so up to five times.
     */
    private void executePhantomStrike(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Target up to 5 enemies — apply heavy damage & visual slashes
        var targets = player.m_9236_()
                .m_45976_(LivingEntity.class, player.m_20191_().m_82400_(14.0))
                .stream()
                .filter(e -> e != player && e.m_6084_())
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(5)
                .toList();

        // With no targets the loop does nothing, but the closing burst around the player still
        // plays.
        for (LivingEntity target : targets) {
            Vec3 tp = target.m_20182_().m_82520_(0, target.m_20206_() * 0.3, 0);
            level.m_8767_(particle(ParticleTypes.f_123766_),
                    tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_, 5, 0, 0, 0, 0);
            level.m_8767_(particle(ParticleTypes.f_123810_),
                    tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_, 20, 0.5, 0.5, 0.5, 0.04);
            AwakeningSystem.applyAwakeningDamage(player, target, 45.0F);
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 0.8F, 1.1F);
        }

        // Final burst effect
        level.m_8767_(particle(ParticleTypes.f_123747_),
                player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 6, 0.25, 0.2, 0.25, 0.0);
        level.m_8767_(particle(ParticleTypes.f_123810_),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 2.5, 2.0, 2.5, 0.05);
    }

    /**
     * Returns early if the player has no movement-speed attribute, and skips adding when the UUID
     * is already present.
     */
    private void applySpeedModifier(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        if (speed.m_22111_(SPEED_MODIFIER_UUID) == null) {
            speed.m_22118_(
                    new AttributeModifier(SPEED_MODIFIER_UUID, "jjku_maki_restriction_speed",
                            SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Safe to call when the modifier is absent; activate, the release phase and end all call it.
     */
    private void clearSpeedModifier(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SPEED_MODIFIER_UUID);
    }

    /**
     * Passes the effect through and throws NullPointerException on null, so a missing entry fails
     * at this call.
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
