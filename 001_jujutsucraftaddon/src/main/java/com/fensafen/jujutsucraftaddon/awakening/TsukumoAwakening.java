/*
 * Runs one timed awakening for the player. activate launches the caster and pulls nearby enemies
 * toward them. Each later call to tick works out the elapsed tick from the context: ticks 0–24 are
 * the surge, 25–144 the suction window and 145–194 the collapse. end sets the rewards and
 * cooldowns. The hover altitude is shared between calls through the player's persistent NBT, and
 * both tick and end check the stored phase string before firing the collapse blast.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleChargingEntity;
import com.fensafen.jujutsucraftaddon.events.JjcTransientEntityReaper;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tsukumo Yuki — Star Rage Overload.
 *
 * Three phases:
 *  1. Surge (1.25s): launch up, pull nearby enemies in.
 *  2. Star Rage (6s): hover at a fixed altitude with a black hole; nearby
 *     entities and blocks are sucked toward the caster.
 *  3. Collapse (2.5s): 360° damage pulse that knocks enemies away.
 * On completion the caster gets the Star Rage effect for a while.
 */
public class TsukumoAwakening implements AwakeningDefinition {

        /**
         * Identifier returned by id().
         */
        public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon",
                        "tsukumo_star_rage");
        /**
         * Advancement returned by unlockAdvancement(). The runtime check in isUnlocked reads a
         * player variable instead.
         */
        private static final ResourceLocation UNLOCK = new ResourceLocation("jujutsucraftaddon",
                        "tsukumo_awakening_unlock");

        /**
         * Played at launch, again on the first suction tick and once more in end, each time with a
         * different volume and pitch.
         */
        private static final ResourceLocation SURGE_SND = new ResourceLocation("jujutsucraftaddon",
                        "tsukumoawaken");
        /**
         * Played only when tick enters the collapse phase.
         */
        private static final ResourceLocation COLLAPSE_SND = new ResourceLocation("jujutsucraftaddon",
                        "infinitemass");

        /**
         * Persistent-data key for the altitude the caster is held at during suction and collapse.
         */
        private static final String NBT_HOVER_Y = "TsukumoHoverY";

        private static final int SURGE_TICKS = 25; // 1.25s launch
        private static final int SUCK_TICKS = 120; // 6.0s star-rage suction
        private static final int RECOVER_TICKS = 50; // 2.5s collapse + recover
        /**
         * Phase boundaries in elapsed ticks: surge covers 0–24, suction 25–144 and collapse
         * 145–194.
         */
        private static final int TOTAL = SURGE_TICKS + SUCK_TICKS + RECOVER_TICKS; // 195 ticks (~9.75s)

        // Post-anim ability mob effect (5 minutes)
        private static final int OVERLOAD_TICKS = 300 * 20;
        /**
         * Added on top of OVERLOAD_TICKS in end, so the ability cooldown runs out 12000 ticks
         * after completion.
         */
        private static final int ABILITY_CD_TICKS = 300 * 20; // 5 min
        /**
         * Also added to OVERLOAD_TICKS, so the next awakening is blocked for 6000 + 12000 = 18000
         * ticks after completion.
         */
        private static final int AWAKENING_CD_TICKS = 600 * 20; // 10 min

        // Block vacuum parameters — kept small to limit the number of falling block entities.
        private static final int BLOCK_SUCK_RADIUS = 7; // XZ sample box
        /**
         * Falling blocks inside the player's box grown by this much get pulled. At exactly this
         * distance the pull speed is 0.55.
         */
        private static final double BLOCK_PULL_RADIUS = 9.0; // pull range for existing falling blocks
        /**
         * With 16 bursts in the suction window, suckBlocks lifts at most 64 blocks per awakening.
         */
        private static final int BLOCKS_PER_BURST = 4; // max blocks per burst

        @Override
        public ResourceLocation id() {
                return ID;
        }

        @Override
        public String displayName() {
                return "Star Rage Overload";
        }

        @Override
        public int requiredCtId() {
                return 9;
        }

        @Override
        public ResourceLocation unlockAdvancement() {
                return UNLOCK;
        }

        @Override
        public int durationTicks() {
                return TOTAL;
        }

        @Override
        public boolean requiresCharge() {
                return false;
        }

        @Override
        public boolean isUnlocked(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
                // The unlock is a flag that activate clears, so each unlock allows one use until
                // something sets it again.
                return vars.awakening.yukiOverloadUnlocked;
        }

        // ── Initial launch ───────────────────────────────────────────────────────

        @Override
        public void activate(ServerPlayer player, AwakeningContext context) {
                // The surge phase name is set here and again on each surge tick.
                AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_surge");
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 1.2f, 0.9f);

                // The start position is read before any velocity change, so every launch particle
                // centres on the starting spot.
                double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();

                // ── Launch particles ──────────────────────────────────────────

                if (player.m_9236_() instanceof ServerLevel sl) {
                        // Core burst
                        sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1, pz, 8, 0.3, 0.5, 0.3, 0);
                        // Large cloud around the caster
                        sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1, pz, 80, 2.0, 2.0, 2.0, 0.06);
                        // A count of 60 with spread 2.5/1.5/2.5 gives a wide, flattened cloud.
                        sl.m_8767_(particle(ParticleTypes.f_175830_), px, py + 0.5, pz, 60, 2.5, 1.5, 2.5, 0.04);
                        // Ring at feet
                        for (int i = 0; i < 32; i++) {
                                // 32 evenly spaced angles, 11.25 degrees apart, on a circle of
                                // radius 5.
                                double a = Math.PI * 2 * i / 32;
                                sl.m_8767_(ParticleTypes.f_123813_, px + Math.cos(a) * 5, py + 0.2, pz + Math.sin(a) * 5,
                                                1, 0.15, 0.05, 0.15, 0);
                        }
                        // Outer ring
                        for (int i = 0; i < 24; i++) {
                                // 24 points 15 degrees apart at radius 8, each emitted twice with
                                // speed 0.15.
                                double a = Math.PI * 2 * i / 24;
                                sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 8, py + 0.8, pz + Math.sin(a) * 8,
                                                2, 0.2, 0.4, 0.2, 0.15);
                        }
                }

                // Pull nearby enemies toward the caster and slow them
                for (LivingEntity e : nearbyEnemies(player, 14)) {
                        // Direction from the enemy to the caster, scaled to 0.9, with (1,0,0)
                        // passed as the fallback direction.
                        Vec3 toward = TechniqueVectorHelper
                                        .normalizeOrFallback(player.m_20182_().m_82546_(e.m_20182_()),
                                                        new Vec3(1, 0, 0))
                                        .m_82490_(0.9);
                        // Only the horizontal parts of that direction are used. The vertical part
                        // is a fixed 0.3.
                        e.m_5997_(toward.f_82479_, 0.3, toward.f_82481_);
                        // Lasts 30 ticks at amplifier 2, with all three flags false.
                        e.m_7292_(new MobEffectInstance(
                                        effect(MobEffects.f_19597_),
                                        30, 2, false, false, false));
                }

                // Launch caster upward
                player.m_20334_(player.m_20184_().f_82479_, 0.42, player.m_20184_().f_82481_);
                player.f_19864_ = true;
                // Fall distance starts from zero for the launch.
                player.f_19789_ = 0;

                // The no-fall window reaches 195 + 80 = 275 ticks past this game time, covering
                // the whole awakening plus 80 ticks.
                long now = player.m_9236_().m_46467_();
                context.vars().awakening.yukiNoFallUntil = now + TOTAL + 80;
                // The per-run counters start at zero for this activation.
                context.vars().awakening.yukiMobsKilled = 0;
                context.vars().awakening.yukiDamageTaken = 0;
                context.vars().awakening.yukiBlackFlashes = 0;
                // Consumes the unlock: isUnlocked reads this flag, so it stays false until
                // something sets it again.
                context.vars().awakening.yukiOverloadUnlocked = false;
                // One sync after all the writes above.
                context.vars().syncPlayerVariables(player);
        }

        // ── Per-tick behavior ────────────────────────────────────────────────────

        @Override
        public void tick(ServerPlayer player, AwakeningContext context) {
                Vec3 mv;
                // activeUntilGameTime marks the end, so subtracting 195 gives the start. For
                // example, activeUntil 1195 and now 1030 give elapsed 30, which falls in suction.
                long start = context.data().activeUntilGameTime - durationTicks();
                // Clamped at 0, so a now earlier than the start counts as the first surge tick.
                int elapsed = (int) Math.max(0, context.now() - start);
                // Re-applied on each call for 10 ticks at amplifier 5. end removes this same
                // effect.
                player.m_7292_(new MobEffectInstance(
                                effect(MobEffects.f_19597_), 10, 5, false, false, false));

                // Surge phase: launch upward, then halt at the apex.
                if (elapsed < SURGE_TICKS) {
                        AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_surge");
                        // A short 5-tick effect, renewed on each surge tick.
                        player.m_7292_(new MobEffectInstance(
                                        effect(MobEffects.f_19606_), 5, 3, false, false, false));
                        mv = player.m_20184_();
                        // Ticks 0–21 keep a 0.42 upward speed. Ticks 22–24 cap vertical speed at
                        // 0, so upward motion stops before suction begins.
                        if (elapsed < SURGE_TICKS - 3) {
                                // Horizontal motion is cut to 40% on each surge tick.
                                player.m_20334_(mv.f_82479_ * 0.4, 0.42, mv.f_82481_ * 0.4); // rise
                        } else {
                                // halt upward at apex — pause in flight, then suck begins
                                player.m_20334_(mv.f_82479_ * 0.4, Math.min(mv.f_82480_, 0.0), mv.f_82481_ * 0.4);
                        }
                        player.f_19864_ = true;
                        player.f_19789_ = 0;
                        // The return keeps surge ticks from falling through into the suction code.
                        return;
                }

                // Suction phase: black hole spawned at the caster, sucking in everything nearby.
                if (elapsed < SURGE_TICKS + SUCK_TICKS) {
                        // One-shot burst when the suction phase begins
                        if (elapsed == SURGE_TICKS) {
                                // Runs only at elapsed 25. If that exact tick is missed, no black
                                // hole spawns, and holdHoverAltitude stores the altitude on its
                                // own.
                                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 0.8f,
                                                1.1f);
                                // Stores the height the surge reached as the hover target.
                                player.getPersistentData().m_128347_(NBT_HOVER_Y, player.m_20186_());
                                if (player.m_9236_() instanceof ServerLevel sl) {
                                        spawnBlackHole(player, sl);
                                }
                        }
                        // Set on every suction tick, not only the first.
                        AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_power");
                        // Keep effects layered on every tick (effects may expire mid-sucking)
                        player.m_7292_(new MobEffectInstance(
                                        effect(MobEffects.f_19606_), 10, 2, false, false, false));
                        // Both effects last 10 ticks and are renewed on each suction tick, so they
                        // stay active for the whole window.
                        player.m_7292_(new MobEffectInstance(
                                        effect(MobEffects.f_19617_), 10, 1, false, false, false));
                        // Tsukumo does NOT fly — hold whatever air altitude the launch gave him.
                        holdHoverAltitude(player);
                        // Pull nearby entities in.
                        suckEntities(player);
                        // Suck in nearby solid terrain (MobGriefing gated). FallingBlockEntities are
                        // spawned and sent toward the caster.
                        if (player.m_9236_() instanceof ServerLevel sl) {
                                // Offset into the suction window: 0 at elapsed 25.
                                int suckElapsed = elapsed - SURGE_TICKS;
                                // Small bursts every 3 ticks, only early in the phase.
                                if (suckElapsed >= 0 && suckElapsed < 48 && suckElapsed % 3 == 0) {
                                        // Runs at suckElapsed 0, 3, …, 45, which is 16 bursts
                                        // across the first 48 suction ticks.
                                        suckBlocks(player, sl);
                                }
                                // Existing falling blocks already near the player get yanked in.
                                if (elapsed % 2 == 0) {
                                        // Runs on even elapsed ticks and also catches falling
                                        // blocks that suckBlocks did not create.
                                        pullExistingFallingBlocks(player, sl);
                                }
                        }
                        // Continuous ambient particles around the caster (cosmetic)
                        gravityTrail(player, elapsed);
                        // The return keeps the collapse code from running while suction is active.
                        return;
                }

                // Collapse phase: fired once, then hold altitude until the awakening ends.
                if (!"tsukumo_star_rage_collapse".equals(context.data().phase)) {
                        // The phase is set before the blast, so later ticks see the collapse phase
                        // and skip this block.
                        AwakeningPresentation.setPhase(player, context.vars(), "tsukumo_star_rage_collapse");
                        AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), COLLAPSE_SND, 1.5f,
                                        0.85f);
                        // Damage and knockback happen once here. The remaining collapse ticks only
                        // hold altitude.
                        executeCollapse(player);
                }
                // Runs on each collapse tick until end.
                holdHoverAltitude(player);
        }

        /**
         * Keep Tsukumo at the altitude captured at start-of-flight, damping
         * horizontal movement.
         */
        private void holdHoverAltitude(ServerPlayer player) {
                CompoundTag pd = player.getPersistentData();
                // Fallback for when suction began without its first tick: the current height
                // becomes the target.
                if (!pd.m_128441_(NBT_HOVER_Y)) {
                        pd.m_128347_(NBT_HOVER_Y, player.m_20186_());
                }
                double hoverY = pd.m_128459_(NBT_HOVER_Y);
                Vec3 mv = player.m_20184_();
                // Moves 25% of the gap plus a 0.08 upward bias, clamped to [-0.2, 0.3]. For
                // example, 1 block below gives 0.33 → 0.3, on target gives 0.08, and 2 blocks
                // above gives -0.42 → -0.2.
                double newDy = (hoverY - player.m_20186_()) * 0.25 + 0.08;
                if (newDy > 0.3)
                        newDy = 0.3;
                if (newDy < -0.2)
                        newDy = -0.2;
                // Horizontal speed is cut to 20% on each call, so the caster barely drifts.
                player.m_20334_(mv.f_82479_ * 0.2, newDy, mv.f_82481_ * 0.2);
                player.f_19864_ = true;
                // Cleared on each call, so hovering builds up no fall distance.
                player.f_19789_ = 0;
        }

        @Override
        public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
                // Removes the effect that tick re-applies on each call.
                player.m_21195_(effect(MobEffects.f_19597_));
                // Drop hover lock.
                player.getPersistentData().m_128473_(NBT_HOVER_Y);
                player.f_19789_ = 0; // safety: reset fall distance
                // Grant short no-fall window after landing
                long now = player.m_9236_().m_46467_();
                // Replaces the window set in activate with 80 ticks from now, whether or not the
                // awakening completed.
                context.vars().awakening.yukiNoFallUntil = now + 80;

                // Any reason other than COMPLETED takes the interrupted path.
                if (reason == EndReason.COMPLETED) {
                        // ── COMPLETED: grant the Star Rage effect ────────────────────────
                        grantOverload(player, OVERLOAD_TICKS);
                        // The overload expiry matches the effect length, 6000 ticks from now.
                        context.vars().awakening.yukiOverloadUntil = now + OVERLOAD_TICKS;
                        // For example, now 10000 gives overload until 16000, ability cooldown
                        // until 22000 and awakening cooldown until 28000.
                        context.vars().awakening.yukiAbilityCooldownUntil = now + OVERLOAD_TICKS + ABILITY_CD_TICKS;
                        context.vars().awakening.cooldownUntilGameTime = now + OVERLOAD_TICKS + AWAKENING_CD_TICKS;
                } else {
                        // ── INTERRUPTED: no overload, fire the collapse immediately ──────
                        context.vars().awakening.yukiOverloadUntil = 0;
                        // The blast only runs here if the collapse phase has not already fired.
                        if (!"tsukumo_star_rage_collapse".equals(context.data().phase)) {
                                // An interrupt during surge or suction still fires the blast.
                                // After tick has entered the collapse phase, this check skips it.
                                executeCollapse(player);
                        }
                }
                // One sync covers the no-fall, overload and cooldown fields written above.
                context.vars().syncPlayerVariables(player);

                // The position is read after any collapse, so these particles appear where the
                // caster ends up.
                double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
                if (player.m_9236_() instanceof ServerLevel sl) {
                        sl.m_8767_(particle(ParticleTypes.f_175830_), px, py + 1, pz, 40, 2, 1.5, 2, 0.06);
                        sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.5, pz, 30, 2.0, 2.0, 2.0, 0.05);
                        // Ring around the caster
                        for (int i = 0; i < 16; i++) {
                                double a = Math.PI * 2 * i / 16;
                                // 16 points 22.5 degrees apart at radius 2.5 near the feet.
                                sl.m_8767_(ParticleTypes.f_123755_, px + Math.cos(a) * 2.5, py + 0.3, pz + Math.sin(a) * 2.5,
                                                1, 0.2, 0.3, 0.2, 0.01);
                        }
                }
                // Played for both completion and interruption.
                AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SURGE_SND, 0.7f, 0.8f);
        }

        // ── Black hole + matter attraction ──────────────────────────────────────

        /** Spawns the black hole at the caster's mid-height and assigns Tsukumo as owner. */
        private void spawnBlackHole(ServerPlayer player, ServerLevel sl) {
                // Builds the entity from the registered type. The cast assumes that type produces
                // BlackHoleChargingEntity.
                BlackHoleChargingEntity bh = (BlackHoleChargingEntity) ((EntityType<?>) JujutsucraftaddonModEntities.BLACK_HOLE_CHARGING.get())
                                .m_20615_(sl);
                // If the type yields no entity, nothing spawns and suction goes on without it.
                if (bh == null)
                        return;
                // The second rotation is fixed at 0.
                bh.m_7678_(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
                                player.m_146908_(), 0);
                bh.setOwner(player);
                // Added to the level only after its position and owner are set.
                sl.m_7967_(bh);
        }

        /** Pull every nearby entity into the vacuum. */
        private void suckEntities(ServerPlayer player) {
                // The box is the player's bounding box grown by 16. Unlike the collapse, this
                // filter has no enemy check, so any entity passing it is pulled.
                AABB box = player.m_20191_().m_82400_(16);
                for (Entity e : player.m_9236_().m_6249_(player, box,
                                ent -> ent.m_6084_() && !ent.m_5833_()
                                                && !(ent instanceof BlackHoleChargingEntity)
                                                && !(ent instanceof FallingBlockEntity)
                                                && !(ent instanceof HangingEntity)
                                                && !(ent instanceof Mob mob && mob.m_21525_()))) {
                        // Pull toward a point just above the caster's feet.
                        Vec3 dir = player.m_20182_().m_82520_(0.0D, 0.2D, 0.0D).m_82546_(e.m_20182_());
                        // Distance to the attractor, used for the cutoff below.
                        double dist = dir.m_82553_();
                        // Entities within 1.1 blocks keep their current velocity.
                        if (dist < 1.1)
                                continue;
                        // The pull has a fixed magnitude of 0.55, however far away the entity is.
                        Vec3 pull = TechniqueVectorHelper.normalizeOrFallback(dir, new Vec3(1, 0, 0)).m_82490_(0.55);
                        // The old velocity keeps 55% and the pull is added, with its vertical part
                        // scaled by 0.6 plus 0.04 lift. For example, an entity 10 blocks east at
                        // the same height gets about (-0.55, 0.047, 0) added.
                        e.m_20256_(e.m_20184_().m_82490_(0.55).m_82520_(pull.f_82479_, pull.f_82480_ * 0.6 + 0.04,
                                        pull.f_82481_));
                        // Living and non-living entities get different flags set after the
                        // velocity change.
                        if (e instanceof LivingEntity le) {
                                le.f_19864_ = true;
                        } else {
                                e.f_19812_ = true;
                        }
                        // Pulled entities build up no fall distance.
                        e.f_19789_ = 0;
                }
        }

        /** Continuous swirl particles around the caster. */
        private void gravityTrail(ServerPlayer player, int elapsed) {
                if (!(player.m_9236_() instanceof ServerLevel sl))
                        return;
                double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
                // Orbit ring — moves with player
                if (player.f_19797_ % 2 == 0) {
                        // The angle advances 0.18 radians per elapsed tick, wrapped to one full
                        // turn.
                        double angle = (elapsed * 0.18) % (Math.PI * 2);
                        double r = 1.2;
                        // Six points 60 degrees apart at radius 1.2. The ring turns as the angle
                        // grows, on ticks where the player's f_19797_ is even.
                        for (int i = 0; i < 6; i++) {
                                double a = angle + Math.PI * 2 * i / 6;
                                sl.m_8767_(ParticleTypes.f_175830_,
                                                px + Math.cos(a) * r, py + 0.9, pz + Math.sin(a) * r,
                                                1, 0, 0.1, 0, 0.08);
                        }
                }
                // Periodic cloud (every 4 ticks)
                if (player.f_19797_ % 4 == 0) {
                        // Timed by the player's f_19797_, not by elapsed.
                        sl.m_8767_(particle(ParticleTypes.f_123810_), px, py + 1.3, pz, 4, 0.3, 0.4, 0.3, 0.02);
                        // Scattered particles above the caster
                        for (int i = 0; i < 5; i++) {
                                double a = Math.random() * Math.PI * 2;
                                // Radius runs from 2 to 5 blocks and height from 2.5 to 3.5 above
                                // the feet.
                                double dist = 2.0 + Math.random() * 3.0;
                                sl.m_8767_(ParticleTypes.f_123810_,
                                                px + Math.cos(a) * dist, py + 2.5 + Math.random(),
                                                pz + Math.sin(a) * dist, 1, 0.05, 0, 0.05, 0.02);
                        }
                }
        }

        /** Collapse explosion: 360° blast radiating from caster. */
        private void executeCollapse(ServerPlayer player) {
                // Outside a ServerLevel there are neither particles nor damage.
                if (!(player.m_9236_() instanceof ServerLevel sl))
                        return;
                double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();

                // Core detonation
                sl.m_8767_(particle(ParticleTypes.f_123747_), px, py + 1, pz, 15, 0.6, 0.6, 0.6, 0);
                // Random burst in a half sphere
                for (int i = 0; i < 80; i++) {
                        double a = Math.random() * Math.PI * 2;
                        // Elevation in [0, π] keeps the sine non-negative, so the points fill the
                        // upper half around the caster at radius 0.5 to 3.5.
                        double elev = Math.random() * Math.PI;
                        double r = 0.5 + Math.random() * 3.0;
                        sl.m_8767_(ParticleTypes.f_175830_,
                                        px + Math.cos(a) * Math.cos(elev) * r,
                                        py + Math.sin(elev) * r,
                                        pz + Math.sin(a) * Math.cos(elev) * r,
                                        1, 0, 0, 0, 0.28);
                }
                // Shockwave rings (outward at increasing radius)
                for (int i = 0; i < 48; i++) {
                        double a = Math.PI * 2 * i / 48;
                        // First of three rings, at radius 5, 9 and 14 with 48, 56 and 40 points.
                        sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 5, py + 0.8, pz + Math.sin(a) * 5,
                                        4, 0.2, 0.5, 0.2, 0.18);
                }
                for (int i = 0; i < 56; i++) {
                        double a = Math.PI * 2 * i / 56;
                        sl.m_8767_(ParticleTypes.f_123813_, px + Math.cos(a) * 9, py + 0.1, pz + Math.sin(a) * 9,
                                        2, 0.2, 0.05, 0.2, 0);
                }
                for (int i = 0; i < 40; i++) {
                        double a = Math.PI * 2 * i / 40;
                        sl.m_8767_(ParticleTypes.f_123810_, px + Math.cos(a) * 14, py + 1.5, pz + Math.sin(a) * 14,
                                        2, 0.4, 0.6, 0.4, 0.06);
                }
                // Vertical spiral column
                for (int h = 0; h <= 8; h++) {
                        // h runs from 0 to 8, giving nine points up to 6.4 blocks high. h 0 and 8
                        // share the same angle.
                        double a = Math.PI * 2 * h / 8;
                        sl.m_8767_(ParticleTypes.f_175830_, px + Math.cos(a) * 0.4, py + h * 0.8, pz + Math.sin(a) * 0.4,
                                        2, 0.1, 0, 0.1, 0.1);
                }
                // Scattered particles on the ground around the caster
                for (int i = 0; i < 30; i++) {
                        double a = Math.random() * Math.PI * 2;
                        // A radius drawn uniformly from [0, 10) bunches the points toward the
                        // centre.
                        double r = Math.random() * 10;
                        sl.m_8767_(ParticleTypes.f_123755_, px + Math.cos(a) * r, py + 0.3, pz + Math.sin(a) * r,
                                        1, 0.3, 0.5, 0.3, 0.02);
                }

                // Damage + push nearby enemies outward from blast
                AABB box = new AABB(px - 14, py - 5, pz - 14, px + 14, py + 5, pz + 14);
                // Targets come from a 28 × 10 × 28 box centred on the caster's position and must
                // pass isValidEnemyTarget.
                for (LivingEntity e : sl.m_6443_(LivingEntity.class, box,
                                c -> AwakeningTargetFilter.isValidEnemyTarget(player, c))) {
                        // A fixed 52 awakening damage per target, whatever its distance.
                        AwakeningSystem.applyAwakeningDamage(player, e, 52);
                        // Unit direction away from the caster, with (1,0,0) passed as the fallback
                        // direction.
                        Vec3 away = TechniqueVectorHelper
                                        .normalizeOrFallback(e.m_20182_().m_82546_(player.m_20182_()), new Vec3(1, 0, 0))
                                        .m_82490_(1.0);
                        // The horizontal parts come from that direction. The vertical part is
                        // fixed at 0.5.
                        e.m_5997_(away.f_82479_, 0.5, away.f_82481_);
                        // Per-target impact bursts
                        sl.m_8767_(ParticleTypes.f_123747_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 1,
                                        0.2, 0.2, 0.2, 0);
                        sl.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 8,
                                        0.3, 0.3, 0.3, 0.22);
                }
        }

        /**
         * Any Throwable is swallowed. If this fails, the player gets no effect, but end still
         * writes the overload and cooldown variables.
         */
        private void grantOverload(ServerPlayer player, int durationTicks) {
                try {
                        MobEffect starRage = JujutsucraftModMobEffects.STAR_RAGE.get();
                        if (starRage != null) {
                                // Amplifier 19, with the last two flags true.
                                player.m_7292_(new MobEffectInstance(
                                                starRage, durationTicks, 19, false, true, true));
                        }
                        // If the effect lookup throws, this end-time write is skipped too.
                        player.getPersistentData().m_128356_("TsukumoOverloadEnd",
                                        player.m_9236_().m_46467_() + durationTicks);
                } catch (Throwable ignored) {
                }
        }

        /** Turn random nearby unprotected blocks into FallingBlockEntities that streak toward the caster. */
        private void suckBlocks(ServerPlayer player, ServerLevel sl) {
                // Respect MobGriefing.
                if (!sl.m_46469_().m_46207_(GameRules.f_46132_))
                        return;
                // Centred on the caster's block position, which during suction is near the hover
                // altitude.
                BlockPos center = player.m_20183_();
                int spawned = 0;
                // Sampling stops after 18 attempts, so a sparse area can yield fewer than 4
                // blocks.
                int maxAttempts = 18;
                for (int attempt = 0; attempt < maxAttempts && spawned < BLOCKS_PER_BURST; attempt++) {
                        // Offsets span -7..7 on each horizontal axis.
                        int dx = player.m_217043_().m_188503_(BLOCK_SUCK_RADIUS * 2 + 1) - BLOCK_SUCK_RADIUS;
                        int dz = player.m_217043_().m_188503_(BLOCK_SUCK_RADIUS * 2 + 1) - BLOCK_SUCK_RADIUS;
                        int dy = player.m_217043_().m_188503_(3) - 1; // -1..+1
                        // The sample box is 15 × 3 × 15, so only blocks within one block
                        // vertically of the caster can be picked.
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        if (!isSuckable(sl, pos))
                                continue;
                        BlockState state = sl.m_8055_(pos);
                        // The state is read first, so the entity carries the block that stood at
                        // pos.
                        FallingBlockEntity fbe = FallingBlockEntity.m_201971_(sl, pos, state);
                        fbe.m_20242_(true); // no gravity — we control flight
                        // Tracked the same way as the blocks re-tracked in
                        // pullExistingFallingBlocks.
                        JjcTransientEntityReaper.track(fbe);
                        fbe.f_31942_ = 1;
                        // Initial velocity toward the caster's chest, slightly upward.
                        Vec3 toCaster = player.m_20182_().m_82520_(0, 1, 0).m_82546_(fbe.m_20182_());
                        // Aimed at a point 1 block above the caster's feet at speed 0.65, then
                        // 0.15 more is added upward.
                        Vec3 v = TechniqueVectorHelper.normalizeOrFallback(toCaster, new Vec3(0, 1, 0)).m_82490_(0.65);
                        fbe.m_20334_(v.f_82479_, v.f_82480_ + 0.15, v.f_82481_);
                        fbe.f_19812_ = true;
                        // Counted only after isSuckable passes. Rejected samples still use up
                        // attempts.
                        spawned++;
                }
        }

        /** FallingBlockEntities already in range get pulled toward the caster and are removed
         * once they reach the core. */
        private void pullExistingFallingBlocks(ServerPlayer player, ServerLevel sl) {
                // The player's bounding box grown by 9, so blocks near its corners can lie farther
                // than 9 from the attractor.
                AABB pullBox = player.m_20191_().m_82400_(BLOCK_PULL_RADIUS);
                Vec3 target = player.m_20182_().m_82520_(0, 1, 0); // chest-height attractor
                for (FallingBlockEntity fbe : sl.m_6443_(FallingBlockEntity.class, pullBox,
                                e -> !e.m_213877_())) {
                        Vec3 dir = target.m_82546_(fbe.m_20182_());
                        double dist = dir.m_82553_();
                        // Close to the core: just remove it.
                        if (dist < 1.2) {
                                // Within 1.2 blocks the entity is discarded instead of steered.
                                fbe.m_146870_();
                                continue;
                        }
                        // Gravity is turned off and the entity tracked again, so blocks from other
                        // sources follow the same rules.
                        fbe.m_20242_(true);
                        JjcTransientEntityReaper.track(fbe);
                        // Speed grows as a block closes in: 0.55 at distance 9, 0.87 at 5, and
                        // capped at 1.0 from about 3.4 inward. Beyond 9, for example at 12, it
                        // drops to 0.31.
                        double speed = 0.55 + Math.min(0.45, (BLOCK_PULL_RADIUS - dist) * 0.08);
                        Vec3 pull = TechniqueVectorHelper.normalizeOrFallback(dir, new Vec3(0, 1, 0)).m_82490_(speed);
                        // The velocity is replaced, not blended, so blocks head straight for the
                        // chest point.
                        fbe.m_20334_(pull.f_82479_, pull.f_82480_, pull.f_82481_);
                        fbe.f_19812_ = true;
                }
        }

        private boolean isSuckable(ServerLevel sl, BlockPos pos) {
                // Skip protected regions.
                if (ProtectedRegionRegistry.isProtected(sl, pos))
                        return false;
                BlockState st = sl.m_8055_(pos);
                // Rejects states where m_60795_() is true or where m_60819_().m_76178_() is false.
                if (st.m_60795_() || !st.m_60819_().m_76178_())
                        return false;
                float hardness = st.m_60800_(sl, pos);
                // Values below 0 or above 50 are rejected. For example, 1.5 passes and 60 does
                // not.
                if (hardness < 0.0f || hardness > 50.0f)
                        return false;
                if (st.m_155947_())
                        return false; // block entities (chests etc) — leave them alone
                ResourceLocation key = ForgeRegistries.BLOCKS.getKey(st.m_60734_());
                // A block with no registry key passes. Only the namespace "jujutsucraftaddon" is
                // excluded.
                return key == null || !key.m_135827_().equals("jujutsucraftaddon");
        }

        private List<LivingEntity> nearbyEnemies(ServerPlayer player, double range) {
                // The player's bounding box grown by range, filtered by isValidEnemyTarget.
                // activate passes 14.
                return player.m_9236_().m_6443_(LivingEntity.class,
                                player.m_20191_().m_82400_(range),
                                e -> AwakeningTargetFilter.isValidEnemyTarget(player, e));
        }

        @SuppressWarnings("null")
        @Nonnull
        private static MobEffect effect(@Nonnull MobEffect effect) {
                // Throws NullPointerException on null, so the returned value meets the @Nonnull
                // contract.
                return Objects.requireNonNull(effect);
        }

        @SuppressWarnings("null")
        @Nonnull
        private static SimpleParticleType particle(@Nonnull SimpleParticleType particle) {
                // The same null guard, applied to particle types.
                return Objects.requireNonNull(particle);
        }
}
