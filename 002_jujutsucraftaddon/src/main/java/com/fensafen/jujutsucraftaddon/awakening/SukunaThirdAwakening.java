/*
 * Runs a three-stage timed transformation for a player. activate() plays the opening burst, heals,
 * and stuns and pushes back nearby living entities. tick() works out elapsed time from the
 * context's end time and runs three stages in turn: a 40-tick transform stage, a 500-tick active
 * stage, and a 30-tick final stage. The active stage refreshes buffs, restores curse power, pulses
 * stuns and strikes the nearest target, and the final stage fires one long forward slash. end()
 * strips the buffs and fires the slash if the run stopped early, before the final stage was
 * recorded. Kill stacks read from the context data raise damage and shorten the pulse intervals.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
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

public class SukunaThirdAwakening implements AwakeningDefinition {

    public static final ResourceLocation ID           = new ResourceLocation("jujutsucraftaddon", "sukuna_heian_apex");
    private static final ResourceLocation UNLOCK       = new ResourceLocation("jujutsucraftaddon", "sukuna_awakening_unlock");
    private static final ResourceLocation WAKEN3_SND   = new ResourceLocation("jujutsucraftaddon", "sukunawaken3");
    private static final ResourceLocation HEART_SND    = new ResourceLocation("jujutsucraftaddon", "sukunaheart");
    private static final ResourceLocation RYOMEN_SND   = new ResourceLocation("jujutsucraftaddon", "ryomensukuna");
    private static final ResourceLocation SLASH_SND    = new ResourceLocation("jujutsucraftaddon", "ryomensukuna");

    private static final int TRANSFORM_TICKS = 40;
    private static final int ACTIVE_TICKS    = 500;
    private static final int SLASH_TICKS     = 30;
    /**
     * durationTicks() returns this total, and tick() subtracts it from activeUntilGameTime to find
     * the start, so changing any stage length moves where every later stage begins.
     */
    private static final int TOTAL           = TRANSFORM_TICKS + ACTIVE_TICKS + SLASH_TICKS; // 570

    // Final technique: world-cutting slash
    private static final double SLASH_LENGTH    = 40.0;
    /**
     * A target is hit only when its centre projects 0 to SLASH_LENGTH blocks along the facing
     * direction and lies at most this far to either side of that line.
     */
    private static final double SLASH_HALF_WIDTH = 2.0;
    /**
     * Used only as the vertical extent of the search box, half above and half below the slash
     * origin.
     */
    private static final double SLASH_HEIGHT    = 5.0;

    // Auto-cleave during active phase
    private static final int CLEAVE_INTERVAL_BASE = 20;

    // Stun pulse interval base, shortened by kill stacks
    private static final int STUN_INTERVAL_BASE = 12;

    @Override public ResourceLocation id()             { return ID; }
    @Override public String displayName()              { return "Heian Apex"; }
    @Override public int requiredCtId()                { return 1; }
    @Override public ResourceLocation unlockAdvancement() { return UNLOCK; }
    @Override public int durationTicks()               { return TOTAL; }

    @Override
    public void activate(ServerPlayer player, AwakeningContext context) {
        AwakeningPresentation.setPhase(player, context.vars(), "sukuna_apex_transform");
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), WAKEN3_SND, 1.5f, 0.9f);

        if (player.m_9236_() instanceof ServerLevel sl) {
            // Transformation explosion
            sl.m_8767_(particle(ParticleTypes.f_123813_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10, 0.8, 0.8, 0.8, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123797_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 160, 4.5, 4.5, 4.5, 0.06);
            sl.m_8767_(particle(ParticleTypes.f_123798_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 90,  3.8, 3.8, 3.8, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123799_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 120, 5.5, 3.5, 5.5, 0.02);
            sl.m_8767_(particle(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 16,  0.6, 0.6, 0.6, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_175830_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 70,  3.5, 3.5, 3.5, 0.15);
        }

        // Initial enemy blast
        for (LivingEntity e : nearbyEnemies(player, 15.0)) {
            // Stun lasts 50 ticks at amplifier 1, with no particles and no icon shown.
            e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 50, 1, false, false, false));
            // Direction is from the player to the entity, with (1, 0, 0) passed as the fallback.
            Vec3 away = TechniqueVectorHelper.normalizeOrFallback(
                    e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0)
            ).m_82490_(1.0);
            // Only the x and z parts of the unit direction are used, so each entity gets a
            // horizontal push of 1.0 plus a fixed 0.4 upward.
            e.m_5997_(away.f_82479_, 0.4, away.f_82481_);
        }

        player.m_5634_(8f); // burst heal on transform
    }

    @Override
    public void tick(ServerPlayer player, AwakeningContext context) {
        // Example: activeUntilGameTime 10570 gives start 10000, so now 10040 gives elapsed 40
        // (first active tick) and now 10540 gives elapsed 540 (final stage); the clamp keeps a
        // clock earlier than start at 0.
        long start = context.data().activeUntilGameTime - durationTicks();
        int elapsed = (int)Math.max(0, context.now() - start);
        int stacks = context.data().sukunaKillStacks;

        if (elapsed < TRANSFORM_TICKS) {
            AwakeningPresentation.setPhase(player, context.vars(), "sukuna_apex_transform");
            // The 5-tick effects are reapplied every tick, so they last only while the transform
            // stage runs.
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 2, false, false, false));
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_),  5, 4, false, false, false));
            return;
        }

        int activeElapsed = elapsed - TRANSFORM_TICKS;

        // Covers elapsed 40 through 539, which is activeElapsed 0 through 499.
        if (elapsed < TRANSFORM_TICKS + ACTIVE_TICKS) {
            // Start of active phase — sound
            if (activeElapsed == 0) {
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), HEART_SND, 1.0f, 1.0f);
            }
            AwakeningPresentation.setPhase(player, context.vars(), "sukuna_apex_active");

            // Persistent auras
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 3, false, false, false)); // Speed IV
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19600_),  10, 3, false, false, false)); // Strength IV
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_),  10, 1, false, false, false)); // Resistance II
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19617_),  10, 9, false, false, false)); // Absorption X
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19605_), 10, 1, false, false, false)); // Regen II

            // Speed reapplied at >=5 kill stacks
            if (stacks >= 5) {
                player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 3, false, false, false)); // extra
            }

            // Passing activeElapsed rather than elapsed makes the restore, stun and cleave timers
            // count from the start of the active stage, so all three fire on its first tick.
            apexAura(player, activeElapsed, stacks);

        } else {
            // Final slash phase
            if (!"sukuna_apex_final".equals(context.data().phase)) {
                AwakeningPresentation.setPhase(player, context.vars(), "sukuna_apex_final");
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), RYOMEN_SND, 1.4f, 0.8f);
                executeWorldCuttingSlash(player, stacks);
            }
            // End phase — minimal aura
            player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
        }
    }

    @Override
    public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
        // Removing the buffs here ends them at once instead of waiting for their 10-tick durations
        // to run out; each type is removed whatever applied it.
        player.m_21195_(effect(MobEffects.f_19596_));
        player.m_21195_(effect(MobEffects.f_19600_));
        player.m_21195_(effect(MobEffects.f_19606_));
        player.m_21195_(effect(MobEffects.f_19617_));
        player.m_21195_(effect(MobEffects.f_19597_));
        player.m_21195_(effect(MobEffects.f_19605_));

        // Final slash on any end other than completion, unless the final phase already fired it
        if (reason != EndReason.COMPLETED && !"sukuna_apex_final".equals(context.data().phase)) {
            executeWorldCuttingSlash(player, context.data().sukunaKillStacks);
        }

        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123799_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 3.5, 2.5, 3.5, 0.02);
            sl.m_8767_(particle(ParticleTypes.f_123797_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 25, 2.5, 1.5, 2.5, 0.04);
        }
    }

    // ── Active phase aura ────────────────────────────────────────────────────────

    private void apexAura(ServerPlayer player, int elapsed, int stacks) {
        // Off a server level, neither particles nor the restore, stun and cleave timers run.
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;

        sl.m_8767_(particle(ParticleTypes.f_123797_), player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 12, 0.5, 0.7, 0.5, 0.03);
        sl.m_8767_(particle(ParticleTypes.f_123799_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),  8, 0.4, 0.6, 0.4, 0.01);

        // Restore curse power every 10 ticks
        if (elapsed % 10 == 0) AwakeningSystem.restoreCursePower(player, 22.0 + (stacks >= 5 ? 8.0 : 0.0));

        // Stun pulse — interval shortens with kill stacks
        int stunInterval = Math.max(STUN_INTERVAL_BASE - 4, STUN_INTERVAL_BASE - stacks / 3);
        // With integer division the interval is 12 at 0 to 2 stacks, 10 at 6 stacks and at its
        // floor of 8 from 12 stacks up; 7 stacks gives 10, so pulses land at activeElapsed 0, 10,
        // 20 and so on.
        if (elapsed % stunInterval == 0) {
            sl.m_8767_(particle(ParticleTypes.f_123798_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    25, 3.5, 1.5, 3.5, 0.04);
            sl.m_8767_(particle(ParticleTypes.f_123813_), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 2, 0, 0, 0, 0);
            // Each pulse stuns for 20 ticks at amplifier 0 every living entity other than the
            // player within 10 blocks.
            for (LivingEntity e : nearbyEnemies(player, 10.0)) {
                e.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()), 20, 0, false, false, false));
            }
        }

        // Auto-cleave on nearest enemy every N ticks — interval scales with stacks
        int cleaveInterval = Math.max(CLEAVE_INTERVAL_BASE - 8, CLEAVE_INTERVAL_BASE - stacks / 3);
        // The interval falls from 20 at 0 stacks by one per three stacks, to a floor of 12 from 24
        // stacks up; 7 stacks gives 18.
        if (elapsed % cleaveInterval == 0) {
            autoCleave(player, stacks, sl);
        }
    }

    private void autoCleave(ServerPlayer player, int stacks, ServerLevel sl) {
        // Does nothing when no living entity other than the player is within range.
        LivingEntity target = findNearest(player, 14.0);
        if (target == null) return;

        // Each kill stack adds 5 percent, so 4 stacks give a multiplier of 1.2.
        float killMult = 1.0f + stacks * 0.05f;
        // The target's mid-height point, used only to place the hit particles.
        Vec3 tp = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);

        // Base damage is 30 plus 0.75 per point of max health, clamped to 30 through 80 before the
        // stack multiplier. A 20-health target takes 45, or 54 at 4 stacks; a 100-health target is
        // capped at 80.
        float dmg = (float)Math.min(80.0, Math.max(30.0, 30.0 + target.m_21233_() / 20f * 15f)) * killMult;
        AwakeningSystem.applyAwakeningDamage(player, target, dmg);

        sl.m_8767_(particle(ParticleTypes.f_123797_), tp.f_82479_, tp.f_82480_, tp.f_82481_, 18, 0.5, 0.6, 0.5, 0.04);
        sl.m_8767_(particle(ParticleTypes.f_123766_), tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_, 3, 0, 0, 0, 0);
    }

    // ── Final slash (World-Cutting Slash) ────────────────────────────────────────

    private void executeWorldCuttingSlash(ServerPlayer player, int stacks) {
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;

        float killMult = 1.0f + stacks * 0.05f;
        // The facing yaw becomes a horizontal unit vector: yaw 0 points toward +Z, and yaw 90
        // points toward -X.
        double yaw = Math.toRadians(player.m_146908_());
        double dirX = -Math.sin(yaw);
        double dirZ = Math.cos(yaw);

        // The slash starts at the player's mid-height and stays level, ignoring pitch.
        Vec3 origin = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        // Draw slash line
        for (double d = 1.0; d <= SLASH_LENGTH; d += 2.0) {
            // d takes the values 1, 3 and so on up to 39, so the line is drawn with 20 particle
            // clusters.
            Vec3 p = origin.m_82520_(dirX * d, 0, dirZ * d);
            sl.m_8767_(particle(ParticleTypes.f_123797_), p.f_82479_, p.f_82480_, p.f_82481_, 8, 0.6, 0.5, 0.6, 0.03);
            sl.m_8767_(particle(ParticleTypes.f_123766_), p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0, 0, 0);
            sl.m_8767_(particle(ParticleTypes.f_123799_), p.f_82479_, p.f_82480_, p.f_82481_, 4, 0.3, 0.4, 0.3, 0.01);
        }

        // Slash-tip explosion
        Vec3 slashEnd = origin.m_82520_(dirX * SLASH_LENGTH, 0, dirZ * SLASH_LENGTH);
        // Marks the tip at the full SLASH_LENGTH.
        sl.m_8767_(particle(ParticleTypes.f_123813_), slashEnd.f_82479_, slashEnd.f_82480_ + 0.5, slashEnd.f_82481_, 5, 0.5, 0.5, 0.5, 0.0);
        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SLASH_SND, 1.5f, 0.75f);

        double searchRadius = SLASH_LENGTH + 3.0;
        // The square box reaches SLASH_LENGTH plus 3 blocks in every horizontal direction, so it
        // holds the whole slash line whatever the facing; the exact line test follows.
        AABB searchBox = new AABB(origin.f_82479_ - searchRadius, origin.f_82480_ - SLASH_HEIGHT * 0.5,
                origin.f_82481_ - searchRadius, origin.f_82479_ + searchRadius, origin.f_82480_ + SLASH_HEIGHT * 0.5,
                origin.f_82481_ + searchRadius);
        List<LivingEntity> entities = sl.m_45976_(LivingEntity.class, searchBox);

        for (LivingEntity e : entities) {
            if (e == player || !e.m_6084_()) continue;
            Vec3 ePos = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            Vec3 toEntity = ePos.m_82546_(origin);
            // Dot product with the unit direction gives how far along the slash the entity's
            // centre lies; entities behind the player come out negative and are skipped.
            double along = toEntity.f_82479_ * dirX + toEntity.f_82481_ * dirZ;
            if (along < 0 || along > SLASH_LENGTH) continue;
            // Subtracting the along-line part leaves the sideways offset. Example: facing +Z, an
            // offset of (1, 10) gives along 10 and a sideways distance of 1, so the entity is hit.
            double perpX = toEntity.f_82479_ - dirX * along;
            double perpZ = toEntity.f_82481_ - dirZ * along;
            double perpDist = Math.sqrt(perpX * perpX + perpZ * perpZ);
            if (perpDist > SLASH_HALF_WIDTH) continue;

            // Damage falls from 180 near the player to 100 at the tip, scaled by stacks
            float dmg = (float)Math.max(100.0, 180.0 - along * 2.0) * killMult;
            // Damage is 180 minus 2 per block along the line, with a floor of 100. In the example
            // above, along 10 gives 160, or 192 at 4 stacks.
            AwakeningSystem.applyAwakeningDamage(player, e, dmg);
            // Entities are thrown sideways away from the line at 1.2 with 0.5 upward. When the
            // sideways offset is zero, the checks below push them along the slash direction
            // instead.
            Vec3 knockDir = new Vec3(perpX, 0, perpZ).m_82541_().m_82490_(1.2);
            e.m_5997_(knockDir.f_82479_ == 0 && knockDir.f_82481_ == 0 ? dirX : knockDir.f_82479_, 0.5,
                    knockDir.f_82479_ == 0 && knockDir.f_82481_ == 0 ? dirZ : knockDir.f_82481_);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
        // The box is the player's bounding box grown by range on every side, so this is a cube,
        // not a sphere. Every living entity other than the player counts, hostile or not.
        return player.m_9236_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
                .stream().filter(e -> e != player && e.m_6084_()).toList();
    }

    private LivingEntity findNearest(ServerPlayer player, double range) {
        // Sorting by squared distance from the player puts the closest first; it returns null when
        // the list is empty.
        List<LivingEntity> list = player.m_9236_()
                .m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))
                .stream().filter(e -> e != player && e.m_6084_())
                .sorted(Comparator.comparingDouble(player::m_20280_)).toList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * These wrappers throw NullPointerException on a null effect or particle type instead of
     * passing it on.
     */
    @Nonnull private static MobEffect effect(@Nonnull MobEffect e) { return Objects.requireNonNull(e); }
    @Nonnull private static SimpleParticleType particle(@Nonnull SimpleParticleType p) { return Objects.requireNonNull(p); }
}
