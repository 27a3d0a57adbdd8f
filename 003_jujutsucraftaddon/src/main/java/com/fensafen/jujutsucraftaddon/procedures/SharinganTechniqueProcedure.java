/*
 * Implements a copy technique for players. executeNative maps the resolved skill slot to one of
 * several casts: copying a target's technique, a line fire attack, a burning single-target strike,
 * a snare, casting one of four copied slots, or a domain. executeCopyTick runs alongside to show
 * effects and HUD text and to clear the copy when it expires or the technique is unequipped. All
 * copy state lives in the player's persistent data under the TAG_ keys. mirrorCopy fills it by
 * probing the target technique: it temporarily rewrites the player's shared variables capability,
 * runs the library's technique-change procedure, then restores the old values. castCopiedSlot
 * later reads one stored slot back and writes it as the active "skill" value.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressed4Procedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class SharinganTechniqueProcedure {
	/**
	 * Technique id this class answers to. isCopyableTechniqueId rejects it, so the technique can
	 * never copy itself, and isSharinganEquipped compares both technique fields against it.
	 */
	public static final double CT_ID = 118;
	/**
	 * Passed with CT_ID to prepareCustomDomainCast when executeNative receives slot 20.
	 */
	public static final double DOMAIN_STYLE_ID = 149;
    private static final String CT_NAME = "Sharingan";
    /**
     * 20 * 120 = 2400 ticks, added to the current tick when a copy starts. A fresh copy therefore
     * reads "2m 00s" in formatMimicTime: 2400 / 20 = 120 s, which is 2 minutes and 0 seconds.
     */
    private static final long COPY_DURATION_TICKS = 20L * 120L;

    /**
     * Copy state keys. CT holds the copied technique id as a double and EXPIRE the absolute tick
     * at which the copy ends. HUD holds the tick of the last action-bar update, and NAME the
     * display label. FEEDBACK is only a cooldown tag for the cast message.
     */
    private static final String TAG_COPY_CT = "jjkur_sharingan_copy_ct";
    private static final String TAG_COPY_EXPIRE = "jjkur_sharingan_copy_expire";
    private static final String TAG_COPY_NAME = "jjkur_sharingan_copy_name";
    private static final String TAG_COPY_HUD = "jjkur_sharingan_copy_hud";
    private static final String TAG_COPY_FEEDBACK = "jjkur_sharingan_copy_feedback";

    /**
     * The SLOT keys hold the technique slot that Mimic 1-4 cast, with 0 meaning empty. The
     * matching NAME and COST keys cache what probing found for that slot, so casting does not have
     * to probe again.
     */
    private static final String TAG_COPY_SLOT_1 = "jjkur_sharingan_copy_slot_1";
    private static final String TAG_COPY_SLOT_2 = "jjkur_sharingan_copy_slot_2";
    private static final String TAG_COPY_SLOT_3 = "jjkur_sharingan_copy_slot_3";
    private static final String TAG_COPY_SLOT_4 = "jjkur_sharingan_copy_slot_4";
    private static final String TAG_COPY_SLOT_1_NAME = "jjkur_sharingan_copy_slot_1_name";
    private static final String TAG_COPY_SLOT_2_NAME = "jjkur_sharingan_copy_slot_2_name";
    private static final String TAG_COPY_SLOT_3_NAME = "jjkur_sharingan_copy_slot_3_name";
    private static final String TAG_COPY_SLOT_4_NAME = "jjkur_sharingan_copy_slot_4_name";
    private static final String TAG_COPY_SLOT_1_COST = "jjkur_sharingan_copy_slot_1_cost";
    private static final String TAG_COPY_SLOT_2_COST = "jjkur_sharingan_copy_slot_2_cost";
    private static final String TAG_COPY_SLOT_3_COST = "jjkur_sharingan_copy_slot_3_cost";
    private static final String TAG_COPY_SLOT_4_COST = "jjkur_sharingan_copy_slot_4_cost";

    /**
     * Cooldown tags handed to tryTaggedCooldown with a 6L window. clearCopyState leaves them
     * alone, so ending a copy does not reset them.
     */
    private static final String TAG_AMATERASU_COOLDOWN = "jjkur_sharingan_amaterasu_cd";
    private static final String TAG_TSUKUYOMI_COOLDOWN = "jjkur_sharingan_tsukuyomi_cd";

    /**
     * Entry point for a cast. Slots 3-6 are the native skills, 7-10 map to Mimic 1-4, and 20 is
     * the domain. Any other slot only clears the cast. Most branches clear the cast themselves
     * when they finish. castCopiedSlot does not on success, because it hands the copied skill on
     * instead.
     */
    public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Non-players cannot hold copy state, so their cast is cleared and nothing else runs.
        if (!(entity instanceof Player player)) {
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
            return;
        }
        // When m_5776_ is true the method returns without clearing the cast or touching any state.
        if (player.m_9236_().m_5776_()) {
            return;
        }

        switch (CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID)) {
            case 3 -> mirrorCopy(player);
            case 4 -> greatFireball(player);
            case 5 -> amaterasuLock(player);
            case 6 -> tsukuyomiSnare(player);
            case 7 -> castCopiedSlot(player, 1);
            case 8 -> castCopiedSlot(player, 2);
            case 9 -> castCopiedSlot(player, 3);
            case 10 -> castCopiedSlot(player, 4);
            // The domain preparation with CT_ID and DOMAIN_STYLE_ID runs before the library domain
            // procedure, which then receives the same world and coordinates.
            case 20 -> {
                CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
                OtherDomainExpansionProcedure.execute(world, x, y, z, player);
            }
            default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
        }
    }

    /**
     * Per-tick upkeep of a copy. It exits at once for players with no copy data, so idle players
     * cost two reads. It clears the copy silently when the technique is no longer equipped, and
     * with a message when it has expired. Otherwise it emits periodic particles, refreshes an
     * effect and updates the HUD.
     */
    public static void executeCopyTick(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        double copiedCt = player.getPersistentData().m_128459_(TAG_COPY_CT);
        long expire = player.getPersistentData().m_128454_(TAG_COPY_EXPIRE);
        // Both values must be non-positive to skip. A half-cleared state, such as an expiry left
        // over with CT at 0, still goes on and is then cleared by the active check below.
        if (copiedCt <= 0.0D && expire <= 0L) {
            return;
        }
        if (!isSharinganEquipped(player)) {
            clearCopyState(player, false);
            return;
        }

        // Tick value the rest of the copy logic treats as "now". TAG_COPY_EXPIRE is compared
        // against the same counter.
        long now = player.m_9236_().m_46467_();
        // isCopyActive needs both a positive CT and an expiry later than now. At now == expire the
        // copy counts as ended.
        if (!isCopyActive(player, now)) {
            clearCopyState(player, true);
            return;
        }

        // Particles every 8 ticks. The effect is refreshed every 20 ticks with a 45-tick duration,
        // so each refresh lands before the previous one runs out.
        if (now % 8L == 0L) {
            net.minecraft.world.phys.Vec3 eye = player.m_20299_(1.0F);
            CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123809_, eye, 3, 0.08D, 0.05D, 0.08D, 0.05D);
            CustomTechniqueScaffoldSupport.spawnParticles(player.m_9236_(), ParticleTypes.f_123762_, eye, 1, 0.02D, 0.02D, 0.02D, 0.001D);
        }
        if (now % 20L == 0L) {
            CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19611_, 45, 0);
        }

        long lastHud = player.getPersistentData().m_128454_(TAG_COPY_HUD);
        // The action bar is rewritten at most once per 10 ticks. mirrorCopy sets HUD to 0, so the
        // first tick after copying passes this test for any now of 10 or more.
        if (now - lastHud >= 10L) {
            player.getPersistentData().m_128356_(TAG_COPY_HUD, now);
            // Clamped so the text never goes negative. For example, expire 5000 and now 3000 give
            // 2000 ticks, which is 100 s and shows as "1m 40s".
            long remain = Math.max(0L, expire - now);
            String name = player.getPersistentData().m_128461_(TAG_COPY_NAME);
            // Fallback label built from the rounded id, e.g. "CT 15" when no name was stored.
            if (name == null || name.isEmpty()) {
                name = "CT " + (int) Math.round(copiedCt);
            }
            CustomTechniqueScaffoldSupport.sendActionBar(player,
                    "Sharingan ativo | Copiando: " + name + " | Tempo restante: " + formatMimicTime(remain) + " | Use Mimic 1-4 (slots 7-10)");
        }
    }

    /**
     * Copies a target's technique. It finds a target, checks that its technique id is copyable,
     * picks up to four slots and writes the full copy state. Then it caches per-slot names and
     * costs, plays effects and reports the result. Any failure sends a message and clears the cast
     * without changing existing copy state.
     */
    private static void mirrorCopy(Player player) {
        // First choice is the entity in the look direction, using the range and width arguments
        // 22.0 and 2.1.
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 22.0D, 2.1D);
        if (target == null) {
            java.util.List<LivingEntity> nearby = CustomTechniqueScaffoldSupport.nearbyLiving(player, 6.0D);
            // Fallback: whichever entity nearbyLiving lists first within 6 blocks, with no further
            // ranking here.
            target = nearby.isEmpty() ? null : nearby.get(0);
        }
        if (target == null) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: sem alvo para copiar.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        double targetCt = resolveCopyableTechnique(target);
        if (!isCopyableTechniqueId(targetCt)) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: alvo sem tecnica copiavel.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        long now = player.m_9236_().m_46467_();
        int[] copiedSlots = resolveBestMimicSlots(player, targetCt);
        // Only the first slot has to be found. Slots 2-4 may stay 0, and castCopiedSlot rejects a
        // 0 slot with its "invalid slot" message.
        if (copiedSlots[0] <= 0) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: CT alvo sem skills estáveis para copiar.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        player.getPersistentData().m_128347_(TAG_COPY_CT, targetCt);
        player.getPersistentData().m_128356_(TAG_COPY_EXPIRE, now + COPY_DURATION_TICKS);
        // A HUD stamp of 0 makes the next executeCopyTick refresh the action bar straight away.
        player.getPersistentData().m_128356_(TAG_COPY_HUD, 0L);
        // The label is stored before the chat message below reads it back from persistent data.
        player.getPersistentData().m_128359_(TAG_COPY_NAME, resolveTechniqueLabel(targetCt, target));
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_1, copiedSlots[0]);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_2, copiedSlots[1]);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_3, copiedSlots[2]);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_4, copiedSlots[3]);
        // cacheMimicMetadata skips indexes whose slot is 0 and writes nothing for them.
        cacheMimicMetadata(player, targetCt, 1, copiedSlots[0]);
        cacheMimicMetadata(player, targetCt, 2, copiedSlots[1]);
        cacheMimicMetadata(player, targetCt, 3, copiedSlots[2]);
        cacheMimicMetadata(player, targetCt, 4, copiedSlots[3]);

        Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 eye = player.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 targetPos = target.m_20191_().m_82399_();
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, targetPos, ParticleTypes.f_123809_, ParticleTypes.f_123762_, 12, 0.08D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, targetPos, ParticleTypes.f_123809_, ParticleTypes.f_123762_, 1.5D, 18);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123809_, eye, 16, 0.18D, 0.12D, 0.18D, 0.08D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123809_, targetPos, 16, 0.22D, 0.32D, 0.22D, 0.08D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, targetPos, 10, 0.18D, 0.18D, 0.18D, 0.01D);
        CustomTechniqueScaffoldSupport.playSound(level, targetPos, SoundEvents.f_11851_, SoundSource.PLAYERS, 0.7F, 0.85F);
        CustomTechniqueScaffoldSupport.playSound(level, eye, SoundEvents.f_11887_, SoundSource.PLAYERS, 0.7F, 1.15F);

        // The bracket lists the four chosen slots in mimic order, e.g. "[15/8/7/6]", with 0 for
        // unfilled ones.
        CustomTechniqueScaffoldSupport.send(player, "Sharingan: copiou " + player.getPersistentData().m_128461_(TAG_COPY_NAME) + " por 2 minutos. ["
                + copiedSlots[0] + "/" + copiedSlots[1] + "/" + copiedSlots[2] + "/" + copiedSlots[3] + "]");
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Fire attack along a 14-block line from the eyes. view is normalized, so the dot product
     * "along" is the distance in blocks down the line. An entity is hit when it lies within that
     * length and its center is no more than 2.5 blocks from the line. Blocks break only if at
     * least one hurt succeeded.
     */
    private static void greatFireball(Player player) {
        Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 eye = player.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 view = player.m_20252_(1.0F).m_82541_();
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(view.m_82490_(14.0D));

        int hits = 0;
        for (LivingEntity living : CustomTechniqueScaffoldSupport.nearbyLiving(player, 14.0D)) {
            net.minecraft.world.phys.Vec3 center = living.m_20191_().m_82399_();
            net.minecraft.world.phys.Vec3 rel = center.m_82546_(eye);
            // Projection of the entity center onto the view ray. A negative value means the entity
            // is behind the player.
            double along = rel.m_82526_(view);
            if (along < 0.0D || along > 14.0D) {
                continue;
            }
            net.minecraft.world.phys.Vec3 closest = eye.m_82549_(view.m_82490_(along));
            double sideSq = center.m_82557_(closest);
            // Squared distances are compared, so the limit is 2.5 squared = 6.25. For example, an
            // entity 10 blocks along and 1 block to the side has sideSq 1 and is hit for 7.0,
            // because 10 > 9.
            if (sideSq <= 2.5D * 2.5D) {
                float damage = along > 9.0D ? 7.0F : 10.5F;
                // Fire, the effect and the hit count apply only when hurtWithFallback reports
                // success.
                if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, damage)) {
                    living.m_20254_(4);
                    CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 35, 1);
                    hits++;
                }
            }
        }

        // One particle cluster per block from 1 to 14 traces the beam visually.
        for (int i = 1; i <= 14; i++) {
            net.minecraft.world.phys.Vec3 p = eye.m_82549_(view.m_82490_(i));
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, p, 10, 0.35D, 0.22D, 0.35D, 0.01D);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123777_, p, 4, 0.25D, 0.14D, 0.25D, 0.006D);
        }
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, end, ParticleTypes.f_123744_, ParticleTypes.f_123777_, 16, 0.12D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, end, ParticleTypes.f_123744_, ParticleTypes.f_123813_, 2.6D, 36);
        CustomTechniqueScaffoldSupport.spawnShockwave(level, end, ParticleTypes.f_123744_, ParticleTypes.f_123762_, 3.4D, 24);
        // A miss leaves terrain intact. A hit breaks blocks along the whole line and in a 2-block
        // sphere at its end, even if the entity hit was nearer.
        if (hits > 0) {
            CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, eye, end, 0.88D, player);
            CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, end, 2.0D, player);
        }
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123744_, end, 42, 1.1D, 0.55D, 1.1D, 0.02D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123813_, end, 5, 0.5D, 0.2D, 0.5D, 0.01D);
        CustomTechniqueScaffoldSupport.playSound(level, eye, SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 0.75F);
        CustomTechniqueScaffoldSupport.playSound(level, end, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 1.25F);

        if (hits == 0) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: Katon acertou o vazio.");
        }
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Strike on the looked-at target within 24 blocks, gated by its own cooldown tag. The second
     * damage step is attempted only when the first reports success. Fire, effects and block
     * breaking follow whether or not damage landed.
     */
    private static void amaterasuLock(Player player) {
        if (!CustomTechniqueScaffoldSupport.tryTaggedCooldown(player, TAG_AMATERASU_COOLDOWN, 6L)) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: Amaterasu em aquecimento.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 24.0D, 2.2D);
        if (target == null) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: sem alvo para Amaterasu.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 pos = target.m_20191_().m_82399_();
        if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 13.0F)) {
            // resetIFrames runs between the two hurts, so the 6.5 follow-up comes right after a
            // successful 13.0 hit.
            CustomTechniqueScaffoldSupport.resetIFrames(target);
            CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 6.5F);
        }
        target.m_20254_(6);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19615_, 90, 1);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 60, 3);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 60, 1);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19610_, 36, 0);

        CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1.0F), pos, ParticleTypes.f_123745_, ParticleTypes.f_123762_, 14, 0.08D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pos, ParticleTypes.f_123745_, ParticleTypes.f_123799_, 1.9D, 24);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123745_, pos, 28, 0.32D, 0.45D, 0.32D, 0.02D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, pos, 18, 0.28D, 0.35D, 0.28D, 0.015D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123799_, pos, 10, 0.2D, 0.3D, 0.2D, 0.02D);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_11874_, SoundSource.PLAYERS, 0.8F, 0.55F);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12558_, SoundSource.PLAYERS, 0.7F, 1.4F);

        // Breaks a 1.2-radius sphere around the target's bounding-box center.
        CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, pos, 1.2D, player);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Snare on the looked-at target within 20 blocks. The target takes 8.5 damage and several
     * effects regardless of whether the hurt succeeds. Up to four other entities within 4 blocks
     * of it take 5.5 damage and shorter effects.
     */
    private static void tsukuyomiSnare(Player player) {
        if (!CustomTechniqueScaffoldSupport.tryTaggedCooldown(player, TAG_TSUKUYOMI_COOLDOWN, 6L)) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: Tsukuyomi em aquecimento.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 20.0D, 2.0D);
        if (target == null) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: sem alvo para Tsukuyomi.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 pos = target.m_20191_().m_82399_();

        CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 8.5F);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 90, 6);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 90, 2);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19610_, 80, 0);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19604_, 80, 0);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 70, 0);
        // Horizontal motion is zeroed and vertical motion is raised to at least 0.02. For example,
        // a target falling at -0.5 is set to 0.02, while one rising at 0.3 keeps 0.3.
        target.m_20334_(0.0D, Math.max(target.m_20184_().f_82480_, 0.02D), 0.0D);
        target.f_19864_ = true;

        int extraHits = 0;
        for (LivingEntity living : CustomTechniqueScaffoldSupport.livingAroundPoint(player, pos, 4.0D)) {
            // The loop still visits every entity, but after four successful extra hits the rest
            // are skipped. The target itself is never counted.
            if (living == target || extraHits >= 4) {
                continue;
            }
            // Only successful hurts count toward the cap of four, so entities that resist do not
            // use it up.
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, living, 5.5F)) {
                CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19597_, 35, 2);
                CustomTechniqueScaffoldSupport.addEffect(living, MobEffects.f_19613_, 35, 0);
                extraHits++;
            }
        }

        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pos, ParticleTypes.f_123809_, ParticleTypes.f_123799_, 1.8D, 22);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123809_, pos, 34, 0.35D, 0.65D, 0.35D, 0.12D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123799_, pos, 16, 0.25D, 0.5D, 0.25D, 0.02D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, pos, 14, 0.25D, 0.3D, 0.25D, 0.01D);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_11851_, SoundSource.PLAYERS, 0.8F, 0.7F);
        CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6F, 1.55F);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    /**
     * Casts Mimic slot 1-4 from the stored copy. Checks run in this order: the copy is active, the
     * stored id is copyable, the id is not this technique, and the slot is usable. Each failure
     * sends a message or clears state, and clears the cast. On success the cached name and cost go
     * into the capability and "skill" is set.
     */
    private static void castCopiedSlot(Player player, int mimicIndex) {
        long now = player.m_9236_().m_46467_();
        if (!isCopyActive(player, now)) {
            // An expired copy is cleared without the expiry message, because the action bar below
            // already explains the failure.
            clearCopyState(player, false);
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: nenhuma tecnica copiada ativa.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        double copiedCt = player.getPersistentData().m_128459_(TAG_COPY_CT);
        if (!isCopyableTechniqueId(copiedCt)) {
            clearCopyState(player, false);
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        if (copiedCt == CT_ID) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: reflexo recursivo bloqueado.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        int copiedSlot = getStoredMimicSlot(player, mimicIndex);
        // 0 means the mimic index was never filled. 20 and 21 are refused as well.
        if (copiedSlot <= 0 || copiedSlot == 20 || copiedSlot == 21) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: slot mimetizado inválido. Refaça a cópia.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }

        applyMimicSelectionMetadata(player, copiedSlot, mimicIndex);
        // Encodes technique and slot as id * 100 + slot. For example, copied id 2 with slot 15
        // gives 215. resolveCopyableTechnique reverses this with floor(215 / 100) = 2.
        player.getPersistentData().m_128347_("skill", copiedCt * 100.0D + copiedSlot);
        // A 4-tick CURSED_TECHNIQUE effect with both flags false is added only when the player
        // does not already have one.
        if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 4, 0, false, false));
        }
        // The confirmation text is throttled by the FEEDBACK tag with an 8L window, so repeated
        // casts do not spam the action bar.
        if (CustomTechniqueScaffoldSupport.tryTaggedCooldown(player, TAG_COPY_FEEDBACK, 8L)) {
            String name = player.getPersistentData().m_128461_(TAG_COPY_NAME);
            if (name == null || name.isEmpty()) {
                name = "CT " + (int) Math.round(copiedCt);
            }
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan Mimic -> " + name + " [slot " + copiedSlot + "]");
        }
    }

    /**
     * A copy is active only when CT is above 0 and the expiry tick is strictly later than now. A
     * null player counts as inactive.
     */
    private static boolean isCopyActive(Player player, long now) {
        if (player == null) {
            return false;
        }
        long expire = player.getPersistentData().m_128454_(TAG_COPY_EXPIRE);
        return player.getPersistentData().m_128459_(TAG_COPY_CT) > 0.0D && expire > now;
    }

    /**
     * Converts ticks to text by integer division, rounding down. 2399 ticks gives 119 s, shown as
     * "1m 59s". 190 ticks gives 9 s, shown as "9s". Seconds are zero-padded only when a minutes
     * part is shown.
     */
    private static String formatMimicTime(long remainingTicks) {
        long totalSeconds = Math.max(0L, remainingTicks / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes > 0L) {
            return minutes + "m " + (seconds < 10L ? "0" : "") + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Resets all copy keys, including the four slots with their cached names and costs, to 0 or
     * the empty string. It does not touch the cooldown tags or the FEEDBACK tag. The flag decides
     * only whether the player is told the copy ended.
     */
    private static void clearCopyState(Player player, boolean announceExpire) {
        if (player == null) {
            return;
        }
        if (announceExpire) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Sharingan: copia encerrada.");
        }
        player.getPersistentData().m_128347_(TAG_COPY_CT, 0.0D);
        player.getPersistentData().m_128356_(TAG_COPY_EXPIRE, 0L);
        player.getPersistentData().m_128356_(TAG_COPY_HUD, 0L);
        player.getPersistentData().m_128359_(TAG_COPY_NAME, "");
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_1, 0);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_2, 0);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_3, 0);
        player.getPersistentData().m_128405_(TAG_COPY_SLOT_4, 0);
        player.getPersistentData().m_128359_(TAG_COPY_SLOT_1_NAME, "");
        player.getPersistentData().m_128359_(TAG_COPY_SLOT_2_NAME, "");
        player.getPersistentData().m_128359_(TAG_COPY_SLOT_3_NAME, "");
        player.getPersistentData().m_128359_(TAG_COPY_SLOT_4_NAME, "");
        player.getPersistentData().m_128347_(TAG_COPY_SLOT_1_COST, 0.0D);
        player.getPersistentData().m_128347_(TAG_COPY_SLOT_2_COST, 0.0D);
        player.getPersistentData().m_128347_(TAG_COPY_SLOT_3_COST, 0.0D);
        player.getPersistentData().m_128347_(TAG_COPY_SLOT_4_COST, 0.0D);
    }

    /**
     * Finds a target's copyable technique id, or returns 0. Players are judged only by their
     * capability and never fall through to the checks below. For other entities, the first valid
     * result wins: the entity type's registry name, then the "skill" value, then a list of
     * persistent-data keys.
     */
    private static double resolveCopyableTechnique(LivingEntity target) {
        if (target == null) {
            return 0.0D;
        }
        if (target instanceof Player playerTarget) {
            JujutsucraftModVariables.PlayerVariables vars = playerTarget
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // A player whose own technique is this one yields 0, so the copy fails with "no
            // copyable technique".
            if (isCopyableTechniqueId(vars.PlayerCurseTechnique) && vars.PlayerCurseTechnique != CT_ID) {
                return vars.PlayerCurseTechnique;
            }
            return 0.0D;
        }

        double entityTypeCt = resolveTechniqueFromEntityType(target);
        if (isCopyableTechniqueId(entityTypeCt)) {
            return entityTypeCt;
        }

        double rawSkill = target.getPersistentData().m_128459_("skill");
        // Values of 100 or more are read as id * 100 + slot. For example, 1507 gives floor(15.07)
        // = 15.
        if (rawSkill >= 100.0D) {
            double ctFromRaw = Math.floor(rawSkill / 100.0D);
            if (isCopyableTechniqueId(ctFromRaw)) {
                return ctFromRaw;
            }
        }

        // Tried in this order. The first key holding a copyable id other than CT_ID is returned.
        String[] likelyKeys = {
                "skill1", "skill_1", "p_skill1", "PlayerCurseTechnique", "curse_technique", "technique"
        };
        for (String key : likelyKeys) {
            double value = target.getPersistentData().m_128459_(key);
            if (isCopyableTechniqueId(value) && value != CT_ID) {
                return value;
            }
        }
        return 0.0D;
    }

    /**
     * Maps an entity type to a technique id by substring tests on its registry path, in two
     * namespaces only. The first matching test returns, so a shorter key checked earlier can
     * capture a path meant for a later key, and reordering the tests changes results. Some
     * returned ids, such as 16, 22, 26, 32 and 33, fail isCopyableTechniqueId, so the caller then
     * moves on to the persistent-data checks.
     */
    private static double resolveTechniqueFromEntityType(LivingEntity target) {
        net.minecraft.resources.ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (key == null) {
            return 0.0D;
        }
        String full = key.toString();
        String path = key.m_135815_();

        // An unmatched path in the first namespace returns 0 here. It is not tested against the
        // second namespace's list.
        if (full.startsWith("jujutsucraftaddon:")) {
            if (path.contains("gojo")) return 2.0D;
            if (path.contains("sukuna")) return 1.0D;
            if (path.contains("itadori")) return 21.0D;
            if (path.contains("yuta") || path.contains("rika")) return 5.0D;
            if (path.contains("hakari")) return 29.0D;
            if (path.contains("uraume")) return 24.0D;
            if (path.contains("kashimo")) return 7.0D;
            if (path.contains("wukong")) return 100.0D;
            if (path.contains("zeus")) return ZeusTechniqueProcedure.ZEUS_CT_ID;
        }

        if (full.startsWith("jujutsucraft:")) {
            if (path.contains("sukuna")) return 1.0D;
            if (path.contains("gojo")) return 2.0D;
            if (path.contains("inumaki")) return 3.0D;
            if (path.contains("jogo")) return 4.0D;
            if (path.contains("okkotsu") || path.contains("yuta")) return 5.0D;
            if (path.contains("megumi") || path.contains("fushiguro_megumi")) return 6.0D;
            if (path.contains("kashimo")) return 7.0D;
            if (path.contains("dagon")) return 8.0D;
            if (path.contains("tsukumo")) return 9.0D;
            if (path.contains("choso")) return 10.0D;
            if (path.contains("mei_mei") || path.contains("meimei")) return 11.0D;
            if (path.contains("ishigori")) return 12.0D;
            if (path.contains("nanami")) return 13.0D;
            if (path.contains("hanami")) return 14.0D;
            if (path.contains("mahito")) return 15.0D;
            if (path.contains("mahoraga")) return 16.0D;
            if (path.contains("takaba")) return 17.0D;
            if (path.contains("geto")) return 18.0D;
            if (path.contains("naoya") || path.contains("naobito")) return 19.0D;
            if (path.contains("todo")) return 20.0D;
            if (path.contains("itadori")) return 21.0D;
            if (path.contains("jinichi")) return 22.0D;
            if (path.contains("kurourushi")) return 23.0D;
            if (path.contains("uraume")) return 24.0D;
            if (path.contains("ogi")) return 26.0D;
            if (path.contains("higuruma")) return 27.0D;
            if (path.contains("angel") || path.contains("kurusu_hana")) return 28.0D;
            if (path.contains("hakari")) return 29.0D;
            if (path.contains("miguel")) return 30.0D;
            if (path.contains("kusakabe")) return 31.0D;
            if (path.contains("chojuro")) return 32.0D;
            if (path.contains("yaga")) return 33.0D;
            if (path.contains("nobara") || path.contains("kugisaki")) return 34.0D;
            if (path.contains("junpei") || path.contains("yoshino_junpei")) return 35.0D;
            if (path.contains("nishimiya")) return 36.0D;
            if (path.contains("dhruv")) return 37.0D;
            if (path.contains("uro")) return 38.0D;
            if (path.contains("yorozu")) return 39.0D;
            if (path.contains("ino")) return 40.0D;
            if (path.contains("kaori")) return 42.0D;
            if (path.contains("reggie")) return 43.0D;
            if (path.contains("hazenoki")) return 44.0D;
            if (path.contains("ranta")) return 45.0D;
        }
        return 0.0D;
    }

    /**
     * Whitelist of copyable ids. It rejects values of 0 or less, CT_ID and non-integers, with a
     * tolerance of 0.0001. For example, 2.5 is rejected, while 2.00005 rounds to 2 and is
     * accepted.
     */
    private static boolean isCopyableTechniqueId(double ctId) {
        if (ctId <= 0.0D || ctId == CT_ID) {
            return false;
        }
        int id = (int) Math.round(ctId);
        if (Math.abs(ctId - id) > 0.0001D) {
            return false;
        }
        return switch (id) {
            case 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15, 17, 18, 19, 20,
                    21, 23, 24, 27, 28, 29, 30, 31, 34,
                    35, 36, 37, 38, 39, 40, 42, 43, 44,
                    45, 78, 100, 111, 112, 113, 114, 115, 116, 117 -> true;
            default -> false;
        };
    }

    /**
     * Preferred slot order for a few technique ids, tried first by resolveBestMimicSlots. A
     * repeated entry, such as the second 5 in the list for id 1, is dropped there as a duplicate.
     * Other ids and non-integer values return null.
     */
    private static int[] resolveCuratedMimicSlots(double ctId) {
        int id = (int) Math.round(ctId);
        if (Math.abs(ctId - id) > 0.0001D) {
            return null;
        }
        return switch (id) {
            case 1 -> new int[] { 7, 6, 5, 5 };
            case 2 -> new int[] { 15, 8, 7, 6 };
            case 7 -> new int[] { 15, 10, 5, 5 };
            case 15 -> new int[] { 8, 7, 6, 5 };
            case 21 -> new int[] { 7, 6, 5, 4 };
            case 24 -> new int[] { 9, 8, 6, 5 };
            case 29 -> new int[] { 6, 5, 4, 4 };
            case 100 -> new int[] { 9, 8, 7, 6 };
            case 111 -> new int[] { 6, 5, 4, 3 };
            case 112, 113, 114, 115, 116, 117 -> new int[] { 6, 5, 4, 3 };
            default -> null;
        };
    }

    /**
     * The last-resort order for filling remaining mimic slots. It is the curated list when one
     * exists, otherwise a fixed sweep that starts with slots 5, 6, 4 and 3.
     */
    private static int[] resolveSoftDefaultSlots(double ctId) {
        int[] curated = resolveCuratedMimicSlots(ctId);
        if (curated != null) {
            return curated;
        }
        return new int[] { 5, 6, 4, 3, 10, 11, 9, 8, 7, 12, 13, 14, 15, 16, 17, 18, 19 };
    }

    /**
     * Fixed name, cost and score for specific technique and slot pairs. It is used when probing
     * the slot yields nothing, so these ids can still be copied. It returns null for non-integer
     * ids, for slots outside 3-19 and for any pair not listed.
     */
    private static ProbeCandidate resolveDirectCuratedMimicCandidate(double ctId, int slot) {
        int id = (int) Math.round(ctId);
        if (Math.abs(ctId - id) > 0.0001D || !isMimicSlotAllowed(slot)) {
            return null;
        }
        return switch (id) {
            case 1 -> switch (slot) {
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.dismantle").getString(), 900);
                case 6 -> new ProbeCandidate(6, 240.0D, Component.m_237115_("jujutsu.technique.cleave").getString(), 950);
                case 7 -> new ProbeCandidate(7, 280.0D, Component.m_237115_("jujutsu.technique.open").getString(), 999);
                default -> null;
            };
            case 2 -> switch (slot) {
                case 6 -> new ProbeCandidate(6, 220.0D, Component.m_237115_("jujutsu.technique.blue").getString(), 910);
                case 7 -> new ProbeCandidate(7, 260.0D, Component.m_237115_("jujutsu.technique.red").getString(), 920);
                case 8 -> new ProbeCandidate(8, 260.0D, "Blue Punch", 930);
                case 15 -> new ProbeCandidate(15, 420.0D, Component.m_237115_("jujutsu.technique.purple").getString(), 999);
                default -> null;
            };
            case 7 -> switch (slot) {
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.kashimo1").getString(), 900);
                case 10 -> new ProbeCandidate(10, 280.0D, Component.m_237115_("jujutsu.technique.kashimo2").getString(), 940);
                case 15 -> new ProbeCandidate(15, 320.0D, "Genju Kohaku", 970);
                default -> null;
            };
            case 15 -> switch (slot) {
                case 4 -> new ProbeCandidate(4, 200.0D, Component.m_237115_("jujutsu.technique.attack4").getString(), 880);
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.attack5").getString(), 900);
                case 6 -> new ProbeCandidate(6, 240.0D, Component.m_237115_("jujutsu.technique.mahito_body_repel2").getString(), 930);
                case 7 -> new ProbeCandidate(7, 280.0D, Component.m_237115_("jujutsu.technique.mahito7").getString(), 940);
                case 8 -> new ProbeCandidate(8, 300.0D, Component.m_237115_("jujutsu.technique.attack8").getString(), 950);
                default -> null;
            };
            case 21 -> switch (slot) {
                case 4 -> new ProbeCandidate(4, 200.0D, Component.m_237115_("jujutsu.technique.attack4").getString(), 880);
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.attack5").getString(), 900);
                case 6 -> new ProbeCandidate(6, 260.0D, "Soul Cleave", 950);
                case 7 -> new ProbeCandidate(7, 280.0D, "Soul Dismantle", 960);
                default -> null;
            };
            case 24 -> switch (slot) {
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.uraume_5").getString(), 900);
                case 6 -> new ProbeCandidate(6, 240.0D, Component.m_237115_("jujutsu.technique.uraume_6").getString(), 920);
                case 8 -> new ProbeCandidate(8, 280.0D, Component.m_237115_("jujutsu.technique.uraume_8").getString(), 950);
                case 9 -> new ProbeCandidate(9, 320.0D, Component.m_237115_("jujutsu.technique.uraume_9").getString(), 970);
                default -> null;
            };
            case 29 -> switch (slot) {
                case 4 -> new ProbeCandidate(4, 200.0D, Component.m_237115_("jujutsu.technique.attack4").getString(), 900);
                case 5 -> new ProbeCandidate(5, 220.0D, Component.m_237115_("jujutsu.technique.attack5").getString(), 920);
                case 6 -> new ProbeCandidate(6, 240.0D, Component.m_237115_("jujutsu.technique.flying_kick").getString(), 940);
                default -> null;
            };
            default -> null;
        };
    }

    /**
     * Reads the stored slot for Mimic 1-4. Any other index, or a null player, yields 0, which
     * castCopiedSlot treats as an empty slot.
     */
    private static int getStoredMimicSlot(Player player, int mimicIndex) {
        if (player == null) {
            return 0;
        }
        return switch (mimicIndex) {
            case 1 -> player.getPersistentData().m_128451_(TAG_COPY_SLOT_1);
            case 2 -> player.getPersistentData().m_128451_(TAG_COPY_SLOT_2);
            case 3 -> player.getPersistentData().m_128451_(TAG_COPY_SLOT_3);
            case 4 -> player.getPersistentData().m_128451_(TAG_COPY_SLOT_4);
            default -> 0;
        };
    }

    /**
     * Stores the name and cost for one mimic index, from a fresh probe or else from the curated
     * table. When neither gives a candidate, the name is cleared and the cost set to 0.
     * applyMimicSelectionMetadata then leaves the capability's existing name and cost in place.
     */
    private static void cacheMimicMetadata(Player player, double targetCt, int mimicIndex, int slot) {
        if (player == null || mimicIndex < 1 || mimicIndex > 4 || slot <= 0) {
            return;
        }
        ProbeCandidate candidate = probeTechniqueSlot(player, targetCt, slot);
        if (candidate == null) {
            candidate = resolveDirectCuratedMimicCandidate(targetCt, slot);
        }
        if (candidate == null) {
            setStoredMimicMetadata(player, mimicIndex, "", 0.0D);
            return;
        }
        setStoredMimicMetadata(player, mimicIndex, candidate.name, candidate.cost);
    }

    /**
     * A null name becomes "" and a negative cost is raised to 0. Indexes outside 1-4 write
     * nothing.
     */
    private static void setStoredMimicMetadata(Player player, int mimicIndex, String name, double cost) {
        if (player == null) {
            return;
        }
        String safeName = name == null ? "" : name;
        double safeCost = Math.max(0.0D, cost);
        switch (mimicIndex) {
            case 1 -> {
                player.getPersistentData().m_128359_(TAG_COPY_SLOT_1_NAME, safeName);
                player.getPersistentData().m_128347_(TAG_COPY_SLOT_1_COST, safeCost);
            }
            case 2 -> {
                player.getPersistentData().m_128359_(TAG_COPY_SLOT_2_NAME, safeName);
                player.getPersistentData().m_128347_(TAG_COPY_SLOT_2_COST, safeCost);
            }
            case 3 -> {
                player.getPersistentData().m_128359_(TAG_COPY_SLOT_3_NAME, safeName);
                player.getPersistentData().m_128347_(TAG_COPY_SLOT_3_COST, safeCost);
            }
            case 4 -> {
                player.getPersistentData().m_128359_(TAG_COPY_SLOT_4_NAME, safeName);
                player.getPersistentData().m_128347_(TAG_COPY_SLOT_4_COST, safeCost);
            }
            default -> {
            }
        }
    }

    private static String getStoredMimicName(Player player, int mimicIndex) {
        if (player == null) {
            return "";
        }
        return switch (mimicIndex) {
            case 1 -> player.getPersistentData().m_128461_(TAG_COPY_SLOT_1_NAME);
            case 2 -> player.getPersistentData().m_128461_(TAG_COPY_SLOT_2_NAME);
            case 3 -> player.getPersistentData().m_128461_(TAG_COPY_SLOT_3_NAME);
            case 4 -> player.getPersistentData().m_128461_(TAG_COPY_SLOT_4_NAME);
            default -> "";
        };
    }

    private static double getStoredMimicCost(Player player, int mimicIndex) {
        if (player == null) {
            return 0.0D;
        }
        return switch (mimicIndex) {
            case 1 -> player.getPersistentData().m_128459_(TAG_COPY_SLOT_1_COST);
            case 2 -> player.getPersistentData().m_128459_(TAG_COPY_SLOT_2_COST);
            case 3 -> player.getPersistentData().m_128459_(TAG_COPY_SLOT_3_COST);
            case 4 -> player.getPersistentData().m_128459_(TAG_COPY_SLOT_4_COST);
            default -> 0.0D;
        };
    }

    /**
     * Copies the cached entry into the player's selection in the capability. The slot is always
     * set. The name is set only when it is not blank, and the cost and its "Orgin" twin only when
     * they are above 0, so a slot without cached data keeps whatever selection text and cost were
     * already there. The change is then synced.
     */
    private static void applyMimicSelectionMetadata(Player player, int copiedSlot, int mimicIndex) {
        if (player == null) {
            return;
        }
        final String storedName = getStoredMimicName(player, mimicIndex);
        final double storedCost = getStoredMimicCost(player, mimicIndex);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerSelectCurseTechnique = copiedSlot;
            if (storedName != null && !storedName.isBlank()) {
                vars.PlayerSelectCurseTechniqueName = storedName;
            }
            if (storedCost > 0.0D) {
                vars.PlayerSelectCurseTechniqueCost = storedCost;
                vars.PlayerSelectCurseTechniqueCostOrgin = storedCost;
            }
            vars.syncPlayerVariables(player);
        });
    }

    /**
     * Picks up to four distinct slots in four passes, each stopping once four are found. First the
     * curated order, then all probed slots 3-19 ranked by score, then slots 3-10, then the soft
     * defaults. For id 1 with every probe failing, the curated table fills [7, 6, 5, 0] and the
     * later passes add nothing, so mirrorCopy accepts it.
     */
    private static int[] resolveBestMimicSlots(Player player, double targetCt) {
        int[] result = new int[] { 0, 0, 0, 0 };
        // Returns all zeros when m_5776_ is true or the id is not copyable. mirrorCopy then
        // reports that there are no stable skills.
        if (player == null || player.m_9236_().m_5776_() || !isCopyableTechniqueId(targetCt)) {
            return result;
        }
        int count = 0;
        int[] curated = resolveCuratedMimicSlots(targetCt);
        if (curated != null) {
            for (int preferredSlot : curated) {
                if (count >= 4) {
                    break;
                }
                ProbeCandidate preferred = probeTechniqueSlot(player, targetCt, preferredSlot);
                if (preferred == null) {
                    preferred = resolveDirectCuratedMimicCandidate(targetCt, preferredSlot);
                }
                if (preferred == null || isDuplicateMimicCandidate(player, targetCt, result, count, preferred)) {
                    continue;
                }
                result[count++] = preferred.slot;
            }
        }
        List<ProbeCandidate> candidates = new ArrayList<>();
        // Only probed candidates enter this ranked pass. Curated table entries are used only in
        // the other three passes.
        for (int slot = 3; slot <= 19; slot++) {
            if (slot == 20 || slot == 21) {
                continue;
            }
            ProbeCandidate candidate = probeTechniqueSlot(player, targetCt, slot);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        // Sorted descending by primaryScore, then cost, then slot number. For example, "Attack" at
        // slot 4 scores 220 - 20 = 200 and ranks above "Red" at slot 7, which scores 110 + 40 =
        // 150.
        candidates.sort((a, b) -> {
            int scoreCompare = Integer.compare(b.primaryScore, a.primaryScore);
            if (scoreCompare != 0) {
                return scoreCompare;
            }
            int costCompare = Double.compare(b.cost, a.cost);
            if (costCompare != 0) {
                return costCompare;
            }
            return Integer.compare(b.slot, a.slot);
        });
        for (ProbeCandidate candidate : candidates) {
            if (count >= 4) {
                break;
            }
            if (isDuplicateMimicCandidate(player, targetCt, result, count, candidate)) {
                continue;
            }
            result[count++] = candidate.slot;
        }
        // The loop condition stops as soon as four slots are chosen, and it never looks past slot
        // 10.
        for (int fallbackSlot = 3; count < 4 && fallbackSlot <= 10; fallbackSlot++) {
            ProbeCandidate fallback = probeTechniqueSlot(player, targetCt, fallbackSlot);
            if (fallback == null) {
                fallback = resolveDirectCuratedMimicCandidate(targetCt, fallbackSlot);
            }
            if (fallback == null) {
                continue;
            }
            if (isDuplicateMimicCandidate(player, targetCt, result, count, fallback)) {
                continue;
            }
            result[count++] = fallback.slot;
        }

        if (count < 4) {
            int[] softDefaults = resolveSoftDefaultSlots(targetCt);
            for (int slot : softDefaults) {
                if (count >= 4) {
                    break;
                }
                ProbeCandidate fallbackByName = probeTechniqueSlot(player, targetCt, slot);
                if (fallbackByName == null) {
                    fallbackByName = resolveDirectCuratedMimicCandidate(targetCt, slot);
                }
                if (fallbackByName == null) {
                    continue;
                }
                if (isDuplicateMimicCandidate(player, targetCt, result, count, fallbackByName)) {
                    continue;
                }
                result[count++] = fallbackByName.slot;
            }
        }

        return result;
    }

    /**
     * Treats a candidate as taken when it is null, uses an already chosen slot, or has the same
     * normalized name as one. Each chosen slot is probed again for its name, so one check can cost
     * up to pickedCount probes, and each probe syncs the capability.
     */
    private static boolean isDuplicateMimicCandidate(Player player, double targetCt, int[] pickedSlots, int pickedCount, ProbeCandidate candidate) {
        if (candidate == null) {
            return true;
        }
        for (int i = 0; i < pickedCount; i++) {
            if (pickedSlots[i] == candidate.slot) {
                return true;
            }
            ProbeCandidate existing = probeTechniqueSlot(player, targetCt, pickedSlots[i]);
            if (existing == null) {
                existing = resolveDirectCuratedMimicCandidate(targetCt, pickedSlots[i]);
            }
            if (existing != null && normalizeSkillName(existing.name).equals(normalizeSkillName(candidate.name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the real name and cost behind one technique slot. Slots outside 3-19 return null
     * before any state changes. The eight saved capability fields are put back afterwards even
     * when the probe finds nothing usable. If the capability is absent, the saved copy is a fresh
     * PlayerVariables and the two writes do nothing.
     */
    private static ProbeCandidate probeTechniqueSlot(Player player, double targetCt, int requestedSlot) {
        if (player == null || requestedSlot < 3 || requestedSlot >= 20) {
            return null;
        }

        // Temporarily switch the player to the target technique to read the slot's name and cost, then restore.
        JujutsucraftModVariables.PlayerVariables varsBefore = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        double prevMainCt = varsBefore.PlayerCurseTechnique;
        double prevSecondCt = varsBefore.PlayerCurseTechnique2;
        boolean prevSecondTechnique = varsBefore.SecondTechnique;
        double prevSelect = varsBefore.PlayerSelectCurseTechnique;
        double prevCost = varsBefore.PlayerSelectCurseTechniqueCost;
        double prevCostOrgin = varsBefore.PlayerSelectCurseTechniqueCostOrgin;
        String prevName = varsBefore.PlayerSelectCurseTechniqueName == null ? "" : varsBefore.PlayerSelectCurseTechniqueName;
        boolean prevNoChangeTechnique = varsBefore.noChangeTechnique;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique = targetCt;
            vars.PlayerCurseTechnique2 = 0.0D;
            vars.SecondTechnique = false;
            vars.noChangeTechnique = true;
            vars.PlayerSelectCurseTechnique = requestedSlot;
            vars.PlayerSelectCurseTechniqueName = "";
            vars.PlayerSelectCurseTechniqueCost = 0.0D;
            vars.PlayerSelectCurseTechniqueCostOrgin = 0.0D;
        });

        // Ids of 50 or more go through the variant that takes the technique id and slot as
        // arguments. Lower ids use the procedure that works from the capability fields set just
        // above.
        if (targetCt >= 50.0D) {
            KeyChangeTechniqueOnKeyPressed4Procedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, targetCt, requestedSlot);
        } else {
            KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }

        JujutsucraftModVariables.PlayerVariables varsAfter = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // The procedure may move the selection away from the requested slot. The candidate records
        // the slot it actually landed on, so two requests can yield the same slot, and the
        // duplicate check catches that.
        int actualSlot = (int) Math.round(varsAfter.PlayerSelectCurseTechnique);
        double cost = varsAfter.PlayerSelectCurseTechniqueCost;
        String name = varsAfter.PlayerSelectCurseTechniqueName == null ? "" : varsAfter.PlayerSelectCurseTechniqueName;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique = prevMainCt;
            vars.PlayerCurseTechnique2 = prevSecondCt;
            vars.SecondTechnique = prevSecondTechnique;
            vars.PlayerSelectCurseTechnique = prevSelect;
            vars.PlayerSelectCurseTechniqueCost = prevCost;
            vars.PlayerSelectCurseTechniqueCostOrgin = prevCostOrgin;
            vars.PlayerSelectCurseTechniqueName = prevName;
            vars.noChangeTechnique = prevNoChangeTechnique;
            // Only this restore syncs the capability. The temporary values written before the
            // procedure call are not synced by this method.
            vars.syncPlayerVariables(player);
        });

        if (!isMimicSlotAllowed(actualSlot)) {
            return null;
        }
        if (isLikelyPlaceholderSkillName(name)) {
            return null;
        }
        // A slot with no reported cost is still usable and gets a cost of 1.0, so it sorts below
        // any slot with a real cost at equal score.
        if (cost <= 0.0D) {
            cost = 1.0D;
        }
        return new ProbeCandidate(actualSlot, cost, name, computePrimarySkillScore(name, actualSlot));
    }

    /**
     * Mimic slots are 3 to 19 inclusive. The domain slot 20 lies outside this range.
     */
    private static boolean isMimicSlotAllowed(int slot) {
        return slot >= 3 && slot <= 19 && slot != 20 && slot != 21;
    }

    /**
     * Rejects names that mark a slot as empty, a domain, a dialogue or a placeholder. Substring
     * tests apply anywhere in the lowercased name, so any name containing "test" or "wip" is
     * rejected. A name like "Technique 12" is caught by the final pattern.
     */
    private static boolean isLikelyPlaceholderSkillName(String name) {
        if (name == null) {
            return true;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty() || "-----".equals(trimmed)) {
            return true;
        }
        String lower = trimmed.toLowerCase();
        if (lower.contains("domain expansion") || lower.contains("cancel domain")) {
            return true;
        }
        if (lower.contains("wip") || lower.contains("todo") || lower.contains("debug") || lower.contains("test")) {
            return true;
        }
        if (lower.contains("dialogue")) {
            return true;
        }
        if (lower.equals("jujutsu kaisen")) {
            return true;
        }
        return lower.matches("technique\\s+\\d+");
    }

    /**
     * Ranks probed skills. The base is 220 for slots 3-6, 110 for slots up to 10 and 25 above
     * that. The name then adds 40, or subtracts 20 if it contains "attack", and further keywords
     * subtract fixed penalties. For example, "Open" at slot 7 scores 110 + 40 - 80 = 150, and
     * "Infinity" at slot 5 scores 220 + 40 - 10 = 250.
     */
    private static int computePrimarySkillScore(String name, int slot) {
        int score = 0;
        if (slot >= 3 && slot <= 6) {
            score += 220;
        } else if (slot <= 10) {
            score += 110;
        } else {
            score += 25;
        }
        if (name == null) {
            return score;
        }
        String lower = name.trim().toLowerCase();
        if (lower.isEmpty()) {
            return score;
        }
        if (lower.contains("attack")) {
            score -= 20;
        } else {
            score += 40;
        }
        if (lower.contains("open") || lower.contains("spiderweb") || lower.contains("world slash")) {
            score -= 80;
        }
        if (lower.contains("clone")) {
            score -= 40;
        }
        if (lower.contains("mimic")) {
            score -= 120;
        }
        if (lower.contains("infinity") || lower.contains("armor") || lower.contains("shield")) {
            score -= 10;
        }
        if (lower.contains("counter") || lower.contains("cancel")) {
            score -= 40;
        }
        return score;
    }

    /**
     * Makes names comparable for the duplicate check. It trims, lowercases, strips § formatting
     * codes and collapses runs of whitespace. For example, "§cBlue  Punch" becomes "blue punch".
     */
    private static String normalizeSkillName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name.trim().toLowerCase();
        normalized = normalized.replaceAll("§[0-9a-fk-or]", "");
        normalized = normalized.replaceAll("\\s+", " ");
        return normalized;
    }

    /**
     * Display label for a copied id, rounded to an integer. Ids without a fixed label use the text
     * from target.m_7755_() followed by the id. For example, id 11 gives "<that text> CT[11]".
     */
    private static String resolveTechniqueLabel(double ctId, LivingEntity target) {
        int id = (int) Math.round(ctId);
        String label;
        switch (id) {
            case 1 -> label = "Sukuna";
            case 2 -> label = "Gojo";
            case 3 -> label = "Inumaki";
            case 4 -> label = "Jogo";
            case 5 -> label = "Okkotsu";
            case 6 -> label = "Megumi";
            case 7 -> label = "Kashimo";
            case 8 -> label = "Dagon";
            case 9 -> label = "Tsukumo";
            case 10 -> label = "Choso";
            case 13 -> label = "Nanami";
            case 14 -> label = "Hanami";
            case 15 -> label = "Mahito";
            case 17 -> label = "Takaba";
            case 18 -> label = "Geto";
            case 19 -> label = "Naoya";
            case 20 -> label = "Todo";
            case 21 -> label = "Itadori";
            case 23 -> label = "Kurourushi";
            case 24 -> label = "Uraume";
            case 27 -> label = "Higuruma";
            case 28 -> label = "Angel";
            case 29 -> label = "Hakari";
            case 30 -> label = "Miguel";
            case 31 -> label = "Kusakabe";
            case 34 -> label = "Nobara";
            case 35 -> label = "Junpei";
            case 38 -> label = "Uro";
            case 39 -> label = "Yorozu";
            case 40 -> label = "Ino";
            case 100 -> label = "Wukong";
            case 111 -> label = "Zeus";
            case 112 -> label = "Carrion Requiem";
            case 113 -> label = "Gallows Weave";
            case 114 -> label = "Catacomb Mold";
            case 115 -> label = "Idol of Hunger";
            case 116 -> label = "Ash Menagerie";
            case 117 -> label = "Udyr";
            default -> label = target.m_7755_().getString() + " CT[" + id + "]";
        }
        return label;
    }

    /**
     * The technique counts as equipped when it is either the main or the second technique. A
     * missing capability falls back to a fresh PlayerVariables.
     */
    private static boolean isSharinganEquipped(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerCurseTechnique == CT_ID || vars.PlayerCurseTechnique2 == CT_ID;
    }

    /**
     * Result of probing or of the curated table. It holds the slot actually selected, its cost,
     * its display name and the ranking score used by resolveBestMimicSlots.
     */
    private static class ProbeCandidate {
        private final int slot;
        private final double cost;
        private final String name;
        private final int primaryScore;

        private ProbeCandidate(int slot, double cost, String name, int primaryScore) {
            this.slot = slot;
            this.cost = cost;
            this.name = name;
            this.primaryScore = primaryScore;
        }
    }
}
