package com.fensafen.jujutsucraftaddon.entity.boss;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
    private static final Vec3 BLOCK_AT_GRAB = new Vec3(-0.167, -0.529, 0.037);
    private static final Vec3 BLOCK_AT_RELEASE = new Vec3(0.041, -0.328, -0.198);

    private static final EntityDataAccessor<BlockState> HELD_BLOCK =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135034_);

    @Nullable
    private UUID risingBlock;

    /** A thrown projectile being tracked: its entity, ability name, entities already hit and ticks left. */
    private record Missile(UUID id, String ability, Set<UUID> hit, int[] left) {}

    /**
     * left is a one-element array so the countdown can change without replacing the record.
     */
    private final List<Missile> missiles = new ArrayList<>();
    private static final EntityDataAccessor<Boolean> SPEAKING =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private long speakUntil;
    private static final EntityDataAccessor<String> VOICE =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> VOICE_START =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_244073_);
    /**
     * The default of 0 leaves the test knob off.
     */
    private static final int TEST_DOMAIN1 = Integer.getInteger("jjkur.boss.domain1", 0);
    private static final EntityDataAccessor<Boolean> ARMS_LOST =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> FINAL_STATE =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WOUNDED =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
    private boolean phaseEndPending;
    private boolean domainNext;
    private int phase3Intro;
    private int phase3Wait;
    private boolean domain1Seen;
    private boolean domain2Next;
    private boolean domain2Pending;
    private long domain2Until;
    private long finalDeathAt;
    @Nullable
    private UUID finalStabber;

    private static final EntityDataAccessor<Integer> LEG_HELD =
            SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);

    private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    private long voiceFreeAt;
    private long nextTauntAt;
    private boolean voiceHadTarget;

    private void tickBlockThrow(ServerLevel level, @Nullable LivingEntity target, int age) {
        int pickupLen = clipTicks("pickup_block_left");
        if (age == pickupLen + 1) selectActionClip("throw_block_left");
        boolean lifting = age <= pickupLen;
        // age starts at 1. Ages 1 to pickupLen play pickup ticks 0 to pickupLen-1, and age
        // pickupLen+1 is tick 0 of the throw clip.
        int clipTick = lifting ? age - 1 : age - (pickupLen + 1);
        String clip = lifting ? "pickup_block_left" : "throw_block_left";
        Vec3 hand = contactPoint(clip, "main_hand_left", clipTick);
        // The rip happens at pickup tick 6 with a 3-tick rising flight, so the piece reaches the
        // hand point of tick 9, where the next step swaps it for the held block.
        if (lifting && clipTick == 6) {
            ripBlock(level, contactPoint("pickup_block_left", "main_hand_left", 9)
                    .m_82549_(modelOffset(BLOCK_AT_GRAB)));
        }
        // If the rising piece no longer exists by tick 9, nothing becomes held, and the air check
        // below skips the rest of the throw.
        if (lifting && clipTick == 9 && risingBlock != null
                && level.m_8791_(risingBlock) instanceof BossDebrisEntity debris) {
            f_19804_.m_135381_(HELD_BLOCK, debris.state());
            debris.m_146870_();
            risingBlock = null;
        }
        BlockState block = heldBlock();
        // Air means nothing is held, which is the case before pickup tick 9 and after release.
        if (block.m_60795_()) return;
        if (age % 4 == 0) crumb(level, block, hand, 0.0, 0.08F);
        if (!lifting && clipTick == 14) {
            if (target != null) this.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            // Converts degrees to radians.
            float yaw = this.m_146908_() * 0.017453292F;
            // The piece drops by the same 0.375 as the rising piece's end point, so it leaves from
            // where it was held.
            Vec3 origin = hand.m_82549_(modelOffset(BLOCK_AT_RELEASE)).m_82492_(0.0, 0.375, 0.0);
            double speed = Math.min(3.2, tuning("boss.heian.block_throw_speed", 2.5));
            int floor = (int) Math.max(2.0, tuning("boss.heian.block_throw_min_flight", 8.0));
            // Flight time in ticks is never below floor. For example, 20 blocks at speed 2.5 gives
            // ceil(8.0) = 8. Speed is capped at 3.2, and floor is at least 2.
            int flight = target != null
                    ? Math.max(floor, (int) Math.ceil(origin.m_82554_(target.m_20182_()) / speed))
                    : floor;
            // Without a target, it lands 12 blocks ahead along his facing, since minus sine and
            // cosine of yaw give the forward direction.
            Vec3 aim = target != null
                    ? aimPoint(target, flight)
                    : m_20182_().m_82520_(-Mth.m_14031_(yaw) * 12.0F, 0.0, Mth.m_14089_(yaw) * 12.0F);
            BossDebrisEntity thrown = BossDebrisEntity.spawn(level, block, origin,
                    ballistic(origin, aim, flight), 0.75F);
            // Setting air empties the hand, which stops further crumbs and throws from this block.
            f_19804_.m_135381_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
            missiles.add(new Missile(thrown.m_20148_(), "boss_sukuna_heian_throw_rocks",
                    new HashSet<>(), new int[]{flight + 20}));
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
            if (FIGHT_LOG) System.out.println("BossFight throw block " + block.m_60734_()
                    + " gameTime=" + level.m_46467_());
        }
    }

    public BlockState heldBlock() {
        return f_19804_.m_135370_(HELD_BLOCK);
    }

    /** Model space to entity space. */
    private Vec3 modelOffset(Vec3 model) {
        // Rotates by 180 minus yaw around the vertical axis. finalHeadPoint and dropArms use the
        // same turn, so all model points share this convention.
        return model.m_82524_((float) Math.toRadians(180.0F - this.m_146908_()));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(HELD_BLOCK, Blocks.f_50016_.m_49966_());
        f_19804_.m_135372_(LEG_HELD, -1);
        f_19804_.m_135372_(WOUNDED, false);
        f_19804_.m_135372_(ARMS_LOST, false);
        f_19804_.m_135372_(FINAL_STATE, 0);
        f_19804_.m_135372_(SPEAKING, false);
        f_19804_.m_135372_(VOICE, "");
        f_19804_.m_135372_(VOICE_START, 0L);
    }

    public boolean wounded() {
        return f_19804_.m_135370_(WOUNDED);
    }

    private void tickPhase3Flow(ServerLevel level) {
        boolean domain = this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (phase3Intro == 1) {
            phase3Wait++;
            if (domain) {
                domain1Seen = true;
                // Test knob: jjkur.boss.domain1=<ticks> ends our own domain early.
                if (TEST_DOMAIN1 > 0 && phase3Wait > TEST_DOMAIN1) endOwnDomain();
            }
            // Once his own domain has been seen, the wait ends when it falls. If it never appears,
            // the wait ends after 200 ticks.
            boolean plaidOver = domain1Seen ? !domain : phase3Wait > 200;
            if (plaidOver && !domainNext && getActiveAction().isEmpty()) {
                if (FIGHT_LOG) System.out.println(
                        "BossFight erste Domain vorbei, Phase 3 beginnt gameTime=" + level.m_46467_());
                startAction("phase3_intro", 60, m_5448_());
            }
        }
        // The flags change only when startAction reports that the shrine action started, so a
        // refused start is tried again on a later tick.
        if (domain2Next && getActiveAction().isEmpty() && m_5448_() != null
                && startAction("sukuna_shrine", 120, m_5448_())) {
            domain2Next = false;
            domain2Pending = true;
            if (FIGHT_LOG) System.out.println("BossFight zweite Domain gameTime=" + level.m_46467_());
        }
        // The minute is timed from when the second domain actually stands.
        if (domain2Pending && domain) {
            domain2Pending = false;
            // 1200 ticks is one minute. Zero in domain2Until means no timed domain is running.
            domain2Until = level.m_46467_() + 1200L;
            // Stretch a shorter domain effect to the full minute.
            MobEffectInstance effect = this.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            if (effect != null && effect.m_19557_() < 1200)
                this.m_7292_(new MobEffectInstance(effect.m_19544_(), 1200,
                        effect.m_19564_(), effect.m_19571_(), effect.m_19572_()));
            if (FIGHT_LOG) System.out.println(
                    "BossFight zweite Domain steht, Dauer 1200 gameTime=" + level.m_46467_());
        }
        if (domain2Until > 0 && level.m_46467_() >= domain2Until) {
            // Minute over: the boss drops the domain and restores the normal domain cooldown.
            domain2Until = 0L;
            if (domain) endOwnDomain();
            coupleAbilityCooldown("boss_sukuna_heian_domain", level.m_46467_());
            if (FIGHT_LOG) System.out.println(
                    "BossFight zweite Domain nach 1 Minute vorbei gameTime=" + level.m_46467_());
        }
    }

    private void tickPhase3Intro(ServerLevel level, int age) {
        // Horizontal motion is zeroed but vertical motion is kept, so he still falls.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (age == 1) {
            finishPhaseScene();
            // Stands wounded from here on.
            f_19804_.m_135381_(WOUNDED, true);
        }
        if (age == 8) say(level, "phase3", 24);
    }

    public boolean armsLost() {
        return f_19804_.m_135370_(ARMS_LOST);
    }

    public boolean speaking() {
        return f_19804_.m_135370_(SPEAKING);
    }

    public String voice() {
        return f_19804_.m_135370_(VOICE);
    }

    public long voiceStart() {
        return f_19804_.m_135370_(VOICE_START);
    }

    private void speak(int ticks) {
        speakUntil = m_9236_().m_46467_() + ticks;
        if (FIGHT_LOG) System.out.println("BossFight spricht " + ticks
                + " Ticks gameTime=" + m_9236_().m_46467_());
    }

    public int finalState() {
        return f_19804_.m_135370_(FINAL_STATE);
    }

    /** Model point where his head is held while kneeling. */
    private static final Vec3 HEAD_KNEEL = new Vec3(0.0, 2.733, -0.303);
    /** Shoulder points, model space. */
    private static final Vec3 SHOULDER_RIGHT = new Vec3(0.328, 2.69, 0.2);
    private static final Vec3 SHOULDER_LEFT = new Vec3(-0.328, 2.69, 0.2);

    /** World point his head is held at during the kneeling finish. */
    public Vec3 finalHeadPoint() {
        Vec3 model = HEAD_KNEEL.m_82524_((float) Math.toRadians(180.0F - this.m_146908_()));
        return m_20182_().m_82549_(model);
    }

    private void tickLoseArms(ServerLevel level, int age) {
        // Horizontal motion is zeroed but vertical motion is kept, so he still falls.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (age == 8) dropArms(level);
    }

    private void dropArms(ServerLevel level) {
        // The guard makes the arms drop only once.
        if (armsLost()) return;
        f_19804_.m_135381_(ARMS_LOST, true);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        float yaw = (float) Math.toRadians(180.0F - this.m_146908_());
        // false is the right arm and true the left.
        for (boolean side : new boolean[]{false, true}) {
            Vec3 shoulder = this.m_20182_().m_82549_(
                    (side ? SHOULDER_LEFT : SHOULDER_RIGHT).m_82524_(yaw));
            // Stagger tick 8 matches the age-8 call in tickLoseArms, so each arm leaves from that
            // hand pose.
            Vec3 hand = contactPoint("stagger", side ? "lower_hand_left" : "lower_hand_right", 8);
            // The arm moves in the horizontal direction from shoulder to hand at 0.12 per tick,
            // with a 0.15 upward kick added at spawn. It spawns halfway between shoulder and hand.
            Vec3 out = hand.m_82546_(shoulder).m_82542_(1, 0, 1).m_82541_().m_82490_(0.12);
            BossSeveredArmEntity.spawn(level, side, shoulder.m_82549_(hand).m_82490_(0.5),
                    out.m_82520_(0, 0.15, 0), this.m_146908_());
            level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    shoulder.f_82479_, shoulder.f_82480_, shoulder.f_82481_, 40,
                    0.15, 0.15, 0.15, 0.4);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.6F, 0.5F);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.4F, 0.6F);
        if (FIGHT_LOG) System.out.println("BossFight arme ab gameTime=" + level.m_46467_());
    }

    private void startFinal(ServerLevel level) {
        phaseEndPending = false;
        domain2Until = 0L;
        if (this.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
            endOwnDomain();
        f_19804_.m_135381_(FINAL_STATE, 1);
        // 36000 ticks is 30 minutes of waiting for the final blow.
        startAction("final_blow", 36000, m_5448_());
        if (FIGHT_LOG) System.out.println("BossFight letzter Stoss wartet gameTime=" + level.m_46467_());
    }

    private void tickFinal(ServerLevel level, int age) {
        // Kneels still.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        if (age == 8 && finalState() == 1) say(level, "beg", 30);
        if (finalState() == 2 && level.m_46467_() >= finalDeathAt) {
            // The stabber may no longer be found, and the damage then carries no attacking entity.
            Entity killer = finalStabber == null
                    ? null : level.m_8791_(finalStabber);
            if (FIGHT_LOG) System.out.println("BossFight Tod durch den letzten Stoss gameTime="
                    + level.m_46467_());
            // 1e6 damage is far above any normal health.
            this.m_6469_(new DamageSource(this.m_269291_()
                    .m_287172_().m_269150_(), killer), 1e6F);
        }
    }

    private int say(ServerLevel level, String slot, int silentFallback) {
        List<String> variants = BossVoice.variants(slot);
        // With no variants, the slot name itself is used as the clip id.
        String pick = variants.isEmpty() ? slot
                : variants.get(f_19796_.m_188503_(variants.size()));
        float[] parts = BossVoice.curve(pick);
        RegistryObject<SoundEvent> sound = JujutsucraftaddonModSounds.BOSS_SUKUNA_VOICE.get(pick);
        int ticks;
        // A spoken clip needs both a curve and a registered sound. Otherwise only the silent timer
        // runs, and a fallback of 0 sets no speaking time at all.
        if (parts != null && sound != null) {
            f_19804_.m_135381_(VOICE, pick);
            f_19804_.m_135381_(VOICE_START, level.m_46467_());
            // The curve length is the duration of the line.
            ticks = parts.length;
        } else {
            if (silentFallback > 0) speak(silentFallback);
            ticks = silentFallback;
        }
        voiceFreeAt = level.m_46467_() + ticks + 100L; // >= 5 seconds of quiet
        if (FIGHT_LOG) System.out.println("BossFight Satz " + pick
                + " Stimme=" + (parts != null) + " ticks=" + ticks
                + " gameTime=" + level.m_46467_());
        return ticks;
    }

    /** Speaks a line for the given moment with the given chance, if the voice is free. */
    void sayMaybe(ServerLevel level, String moment, double chance) {
        // Chance lines are skipped once finalState is above 0, while the finale's scripted lines
        // call say directly.
        if (level.m_46467_() >= voiceFreeAt && f_19796_.m_188500_() < chance && finalState() <= 0) {
            if (BossVoice.variants(moment).isEmpty()) {
                if (FIGHT_LOG) System.out.println("BossFight Satz-Moment " + moment
                        + " (noch keine Aufnahme) gameTime=" + level.m_46467_());
                // A moment without recordings still blocks the voice for 100 ticks, so the roll is
                // not repeated every tick.
                voiceFreeAt = level.m_46467_() + 100L;
                return;
            }
            say(level, moment, 0);
        }
    }

    private void tickVoiceLines(ServerLevel level) {
        boolean target = m_5448_() != null && m_5448_().m_6084_();
        // This fires only on the tick a live target is gained. The first taunt comes 500 to 899
        // ticks later.
        if (target && !voiceHadTarget) {
            sayMaybe(level, "kampfbeginn", 1.0);
            nextTauntAt = level.m_46467_() + 500L + f_19796_.m_188503_(400);
        }
        voiceHadTarget = target;
        if (target && getActiveAction().isEmpty() && level.m_46467_() >= nextTauntAt) {
            sayMaybe(level, "spott", 1.0);
            // The taunt is rescheduled whether or not it was spoken, with later taunts 500 to 1199
            // ticks apart.
            nextTauntAt = level.m_46467_() + 500L + f_19796_.m_188503_(700);
        }
    }

    private boolean aimsAtHead(Player player) {
        Vec3 head = finalHeadPoint();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // along is the head's distance along the unit look vector. miss is the gap from the head
        // to the closest point of the ray, clamped to the eye when the head is behind.
        double along = head.m_82546_(eye).m_82526_(look);
        double miss = eye.m_82549_(look.m_82490_(Math.max(0.0, along))).m_82554_(head);
        // A hit needs the head in front, less than 6 blocks along the look, and within 0.7 of the
        // ray. For example, 3 ahead and 0.5 aside counts.
        boolean hit = along > 0.0 && along < 6.0 && miss < 0.7;
        if (FIGHT_LOG) System.out.println("BossFight Stich abstand="
                + Math.round(miss * 100) / 100.0 + " kopf=" + hit);
        return hit;
    }

    private void finalStab(Player player) {
        f_19804_.m_135381_(FINAL_STATE, 2);
        finalStabber = player.m_20148_();
        // Uses up one item of the main hand stack.
        player.m_21205_().m_41774_(1);
        finalDeathAt = m_9236_().m_46467_() + 70L;
        if (m_9236_() instanceof ServerLevel level) {
            Vec3 head = finalHeadPoint();
            level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
                    head.f_82479_, head.f_82480_ + 0.3, head.f_82481_, 30, 0.15, 0.15, 0.15, 0.3);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12514_, SoundSource.HOSTILE, 1.6F, 0.7F);
            // The death waits for his last words.
            finalDeathAt = Math.max(finalDeathAt,
                    level.m_46467_() + say(level, "final", 40) + 10L);
        }
    }

    /** Launch velocity making an integrated flight land on a target. */
    private static Vec3 ballistic(Vec3 from, Vec3 to, int ticks) {
        // Models each tick as 0.04 gravity subtracted, position moved, then velocity times 0.98. n
        // is the summed drag factor 1 + 0.98 + ... + 0.98^(ticks-1), and s is the total gravity
        // drop, so the launch velocity covers the offset in exactly ticks ticks. For 2 ticks, n =
        // 1.98 and s = 0.1192.
        double n = (1.0 - Math.pow(0.98, ticks)) / 0.02;
        double s = 0.0, v = 0.0;
        for (int i = 0; i < ticks; i++) { v -= 0.04; s -= v; v *= 0.98; }
        return new Vec3((to.f_82479_ - from.f_82479_) / n,
                (to.f_82480_ - from.f_82480_ + s) / n,
                (to.f_82481_ - from.f_82481_) / n);
    }

    /** A little block piece flying off at the given point. */
    private void crumb(ServerLevel level, BlockState state, Vec3 at, double upward, float scale) {
        BossDebrisEntity.spawn(level, state, at, new Vec3(
                (f_19796_.m_188500_() - 0.5) * 0.12, upward * (0.8 + f_19796_.m_188500_() * 0.4),
                (f_19796_.m_188500_() - 0.5) * 0.12), scale * (0.75F + f_19796_.m_188501_() * 0.6F));
    }

    private void ripBlock(ServerLevel level, Vec3 handAfterRise) {
        boolean grief = level.m_46469_().m_46207_(GameRules.f_46132_);
        BlockPos wanted = BlockPos.m_274561_(handAfterRise.f_82479_,
                this.m_20186_(), handAfterRise.f_82481_);
        // This is half his width plus 0.3. A column whose centre lies within it on both axes is
        // skipped.
        double footprint = this.m_20205_() * 0.5 + 0.3;
        BlockState block = null;
        BlockPos source = null;
        search:
        for (int ring = 0; ring <= 2; ring++) {
            for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
                // Only cells on the ring's edge are checked, so rings 0, 1 and 2 visit 1, 8 and 16
                // columns, moving outward.
                if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                // Never rip out the floor he stands on.
                if (Math.abs(wanted.m_123341_() + x + 0.5 - this.m_20185_()) < footprint
                        && Math.abs(wanted.m_123343_() + z + 0.5 - this.m_20189_()) < footprint) continue;
                // Checks the wanted height and two blocks below. The first non-air block decides
                // the column, and a block that can't be taken abandons that column.
                for (int y = 0; y >= -2; y--) {
                    BlockPos pos = wanted.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (takeable(level, pos, state)) {
                        block = state;
                        source = pos;
                    }
                    break; // first solid block below decides
                }
                if (source != null) break search;
            }
        }
        // Without a source, the pieces start one block under the hand.
        Vec3 ripAt = source != null ? Vec3.m_82539_(source) : handAfterRise.m_82492_(0.0, 1.0, 0.0);
        // When it comes free it takes the floor under it: a pit appears.
        if (block == null) {
            // When nothing is takeable within two rings, a fallback block is used and no world
            // block changes.
            block = Blocks.f_50652_.m_49966_();
        } else if (grief && !ProtectedRegionRegistry.isProtected(level, source)) {
            // takeable requires an empty fluid state, so this places air. Flag 3 updates
            // neighbours and clients.
            level.m_7731_(source, block.m_60819_().m_76188_(), 3);
        }
        for (int i = 0; i < 4; i++) crumb(level, block, ripAt.m_82520_(0, 1.0, 0), 0.3, 0.14F);
        level.m_5594_(null, BlockPos.m_274446_(ripAt), block.m_60827_().m_56775_(),
                SoundSource.BLOCKS, 1.2F, 0.7F);
        Vec3 start = ripAt.m_82520_(0, 0.25, 0);
        // The 3-tick flight matches the pickup window from tick 6 to tick 9.
        BossDebrisEntity rising = BossDebrisEntity.spawn(level, block, start,
                ballistic(start, handAfterRise.m_82492_(0.0, 0.375, 0.0), 3), 0.75F);
        // Set while the piece rises, and cleared when it becomes HELD_BLOCK.
        risingBlock = rising.m_20148_();
    }

    /**
     * What he may rip up: no fluids, no block entities, nothing unbreakable
     * or harder than 50, and no block of this mod.
     */
    private static boolean takeable(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60819_().m_76178_()) return false;
        // Blocks with block entities stay in place.
        if (state.m_155947_()) return false;
        float strength = state.m_60800_(level, pos);
        // A negative strength means unbreakable.
        if (strength < 0.0f || strength > 50.0f) return false;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // A block without a registry key counts as takeable.
        return id == null || !id.m_135827_().equals("jujutsucraftaddon");
    }

}
