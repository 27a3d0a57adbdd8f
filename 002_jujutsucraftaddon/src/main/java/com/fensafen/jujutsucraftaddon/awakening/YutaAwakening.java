/*
 * Runs a three-stage timed awakening for a player. activate opens the summon stage with particle
 * bursts and a short shove and effect on nearby living entities. tick works out the elapsed time
 * from the stored end time and picks the stage on each call. end strips the effects and closes
 * with particles and sound. The stages are a 25-tick summon, a 400-tick buff stage that refills
 * curse power and clears cooldowns on a schedule, and a 40-tick finisher that fires an area blast.
 * The stored phase name is the state tick and end share to decide whether that blast has already
 * fired.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;
import java.util.Objects;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class YutaAwakening implements AwakeningDefinition {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "yuta_rika_unleashed");
    private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon", "yuta_awakening_unlock");
    private static final ResourceLocation SUMMON_SND = new ResourceLocation("jujutsucraftaddon", "yutaawaken");
    private static final ResourceLocation COPY_SND = new ResourceLocation("jujutsucraftaddon", "yutacopy");
    private static final ResourceLocation LOVEBOMB_SND = new ResourceLocation("jujutsucraftaddon", "yutalovebomb");

    /**
     * The three stage lengths sum to TOTAL, 25 + 400 + 40 = 465 ticks. durationTicks reports TOTAL
     * and tick subtracts it from the end time to recover the start, so changing any length shifts
     * every stage boundary in tick.
     */
    private static final int SUMMON_TICKS = 25;
    private static final int COPY_TICKS = 400;
    private static final int FINISHER_TICKS = 40;
    private static final int TOTAL = SUMMON_TICKS + COPY_TICKS + FINISHER_TICKS;

    @Override public ResourceLocation id() { return ID; }
    @Override public String displayName() { return "Rika Unleashed"; }
    @Override public int requiredCtId() { return 5; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks() { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        // The summon phase name is set at once, so it is already in place before the first tick
        // runs.
        AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_summon");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SUMMON_SND, 1.3F, 0.95F);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.2D, player.m_20189_(), 12, 0.4D,0.6D,0.4D,0.0D);
            level.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.5D, player.m_20189_(), 30, 1.5D,1.0D,1.5D,0.04D);
            level.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 80, 2.0D,2.0D,2.0D,0.06D);
            level.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 100, 3.0D,2.5D,3.0D,0.03D);
        }

        // Every other living entity within 8 blocks of the player's bounding box is pushed outward
        // along a 0.6-scaled unit vector from the player, with a fixed 0.25 vertical part, then
        // given a 20-tick level-1 effect. An entity at the player's exact position uses the +X
        // fallback direction.
        for (LivingEntity e : nearbyEnemies(player, 8.0D)) {
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1.0,0.0,0.0)).m_82490_(0.6D);
            e.m_5997_(away.f_82479_, 0.25D, away.f_82481_);
            e.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 20, 1, false, false, false));
        }
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // The start is rebuilt as end time minus 465, so elapsed counts from 0 on the activation
        // tick. For example, activeUntilGameTime 1465 and now 1030 give start 1000 and elapsed 30,
        // which falls in the copy stage. Clamping at 0 keeps a clock earlier than the start inside
        // the summon stage.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int) Math.max(0, context.now() - start);

        if (elapsed < SUMMON_TICKS) {
            // Summon phase
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_summon");
            // These effects last only 5 or 10 ticks and are reapplied on every tick, so they hold
            // only while the stage keeps running.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
            return;
        }
        if (elapsed < SUMMON_TICKS + COPY_TICKS) {
            // The copy sound plays only on the first copy tick, elapsed 25, because the stage
            // check runs every tick.
            if (elapsed == SUMMON_TICKS) AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), COPY_SND, 1.0F, 1.0F);
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_rika_copy");
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_), 10, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_), 10, 3, false, false, false));

            // CT regen + reset native cooldowns
            if (elapsed % 8 == 0) AwakeningSystem.restoreCursePower(player, 25.0D);
            // Over elapsed 25..424 the refill above fires at 32, 40, ... 424, which is 50 times or
            // 1250 in all. This clear fires at 80, 160, 240, 320 and 400.
            if (elapsed % 80 == 0) AwakeningSystem.clearNativeCooldowns(player);

            // Spawn Rika particle elements
            rikaTrail(player);
            return;
        }
        // Any elapsed of 425 or more is the finisher. The stored phase is compared before setPhase
        // is called, so the phase change, sound and blast happen on the first finisher tick. The
        // slowing effect below is refreshed on every later tick.
        if (!"yuta_love_bomb".equals(context.data().phase)) {
            AwakeningPresentation.setPhase(player, context.vars(), "yuta_love_bomb");
            AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), LOVEBOMB_SND, 1.4F, 0.9F);
            executeLoveBomb(player);
        }
        player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // These are the five effects the stages apply, removed at once rather than left to run out
        // their few remaining ticks.
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));

        // Any reason other than COMPLETED fires the blast here, unless the finisher phase already
        // fired it.
        if (reason != EndReason.COMPLETED && !"yuta_love_bomb".equals(context.data().phase)) executeLoveBomb(player);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.5D, player.m_20189_(), 20, 1.5D,1.0D,1.5D,0.04D);
            level.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 20, 1.5D,1.5D,1.5D,0.05D);
        }
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SUMMON_SND, 0.7F, 0.8F);
    }

    private void rikaTrail(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Particles spawn only when the player's tick counter is a multiple of 4, so on a quarter
        // of the copy-stage ticks.
        if (player.f_19797_ % 4 != 0) return;
        level.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 1.4D, player.m_20189_(), 2, 0.3D,0.2D,0.3D,0.02D);
        level.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(), 4, 0.2D,0.3D,0.2D,0.01D);
        level.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 6, 0.5D,0.5D,0.5D,0.02D);
    }

    private void executeLoveBomb(ServerPlayer player) {
        // Outside a server level this returns early, so neither damage nor push happens.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 20, 0.8D,0.8D,0.8D,0.0D);
        level.m_8767_(particle(ParticleTypes.f_123750_), player.m_20185_(), player.m_20186_() + 2.0D, player.m_20189_(), 80, 7.0D,3.0D,7.0D,0.05D);
        level.m_8767_(particle(ParticleTypes.f_123810_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 140, 7.0D,4.0D,7.0D,0.07D);
        level.m_8767_(particle(ParticleTypes.f_123809_), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 180, 8.0D,4.5D,8.0D,0.04D);
        level.m_8767_(particle(ParticleTypes.f_123813_), player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), 6, 0.6D,0.6D,0.6D,0.0D);

        // Targets sit in a box reaching 14 blocks each way horizontally and 5 vertically from the
        // player's position, 28 by 10 by 28, wider than the 8-block reach of activate.
        AABB box = new AABB(player.m_20185_()-14,player.m_20186_()-5,player.m_20189_()-14,player.m_20185_()+14,player.m_20186_()+5,player.m_20189_()+14);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_()) continue;
            // Each target other than the player that passes the alive check takes 58 through
            // applyAwakeningDamage. It is then pushed out with a 0.8 horizontal scale and 0.35
            // vertical, harder than the activation push.
            AwakeningSystem.applyAwakeningDamage(player, e, 58.0F);
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1.0,0.0,0.0)).m_82490_(0.8D);
            e.m_5997_(away.f_82479_, 0.35D, away.f_82481_);
        }
    }

    /**
     * Inflates the player's bounding box by range on every axis, so reach is measured from the box
     * edges. It keeps every other living entity that passes the alive check, whatever its side.
     */
    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        return player.m_9236_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
                .stream().filter(e -> e != player && e.m_6084_()).toList();
    }

    @Nonnull private static MobEffect effect(@Nonnull MobEffect effect) { return Objects.requireNonNull(effect); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType type) { return Objects.requireNonNull(type); }
}
