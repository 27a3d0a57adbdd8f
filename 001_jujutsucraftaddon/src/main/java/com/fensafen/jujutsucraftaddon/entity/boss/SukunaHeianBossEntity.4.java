package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiDebrisEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiRadialDismantleReleaseProcedure;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
	// Fliegende Geschosse: Entity-Id, Faehigkeit, bereits getroffene Ziele, verbleibende Ticks
	private record Missile(UUID id, String ability, Set<UUID> hit, int[] left) {}
	private final List<Missile> missiles = new ArrayList<>();
    private final List<ModuleYujiDebrisEntity> releaseDebris = new ArrayList<>();

	/**
	 * Read once at class load from the system property, for example -Djjkur.boss.fightlog=true.
	 */
	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	// Zustand fuer Air Combo und Simple Domain
    @Nullable private UUID airVictim;
    private boolean airFalling;
    private int simpleDomainSpread;

    // Cleave Release: Aufladen mit Betaeubung und angehobenen Truemmern (Tick 20),
    // Schnitt-Visual (Tick 34), Treffer und Zerteilen (Tick 46), Freigabe (Tick 54).
    private void tickCleaveRelease(ServerLevel level, int tick) {
        double radius = tuning("boss.heian.cleave_release_radius", 24.0);
        Vec3 center = m_20182_().m_82520_(0, m_20206_() * 0.5, 0);
        if (tick == 20) {
            BlockState fieldGround = level.m_8055_(m_20097_());
            if (!fieldGround.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, fieldGround), m_20185_(), m_20186_() + 0.1, m_20189_(), 120, 2.0, 0.05, 2.0, 0.3);
            }
            for (int i = 0; i < 36; i++) {
                double a = (Math.PI * i) / 18;
                level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), m_20185_() + Math.cos(a), m_20186_() + 0.2, m_20189_() + Math.sin(a), 0, Math.cos(a) * 0.5, 0, Math.sin(a) * 0.5, 1);
            }
            level.m_5594_(null, m_20183_(), SoundEvents.f_12442_, SoundSource.HOSTILE, 1.5F, 0.6F);
            level.m_5594_(null, m_20183_(), (SoundEvent) JujutsucraftaddonModSounds.TSUKUMOGROUND.get(), SoundSource.HOSTILE, 1.4F, 0.45F);
            sayMaybe(level, "cleave", 0.7);
            // Alle Gegner im Radius betaeuben
            int stunned = 0;
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), this::isHostileTo)) {
                // The query box is a cube; this check keeps only targets inside the sphere.
                if (e.m_20182_().m_82554_(center) <= radius) {
                    e.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.STUN.get(), 40, 0, false, false));
                    stunned++;
                }
            }
            for (ServerPlayer sp : level.m_45976_(ServerPlayer.class, new AABB(center, center).m_82400_(radius + 8))) {
                CinematicQuestHelper.screenShake(sp, 0.9f, 6);
            }
            // Reste eines frueheren Durchlaufs freigeben
            for (ModuleYujiDebrisEntity old : releaseDebris) {
                if (!old.m_213877_()) {
                    old.release(level.m_46467_());
                }
            }
            releaseDebris.clear();
            // A cap of 0 or less turns lifting off.
            int capLabel = (int) tuning("boss.heian.cleave_release_blocks", 40);
            // Truemmer nur anheben, wenn mobGriefing erlaubt ist
            if (capLabel > 0 && level.m_46469_().m_46207_(GameRules.f_46132_)) {
                ModuleYujiRadialDismantleReleaseProcedure.liftDebris(level, this,
                    m_20097_(), radius, 2.0, level.m_46467_(), capLabel,
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_speed", 0.35),
                    level.m_46467_(),
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_height_min", 1.0),
                    GameChangeManager.getValue("module_yuji.cut_grid.lift_height_max", 6.0),
                    releaseDebris);
            }
            if (FIGHT_LOG) System.out.println("BossFight Cleave Release Fuss, betaeubt " + stunned + ", Bloecke " + releaseDebris.size() + " gameTime=" + level.m_46467_());
        }
        if (tick == 34) {
            ModuleYujiVisualEntity.spawn(level, this, center, new Vec3(0, 0, 1), 0.11f, (float) radius, 10.0f, 3, 12, Vec3.f_82478_);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
        }
        if (tick == 46) {
            int hits = 0;
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius), this::isHostileTo)) {
                // Distance is measured from the bounding-box centre with the target's width as
                // slack, so wide mobs at the edge are still hit. Only hits that actually deal
                // damage are counted.
                if (e.m_20191_().m_82399_().m_82554_(center) <= radius + e.m_20205_() && damageTargetInCombo(e, abilityDamage("boss_sukuna_heian_cleave_release"), 0)) {
                    level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 3, 0.4, 0.5, 0.4, 0);
                    hits++;
                }
            }
            for (ModuleYujiDebrisEntity d : releaseDebris) {
                if (!d.m_213877_()) {
                    d.split(level.m_46467_(), center);
                }
            }
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, (SoundEvent) JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.HOSTILE, 1.4F, 0.7F);
            for (ServerPlayer sp : level.m_45976_(ServerPlayer.class, new AABB(center, center).m_82400_(radius + 8))) {
                CinematicQuestHelper.screenShake(sp, 0.6f, 4);
            }
            if (hits > 0) sayMaybe(level, "treffer", 0.4);
            if (FIGHT_LOG) System.out.println("BossFight Cleave Release trifft " + hits + ", zerteilt " + releaseDebris.size() + " gameTime=" + level.m_46467_());
        }
        if (tick == 54) {
            // Truemmer freigeben
            for (ModuleYujiDebrisEntity d : releaseDebris) {
                if (!d.m_213877_()) d.release(level.m_46467_());
            }
            // Cleared so the next cast starts with an empty list at tick 20.
            releaseDebris.clear();
        }
    }

    // Air Combo: Ziel hochschlagen, in der Luft vor dem Boss halten und mit
    // Schlaegen bearbeiten, dann per Axttritt zu Boden schicken.
    private void tickAirCombo(ServerLevel level, @Nullable LivingEntity target, int tick) {
        // Cleared every tick so the jump and hover build up no fall distance for the boss.
        f_19789_ = 0F;
        if (tick == 1) { airVictim = null; airFalling = false; }
        // The hits use these fractions of the damage: grab 0.15, four punches 0.10 each, sword
        // 0.25 and axe kick 0.20. Together they make 1.0 before the slam.
        float amp = abilityDamage("boss_sukuna_heian_air_combo");
        if (tick == 4) {
            // The range allows 1.5 blocks beyond the tuned value.
            if (target == null || !target.m_6084_() || !eligibleGrabTarget(target) || m_20270_(target) > tuning("boss.heian.air_combo_range", 4.5) + 1.5) {
                if (FIGHT_LOG) System.out.println("BossFight airCombo verfehlt gameTime=" + level.m_46467_());
                finishAction();
                return;
            }
            // Greifen
            if (damageTargetInCombo(target, amp * 0.15F, 0)) {
                airVictim = target.m_20148_();
                setVictimMotion(target, new Vec3(0, 1.05, 0));
                jjcStrike(level, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), false);
                playJjcSound(level, target.m_20183_(), "strong_hit", 1.6F, 1.0F);
                sayMaybe(level, "luft", 0.6);
                if (FIGHT_LOG) System.out.println("BossFight airCombo hoch " + target.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
            } else {
                if (FIGHT_LOG) System.out.println("BossFight airCombo verfehlt gameTime=" + level.m_46467_());
                finishAction();
            }
            return;
        }
        // After a missed grab nothing runs; the action already finished at tick 4.
        if (airVictim == null) return;
        // The victim is looked up by UUID every tick. If it is gone or dead, the combo ends.
        if (!(level.m_8791_(airVictim) instanceof LivingEntity v) || !v.m_6084_()) {
            airVictim = null;
            finishAction();
            return;
        }
        m_7618_(EntityAnchorArgument.Anchor.EYES, v.m_146892_());
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        if (tick == 6) {
            // Zum Ziel springen (horizontal gedeckelt), steil nach oben.
            Vec3 d = new Vec3(v.m_20185_() - m_20185_(), 0, v.m_20189_() - m_20189_());
            // A zero horizontal offset cannot be normalised, so the facing direction is used
            // instead.
            Vec3 hd = d.m_82556_() > 1.0E-4 ? d.m_82541_() : fwd;
            // Horizontal speed is the distance beyond 2.2 blocks divided by 6. At 8.2 blocks away
            // that gives 1.0 per tick; within 2.2 blocks the jump is straight up.
            double sing = Math.max(0.0, d.m_82553_() - 2.2) / 6.0;
            m_20334_(hd.f_82479_ * sing, 1.05, hd.f_82481_ * sing);
            this.f_19812_ = true;
            selectActionClip("jjc_rotation");
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.2, m_20189_(), 18, 0.9, 0.1, 0.9, 0.06);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        if (tick >= 12 && tick < 44) {
            // Boss schwebt in der Luft, das Ziel wird vor ihm gehalten.
            m_20334_(0, 0, 0);
            this.f_19812_ = true;
            // The hold point sits 2 blocks plus half the victim's width in front of the boss, with
            // the victim lowered toward the boss's chest height.
            Vec3 hold = m_20182_().m_82549_(fwd.m_82490_(2.0 + v.m_20205_() * 0.5)).m_82520_(0, m_20206_() * 0.55 - v.m_20206_() * 0.6, 0);
            // The victim closes 60% of the gap each tick. 1.44 is 1.2 squared, so the pull is
            // capped at 1.2 blocks per tick.
            Vec3 pull = hold.m_82546_(v.m_20182_()).m_82490_(0.6);
            if (pull.m_82556_() > 1.44) {
                pull = pull.m_82541_().m_82490_(1.2);
            }
            setVictimMotion(v, pull);
            // Cleared while held, so hover time does not add to the victim's fall distance.
            v.f_19789_ = 0F;
        }
        // Punch clips start at ticks 12, 15, 18 and 21, alternating left and right. Each hit lands
        // two ticks later, with the pitch rising 0.08 per punch.
        for (int i = 0; i < 4; i++) {
            int t = 12 + i * 3;
            if (tick == t) selectActionClip(armed(i % 2 == 0 ? "jjc_punch_left" : "jjc_punch_right"));
            if (tick == t + 2 && damageTargetInCombo(v, amp * 0.10F, 0)) {
                jjcStrike(level, v.m_146892_().m_82492_(0, 0.3, 0), true);
                playJjcSound(level, v.m_20183_(), "punch", 1.4F, 0.9F + i * 0.08F);
            }
        }
        if (tick == 24) selectActionClip("jjc_sword_to_right");
        if (tick == 26) {
            // Schwerthieb in der Luft
            damageTargetInCombo(v, amp * 0.25F, 0);
            Vec3 hc = v.m_20182_().m_82520_(0, v.m_20206_() * 0.5, 0);
            level.m_8767_(ParticleTypes.f_123766_, hc.f_82479_, hc.f_82480_, hc.f_82481_, 4, 0.5, 0.6, 0.5, 0);
            level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), hc.f_82479_, hc.f_82480_, hc.f_82481_, 16, 0.4, 0.5, 0.4, 0.20);
            level.m_5594_(null, v.m_20183_(), (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
            level.m_5594_(null, v.m_20183_(), (SoundEvent) JujutsucraftaddonModSounds.SLASH2.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
        // Abschluss: Axttritt schickt das Ziel nach unten, beim Aufprall folgt der Slam.
        if (tick == 30) selectActionClip("axe_kick_left");
        if (tick == 44) {
            damageTargetInCombo(v, amp * 0.20F, 0);
            setVictimMotion(v, new Vec3(0, -3.0, 0));
            jjcStrike(level, v.m_20182_().m_82520_(0, v.m_20206_(), 0), false);
            playJjcSound(level, v.m_20183_(), "strong_hit", 2.0F, 0.7F);
            airFalling = true;
            if (FIGHT_LOG) System.out.println("BossFight airCombo Axttritt gameTime=" + level.m_46467_());
        }
        // The slam fires once, on landing or at tick 53 at the latest if the victim never touches
        // ground.
        if (airFalling && tick > 44 && (v.m_20096_() || tick > 52)) {
            airFalling = false;
            slamImpact(level, v, 1, "boss_sukuna_heian_air_combo");
            airVictim = null;
        }
    }

    // Debris Drop: Bloecke ueber dem Ziel (oder ohne Decke aus dem Boden im
    // Umkreis) werden als ballistische Truemmer auf das Ziel geschleudert.
    private void tickDebrisDrop(ServerLevel level, @Nullable LivingEntity target, int tick) {
        if (tick == 3 && target != null && target.m_6084_()) {
            final int pieces = (int) tuning("boss.heian.debris_pieces", 8);
            boolean breaks = level.m_46469_().m_46207_(GameRules.f_46132_);
            BlockPos base = target.m_20183_();
            List<BlockPos> picked = new ArrayList<>();
            // 1) Decke ueber dem Ziel bevorzugen
            for (int dy = 3; dy <= 16 && picked.size() < pieces; dy++) {
                for (int dx = -2; dx <= 2 && picked.size() < pieces; dx++) {
                    for (int dz = -2; dz <= 2 && picked.size() < pieces; dz++) {
                        BlockPos p = base.m_7918_(dx, dy, dz);
                        BlockState st = level.m_8055_(p);
                        if (!st.m_60795_() && takeable(level, p, st) && st.m_60838_(level, p))
                            picked.add(p);
                    }
                }
            }
            // 2) Keine Decke -> Oberflaechenbloecke im Umkreis als Quelle,
            //    die Truemmer steigen aus dem Boden auf.
            boolean aerial = !picked.isEmpty();
            // Only runs when no ceiling block was found. The guard allows three random tries per
            // wanted piece, so 24 for 8 pieces, and open ground with nothing takeable still ends
            // the loop.
            for (int guard = 0; !aerial && guard < pieces * 3 && picked.size() < pieces; guard++) {
                double a = f_19796_.m_188500_() * Math.PI * 2;
                double r = 2.0 + f_19796_.m_188500_() * 2.5;
                int bx = Mth.m_14107_(target.m_20185_() + Math.cos(a) * r);
                int bz = Mth.m_14107_(target.m_20189_() + Math.sin(a) * r);
                int by = base.m_123342_();
                // Walks down from the target's foot level, at most three blocks, skipping air. The
                // first non-air block is either taken or ends this column.
                while (by >= base.m_123342_() - 3) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) {
                        by--;
                        continue;
                    }
                    // Random angles can land in the same column twice, so duplicates are skipped.
                    if (takeable(level, p, st) && st.m_60838_(level, p) && !picked.contains(p))
                        picked.add(p);
                    break;
                }
            }
            // Zielpunkt mit Vorhalt: aus der Decke kurz, aus dem Boden laenger.
            Vec3 visT = aimPoint(target, aerial ? 10 : 28);
            for (BlockPos bp : picked) {
                BlockState st = level.m_8055_(bp);
                // The state was read before removal, so the debris shows the original block.
                // Without mobGriefing, or inside a protected region, the block stays and a copy
                // flies anyway. Otherwise the block is replaced by its fluid's block, and flag 3
                // updates neighbours and clients.
                if (breaks && !ProtectedRegionRegistry.isProtected(level, bp))
                    level.m_7731_(bp, st.m_60819_().m_76188_(), 3);
                Vec3 from = Vec3.m_82539_(bp).m_82520_(0, 0.125, 0);
                Vec3 to = visT.m_82520_((f_19796_.m_188500_() - 0.5) * 0.8, 0, (f_19796_.m_188500_() - 0.5) * 0.8);
                // Ceiling pieces get a flight time from their drop height: sqrt(height / 0.02),
                // with a minimum of 4 ticks. Ten blocks above the aim point gives sqrt(500) ≈
                // 22.4, so 23 ticks. A source at or below the aim point gets 4 ticks. Ground
                // pieces always take 26 to 31 ticks.
                int dt = aerial ? Math.max(4, (int) Math.ceil(Math.sqrt(Math.max(0, from.f_82480_ - to.f_82480_) / 0.02)))
                    : 26 + f_19796_.m_188503_(6);
                BossDebrisEntity d = BossDebrisEntity.spawn(level, st, from, ballistic(from, to, dt), 0.75f);
                // Each missile gets its own hit set and lives 20 ticks past its flight time. The
                // int array lets the remaining count change inside the record.
                missiles.add(new Missile(d.m_20148_(), "boss_sukuna_heian_debris_drop", new HashSet<>(), new int[]{dt + 20}));
                level.m_8767_(ParticleTypes.f_123766_, from.f_82479_, from.f_82480_ + 0.4, from.f_82481_, 1, 0.2, 0.2, 0.2, 0);
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st), from.f_82479_, from.f_82480_ + 0.4, from.f_82481_, 10, 0.3, 0.3, 0.3, 0.1);
            }
            level.m_5594_(null, m_20183_(), (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(), SoundSource.HOSTILE, 2.0F, 0.9F);
            for (float pitch : new float[]{0.8f, 1.0f}) playJjcSound(level, base, "sword_sweep", 1.2F, pitch);
            sayMaybe(level, "truemmer", 0.7);
            if (FIGHT_LOG) System.out.println("BossFight Truemmer " + picked.size() + (aerial ? " von oben" : " aus dem Boden") + " gameTime=" + level.m_46467_());
        }
    }

    // Vorhalt: Koerpermitte des Ziels plus seine letzte Bewegung je Tick mal Ticks
    private static Vec3 aimPoint(LivingEntity target, int ticks) {
        // Only horizontal movement since the previous tick is extrapolated. A target moving 0.2
        // blocks per tick is aimed 2 blocks ahead for 10 ticks and 5.6 blocks ahead for 28.
        Vec3 step = new Vec3(target.m_20185_() - target.f_19854_, 0.0, target.m_20189_() - target.f_19856_);
        return target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.45, 0.0).m_82549_(step.m_82490_(ticks));
    }

    // Simple Domain gegen fremde Domains: alle 12 Ticks pruefen; steht der Boss
    // mehrmals hintereinander in einer gegnerischen Domain, wird sie ausgeloest.
    private void tickSimpleDomain(ServerLevel level) {
        if (f_19797_ % 12 != 0) return;
        // Skipped while the persistent skill value is nonzero, or while the boss already has
        // simple domain, domain expansion or the simple-domain cooldown.
        if (getPersistentData().m_128459_("skill") != 0) return;
        if (m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) || m_21023_((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get()))
            return;
        MobEffectInstance neut = m_21124_((MobEffect) JujutsucraftModMobEffects.NEUTRALIZATION.get());
        MobEffectInstance unstable = m_21124_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get());
        int amp = neut == null ? -1 : neut.m_19564_();
        // Without the neutralization effect amp is -1, so this returns before neut is read and
        // neut is never null at the duration check. Also skipped: amplifier 0 or 39, amplifier 37
        // while the unstable amplifier is above 0, and under 5 ticks left.
        if (amp <= 0 || amp == 39 || (amp == 37 && unstable != null && unstable.m_19564_() > 0)
                || neut.m_19557_() < 5)
            return;
        // Trigger: im Bereich einer (Gegner-)Domain
        double rng = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
        boolean inDomain = false;
        // Owners are searched 8 blocks beyond the radius because the test below uses the stored
        // domain centre, not the owner's position.
        for (LivingEntity owner : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(rng + 8), e -> e != this
            && e.m_21023_((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
            && e.getPersistentData().m_128459_("skill_domain") > 0)) {
            CompoundTag d = owner.getPersistentData();
            if (m_20182_().m_82554_(new Vec3(d.m_128459_("x_pos_doma"), d.m_128459_("y_pos_doma"), d.m_128459_("z_pos_doma"))) <= rng)
                inDomain = true;
        }
        if (!inDomain) {
            // Being outside every domain resets the count, so the detections must be consecutive.
            simpleDomainSpread = 0;
            return;
        }
        // Beim ersten Erkennen ansagen, erst beim dritten Mal ausloesen
        if (simpleDomainSpread == 0) {
            sayMaybe(level, "gegner_domain", 1.0);
        }
        // The counter rises once per check made inside a domain. The third consecutive check fires
        // the simple domain and resets the count, about 24 ticks after the first detection.
        if (++simpleDomainSpread <= 2) return;
        simpleDomainSpread = 0;
        KeySimpleDomainOnKeyPressedProcedure.execute(level, m_20185_(), m_20186_(), m_20189_(), this);
        // Logs whether the effect was actually applied after the call.
        if (FIGHT_LOG) System.out.println("BossFight Simple Domain " + (m_21023_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) ? "an" : "abgelehnt") + " gameTime=" + level.m_46467_());
    }

    // Sichtbarer Blink: Partikel und Sound an der angegebenen Stelle.
    private static void blink(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123796_, pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_, 18, 0.5, 1.2, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_ + 2.0, pos.f_82481_, 2, 0.4, 0.6, 0.4, 0);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 0.5F);
    }
}
