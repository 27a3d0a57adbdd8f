/*
 * Turns a player's stored YujiQuestStage into a derived arc value, unlock flags, menu options and
 * gates for the custom skills of the Yuji path. Two capabilities hold the state: the base mod's
 * player variables (technique ids, curse power, selected technique) and the addon's (quest stage,
 * InfusedDomain, counters, unlock flags). Entity persistent data keys carry per-cast flags. Menu
 * picks and selected skill names go to the perform methods. Each perform method checks the quest
 * stage and the shared cooldown effects, then looks for a target, then spends curse power, and
 * only then deals damage and adds a cooldown, so power is not spent when there is nothing in front
 * of the user. The guard-counter and black-flash hooks raise counters in the addon capability and
 * sync them.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.DismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.DivergentProcedure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * 虎杖路径的任务阶段、展开菜单与专属技能逻辑。
 */
public final class YujiQuestSystem {
    // 由任务阶段推算出的弧线阶段值
    public static final int ARC_NONE            = 0;
    /**
     * Values returned by getDerivedArc and written to YujiArcStage; a higher value means a later
     * arc.
     */
    public static final int ARC_AWAKENING       = 1;
    public static final int ARC_COMBAT_TRAINING = 2;
    public static final int ARC_BLACK_FLASH     = 3;
    public static final int ARC_BLOOD_AWAKENING = 4;
    public static final int ARC_MASTERY         = 5;

    public static final String HYBRID_CHAIN_COUNT_KEY = "JJKU_YujiHybridChains";
    public static final String SOUL_IMPACT_COUNT_KEY   = "JJKU_YujiSoulImpactUses";

    // 技能选项常量
    public static final String OPTION_STRONG_ATTACK  = "Strong Attack";
    /**
     * These option strings are both the menu entries and the names that executeYujiMenuAction,
     * isYujiCustomSkillName and performYujiSelectedSkill compare with equals, so changing one
     * string changes both what the menu shows and what it routes to.
     */
    public static final String OPTION_BARRAGE_ATTACK = "Barrage Attack";
    public static final String OPTION_RUN_ATTACK     = "Run Attack";
    public static final String OPTION_JUMP_ATTACK    = "Jump Attack";
    public static final String OPTION_DIVERGENT_FIST = "Divergent Fist";
    public static final String OPTION_VESSEL_DISMANTLE = "Vessel Dismantle";
    public static final String OPTION_VESSEL_CLEAVE    = "Vessel Cleave";
    public static final String OPTION_FUGA_STRIKE      = "Fuga Strike";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private YujiQuestSystem() {
    }

    // ─── 路径判断 ──────────────────────────────────────────────────────────────

    /** 判断玩家是否为虎杖系（PlayerCurseTechnique == 21）。 */
    public static boolean isYujiPath(Entity entity) {
        if (entity == null) {
            return false;
        }
        // An entity without the base capability is judged against a fresh default PlayerVariables
        // instead of failing.
        JujutsucraftModVariables.PlayerVariables vars =
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either the primary or the secondary technique id being 21 qualifies; both are stored as
        // doubles.
        return vars.PlayerCurseTechnique == 21.0 || vars.PlayerCurseTechnique2 == 21.0;
    }

    // ─── 展开状态 ──────────────────────────────────────────────────────────────

    /** 判断展开（InfusedDomain）是否激活且为虎杖系。 */
    public static boolean isYujiExtensionActive(Entity entity) {
        // The path check runs first, so an entity with InfusedDomain set but no Yuji technique
        // still reads as inactive.
        if (!isYujiPath(entity)) {
            return false;
        }
        JujutsucraftaddonModVariables.PlayerVariables addonVars =
                entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return addonVars.InfusedDomain;
    }

    /** 展开技能是否已解锁（需 extension_technique 成就）。 */
    public static boolean hasYujiExtensionUnlocked(Entity entity) {
        // Only a ServerPlayer can have its advancements checked here; client-side players and
        // non-player entities always get false.
        if (entity instanceof ServerPlayer sp && isYujiPath(entity)) {
            return AdvancementHelper.hasAdvancement(sp, "jujutsucraftaddon:extension_technique");
        }
        return false;
    }

    /** 黑闪掌握度：由 YujiQuestStage 直接映射。 */
    public static double getYujiBlackFlashMastery(int stage) {
        // Thresholds are tested from the top down and the first match wins: stage 12 gives 3.0,
        // and stage 8 exactly gives 1.0. These cut points differ from getDerivedArc; for example,
        // stage 13 gives 4.0 here but ARC_BLACK_FLASH (3) there.
        if (stage >= 20) return 5.0;
        if (stage >= 13) return 4.0;
        if (stage >= 11) return 3.0;
        if (stage >= 9)  return 2.0;
        if (stage >= 8)  return 1.0;
        return 0.0;
    }

    // ─── 任务阶段 ──────────────────────────────────────────────────────────────

    /** 读取玩家当前 YujiQuestStage（0 = 未开始）。 */
    public static int getQuestStage(Entity entity) {
        if (entity == null) {
            return 0;
        }
        // The stored double is truncated to int, and negative values are clamped to 0, so callers
        // can compare against positive thresholds. requireNonNull throws if the capability object
        // itself is null.
        return Math.max(0,
                (int) entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).YujiQuestStage);
    }

    /** 由 questStage 推算弧线阶段。 */
    public static int getDerivedArc(int questStage) {
        // Example: stage 17 gives ARC_BLOOD_AWAKENING, and stage 16 falls through to
        // ARC_BLACK_FLASH.
        if (questStage >= 18) return ARC_MASTERY;
        if (questStage >= 17) return ARC_BLOOD_AWAKENING;
        if (questStage >= 13) return ARC_BLACK_FLASH;
        if (questStage >= 8)  return ARC_COMBAT_TRAINING;
        if (questStage >= 1)  return ARC_AWAKENING;
        return ARC_NONE;
    }

    /**
     * 在服务端按 questStage 更新派生的弧线阶段与解锁标记，有变化时同步。
     */
    public static void syncDerivedProgress(Entity entity) {
        // Skips null entities and, as the Javadoc states, client-side levels, so that only the
        // server writes and syncs.
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        // An entity without the addon capability is left untouched.
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftaddonModVariables.PlayerVariables vars =
                    (JujutsucraftaddonModVariables.PlayerVariables) capability;
            int stage = Math.max(0, (int) vars.YujiQuestStage);
            boolean changed = false;
            int derivedArc = getDerivedArc(stage);
            // The arc is overwritten in either direction, so lowering the stage also lowers the
            // arc.
            if ((int) vars.YujiArcStage != derivedArc) {
                vars.YujiArcStage = derivedArc;
                changed = true;
            }
            // 同步各技能可用性标记
            if (stage >= 4 && !vars.YujiDivergentUnlocked) {
                // Unlock flags are only ever set to true here and never cleared, so an earlier
                // unlock survives a later drop in stage even though the arc value drops.
                vars.YujiDivergentUnlocked = true;
                changed = true;
            }
            if (stage >= 5 && !vars.YujiCeFlowUnlocked) {
                vars.YujiCeFlowUnlocked = true;
                changed = true;
            }
            if (stage >= 7 && !vars.YujiCounterUnlocked) {
                vars.YujiCounterUnlocked = true;
                changed = true;
            }
            if (stage >= 8 && !vars.YujiBlackFlashUnlocked) {
                vars.YujiBlackFlashUnlocked = true;
                changed = true;
            }
            if (stage >= 10 && !vars.YujiZoneUnlocked) {
                vars.YujiZoneUnlocked = true;
                changed = true;
            }
            if (stage >= 15 && !vars.YujiBloodUnlocked) {
                vars.YujiBloodUnlocked = true;
                changed = true;
            }
            if (stage >= 16 && !vars.YujiHybridUnlocked) {
                vars.YujiHybridUnlocked = true;
                changed = true;
            }
            if (stage >= 20 && !vars.YujiFullMasteryUnlocked) {
                vars.YujiFullMasteryUnlocked = true;
                changed = true;
            }
            // Syncs only when something changed, so repeated calls with an unchanged stage send
            // nothing.
            if (changed) {
                vars.syncPlayerVariables(entity);
            }
        });
    }

    // ─── 展开菜单 ──────────────────────────────────────────────────────────────

    /** 取得虎杖展开菜单的可用选项列表。 */
    public static List<String> getYujiMenuOptions(Entity entity) {
        // A non-Yuji entity gets an empty list, never null.
        List<String> options = new ArrayList<>();
        if (!isYujiPath(entity)) {
            return options;
        }
        // The thresholds 4, 5, 6 and 10 match the stage checks inside the matching perform
        // methods. Example: stage 5 yields the four base attacks plus Divergent Fist and Vessel
        // Dismantle, six options in all.
        int stage = getQuestStage(entity);

        // 基础攻击始终可用
        options.add(OPTION_STRONG_ATTACK);
        options.add(OPTION_BARRAGE_ATTACK);
        options.add(OPTION_RUN_ATTACK);
        options.add(OPTION_JUMP_ATTACK);

        // Divergent Fist — questStage >= 4
        if (stage >= 4) {
            options.add(OPTION_DIVERGENT_FIST);
        }
        // Vessel Dismantle — questStage >= 5
        if (stage >= 5) {
            options.add(OPTION_VESSEL_DISMANTLE);
        }
        // Vessel Cleave — questStage >= 6
        if (stage >= 6) {
            options.add(OPTION_VESSEL_CLEAVE);
        }
        // Fuga Strike — questStage >= 10
        if (stage >= 10) {
            options.add(OPTION_FUGA_STRIKE);
        }
        return options;
    }

    /** 执行展开菜单中选定的技能。 */
    public static boolean executeYujiMenuAction(Player entity, String optionName) {
        if (entity == null || optionName == null || optionName.isBlank()) {
            return false;
        }
        LevelAccessor world = entity.m_9236_();
        // Strong Attack bypasses castJjcNamed. It sets skill to -99, sets the PRESS_Z flag and
        // applies the CURSED_TECHNIQUE effect for 60 ticks at amplifier 3. There is no stage,
        // cooldown or power check, and it always returns true.
        if (OPTION_STRONG_ATTACK.equals(optionName)) {
            entity.getPersistentData().m_128347_("skill", -99.0);
            entity.getPersistentData().m_128379_("PRESS_Z", true);
            entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 60, 3, false, false));
            return true;
        }
        if (OPTION_BARRAGE_ATTACK.equals(optionName)) {
            // The selection name is the text resolved from the given translation key. castJjcNamed
            // writes it into the base capability's selected technique before firing the key-press
            // procedure.
            return castJjcNamed(world, entity, Component.m_237115_("jujutsu.technique.attack3").getString());
        }
        if (OPTION_RUN_ATTACK.equals(optionName)) {
            return castJjcNamed(world, entity, Component.m_237115_("jujutsu.technique.attack5").getString());
        }
        if (OPTION_JUMP_ATTACK.equals(optionName)) {
            return castJjcNamed(world, entity, Component.m_237115_("jujutsu.technique.attack4").getString());
        }
        if (OPTION_DIVERGENT_FIST.equals(optionName)) {
            // The custom skills do their own stage, cooldown and power checks, so a name that is
            // not in the current menu still returns false rather than casting.
            return performDivergentFist(world, entity);
        }
        if (OPTION_VESSEL_DISMANTLE.equals(optionName)) {
            return performVesselDismantle(world, entity);
        }
        if (OPTION_VESSEL_CLEAVE.equals(optionName)) {
            return performVesselCleave(world, entity);
        }
        if (OPTION_FUGA_STRIKE.equals(optionName)) {
            return performFugaStrike(world, entity);
        }
        // Unknown option names do nothing and report false.
        return false;
    }

    // ─── 技能施放入口 ───────────────────────────────────────────────────────────

    /** 判断技能名是否为虎杖专属技能。 */
    public static boolean isYujiCustomSkillName(String selectedName) {
        if (selectedName == null || selectedName.isBlank()) {
            return false;
        }
        // Only the four custom skills count; the four base attacks are excluded.
        return OPTION_DIVERGENT_FIST.equals(selectedName)
                || OPTION_VESSEL_DISMANTLE.equals(selectedName)
                || OPTION_VESSEL_CLEAVE.equals(selectedName)
                || OPTION_FUGA_STRIKE.equals(selectedName);
    }

    /** 根据技能名路由到对应的施放逻辑。 */
    @SuppressWarnings("null")
    public static boolean performYujiSelectedSkill(LevelAccessor world, LivingEntity entity, String selectedName) {
        if (entity == null || selectedName == null) {
            return false;
        }
        // Routes the same four names as isYujiCustomSkillName. It accepts any LivingEntity, but
        // consumeYujiCursePower needs the base capability, so an entity without it fails at the
        // power step.
        if (OPTION_VESSEL_DISMANTLE.equals(selectedName)) {
            return performVesselDismantle(world, entity);
        }
        if (OPTION_VESSEL_CLEAVE.equals(selectedName)) {
            return performVesselCleave(world, entity);
        }
        if (OPTION_FUGA_STRIKE.equals(selectedName)) {
            return performFugaStrike(world, entity);
        }
        if (OPTION_DIVERGENT_FIST.equals(selectedName)) {
            return performDivergentFist(world, entity);
        }
        return false;
    }

    // ─── 展开被动 Tick ──────────────────────────────────────────────────────────

    /** 展开激活时同步进阶状态。 */
    public static void tickYujiExtension(LevelAccessor world, LivingEntity entity) {
        if (entity == null || !isYujiExtensionActive(entity)) {
            return;
        }
        // Re-derives the arc and unlock flags only while the extension is active.
        syncDerivedProgress(entity);
    }

    // ─── Divergent Fist ────────────────────────────────────────────────────────

    /** questStage >= 4 且展开激活时可用。 */
    public static boolean hasYujiDivergent(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Needs both stage 4 and an active extension, whereas performDivergentFist itself checks
        // only the stage.
        return getQuestStage(entity) >= 4 && isYujiExtensionActive(entity);
    }

    // ─── 伤害 / 格挡 / 黑闪 ────────────────────────────────────────────────────

    /** 伤害确认回调（空实现，保留事件接口）。 */
    public static void onYujiDamageConfirmed(LevelAccessor world, Entity target, Entity attacker) {
    }

    /** 近战命中回调（空实现，保留事件接口）。 */
    public static void onYujiMeleeHit(LevelAccessor world, Entity target, Entity attacker) {
    }

    /** 格挡反击：由 hasYujiCounter 决定是否触发。 */
    @SuppressWarnings("null")
    public static void onYujiGuardCounter(LevelAccessor world, Entity defender, Entity attacker) {
        // Both sides must be living entities; the pattern variables are used for effects and
        // damage below.
        if (!(defender instanceof LivingEntity living) || !(attacker instanceof LivingEntity attackerLiving)) {
            return;
        }
        if (!hasYujiCounter(defender)) {
            return;
        }
        // COUNTER_CD acts as this counter's own cooldown. hasAnyCooldown does not check it, so it
        // does not block the other skills.
        MobEffect counterCooldown = fx(JujutsucraftaddonModMobEffects.COUNTER_CD.get());
        if (living.m_21023_(counterCooldown)) {
            return;
        }
        // The attacker takes a flat 8 damage from the curse damage source, credited to the
        // defender.
        attackerLiving.m_6469_(curseDamage(world, defender), 8.0F);
        // Uses the defender's direction vector, normalized and scaled by 1.1. Only its x and z are
        // applied, with a fixed vertical 0.18; a direction of (0, 0, 1) gives a horizontal push of
        // (0, 1.1).
        Vec3 knock = vec(defender.m_20154_().m_82541_().m_82490_(1.1));
        attackerLiving.m_5997_(knock.f_82479_, 0.18, knock.f_82481_);
        // COUNTER lasts 12 ticks and COUNTER_CD 40 ticks, so at most one counter fires per 40
        // ticks.
        living.m_7292_(new MobEffectInstance(fx(JujutsucraftaddonModMobEffects.COUNTER.get()), 12, 0, false, false, false));
        living.m_7292_(new MobEffectInstance(counterCooldown, 40, 0, false, false, false));
        // Particles are spawned only when the world is a ServerLevel.
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(particle(ParticleTypes.f_123766_), attackerLiving.m_20185_(), attackerLiving.m_20186_() + 1.0, attackerLiving.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            serverLevel.m_8767_(particle(ParticleTypes.f_123797_), attackerLiving.m_20185_(), attackerLiving.m_20186_() + 1.0, attackerLiving.m_20189_(), 10, 0.25, 0.35, 0.25, 0.02);
        }
        if (defender instanceof Player player) {
            // 累积完美格挡次数
            defender.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(c -> {
                JujutsucraftaddonModVariables.PlayerVariables v = (JujutsucraftaddonModVariables.PlayerVariables) c;
                v.YujiPerfectGuards += 1.0;
                v.syncPlayerVariables(player);
            });

            // 展开激活且蹲下时追加一次反击
            boolean infused = ((JujutsucraftaddonModVariables.PlayerVariables) player.getCapability(
                    JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain;
            // A sneaking player with InfusedDomain set lands a second hit of 4, for 12 damage in
            // total, with a stronger push (×2.0 horizontal, 0.35 vertical).
            if (player.m_6144_() && infused) {
                attackerLiving.m_6469_(curseDamage(world, defender), 4.0F);
                Vec3 extKnock = vec(defender.m_20154_().m_82541_().m_82490_(2.0));
                attackerLiving.m_5997_(extKnock.f_82479_, 0.35, extKnock.f_82481_);
                attackerLiving.f_19864_ = true;
                if (world instanceof ServerLevel sl) {
                    sl.m_8767_(particle(ParticleTypes.f_123745_), attackerLiving.m_20185_(), attackerLiving.m_20186_() + 1.0, attackerLiving.m_20189_(), 12, 0.3, 0.4, 0.3, 0.04);
                    sl.m_8767_(particle(ParticleTypes.f_123797_), attackerLiving.m_20185_(), attackerLiving.m_20186_() + 1.0, attackerLiving.m_20189_(), 15, 0.3, 0.4, 0.3, 0.06);
                }
                // The animation packet goes only to the defending player's own connection and
                // carries that player's entity id.
                if (player instanceof ServerPlayer sp) {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                            new ExtensionAnimPlayPacket("perfect_guard", sp.m_19879_()),
                            sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                }
                player.m_5661_(Component.m_237113_("§6§l[Extension] §rPerfect Guard Counter!"), true);
            }
        }
    }

    /** 记录一次黑闪次数。 */
    public static void onYujiBlackFlash(LevelAccessor world, Entity entity) {
        // Counts only players on the Yuji path; any other entity is ignored.
        if (!(entity instanceof Player player) || !isYujiPath(entity)) {
            return;
        }
        entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
            JujutsucraftaddonModVariables.PlayerVariables vars =
                    (JujutsucraftaddonModVariables.PlayerVariables) capability;
            // The total is kept as a double and synced after each increment.
            vars.YujiBlackFlashTotal += 1.0;
            vars.syncPlayerVariables(player);
        });
    }

    /** 计算黑闪概率：questStage >= 8 时生效，Zone 中翻倍。 */
    public static double getYujiBlackFlashChance(int questStage, boolean inZone) {
        // In-zone doubles the base from 110 to 220, but below stage 8 the result is 0 either way.
        // Stage 9 in zone gives 220.
        double base = inZone ? 220.0 : 110.0;
        if (questStage >= 8) {
            return base;
        }
        return 0.0;
    }

    /**
     * Both paths require an active Yuji extension. The module_yuji persistent flag only removes
     * the stage-7 requirement.
     */
    public static boolean hasYujiCounter(Entity entity) {
        if (entity == null) {
            return false;
        }
        // module_yuji 标记且展开激活时，无需 questStage >= 7
        if (entity.getPersistentData().m_128471_("module_yuji") && isYujiExtensionActive(entity)) {
            return true;
        }
        return getQuestStage(entity) >= 7 && isYujiExtensionActive(entity);
    }

    /**
     * Checks only the stage; unlike the counter, it checks neither the path nor the extension.
     */
    public static boolean hasYujiBlackFlash(Entity entity) {
        if (entity == null) {
            return false;
        }
        return getQuestStage(entity) >= 8;
    }

    /**
     * Checks only the stage, at 10, the same threshold that adds Fuga Strike to the menu.
     */
    public static boolean hasYujiZone(Entity entity) {
        if (entity == null) {
            return false;
        }
        return getQuestStage(entity) >= 10;
    }

    // ─── 非公开方法 ────────────────────────────────────────────────────────────

    /** Vessel Dismantle：蹲下时发射斩击投射物，否则对前方单个目标造成伤害。 */
    private static boolean performVesselDismantle(LevelAccessor world, LivingEntity user) {
        // The sneak branch is chosen before any target search, so a sneaking cast spends power and
        // fires even with nothing ahead.
        int stage = getQuestStage(user);
        if (stage < 5 || hasAnyCooldown(user)) {
            return false;
        }
        if (user.m_6144_()) {
            return performSneakVesselDismantle(world, user, stage);
        }
        // Reach is 5.5 with a side padding of 1.8, and the nearest qualifying entity is taken.
        LivingEntity target = getPrimaryFrontalTarget(world, user, 5.5, 1.8);
        if (target == null) {
            return false;
        }
        // Power (100) is taken only after a target exists, so a miss costs nothing.
        if (!consumeYujiCursePower(user, 100.0)) {
            return false;
        }
        // 22 damage from stage 10 on, 18 before that.
        float damage = stage >= 10 ? 22.0F : 18.0F;
        target.m_6469_(curseDamage(world, user), damage);
        // The push follows the user's direction x and z scaled by 0.7, with a fixed vertical 0.18.
        target.m_5997_(user.m_20154_().f_82479_ * 0.7, 0.18, user.m_20154_().f_82481_ * 0.7);
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 25, 0.35, 0.5, 0.35, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 4, 0.0, 0.0, 0.0, 0.0);
        }
        // 60 ticks of COOLDOWN_TIME and 30 of COOLDOWN_TIME_COMBAT (60/2).
        addCooldown(user, 60);
        return true;
    }

    private static boolean performSneakVesselDismantle(LevelAccessor world, LivingEntity user, int stage) {
        // Costs 135, spent before the projectile is created.
        if (!consumeYujiCursePower(user, 135.0)) {
            return false;
        }
        if (!(world instanceof Level level)) {
            return false;
        }
        // From stage 10 on, the projectile gets power 2.8 and damage 13 instead of 2.5 and 10.
        float power = stage >= 10 ? 2.8F : 2.5F;
        double damage = stage >= 10 ? 13.0 : 10.0;
        DismantleEntity projectile = DismantleEntity.shoot(level, user, RandomSource.m_216327_(), power, damage, 1);
        projectile.m_20225_(true);
        if (world instanceof ServerLevel sl) {
            Vec3 eye = vec(user.m_146892_());
            sl.m_8767_(particle(ParticleTypes.f_123766_), eye.f_82479_, eye.f_82480_, eye.f_82481_, 4, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(particle(ParticleTypes.f_123797_), eye.f_82479_, eye.f_82480_, eye.f_82481_, 8, 0.2, 0.2, 0.2, 0.03);
        }
        // 78 ticks, giving 39 ticks of combat cooldown.
        addCooldown(user, 78);
        return true;
    }

    /** Vessel Cleave：对前方扇形范围内所有目标造成伤害。 */
    private static boolean performVesselCleave(LevelAccessor world, LivingEntity user) {
        int stage = getQuestStage(user);
        if (stage < 6) {
            return false;
        }
        if (hasAnyCooldown(user)) {
            return false;
        }
        // A wider side padding (3.0) than Dismantle at the same 5.5 reach, so several entities can
        // be caught. An empty result returns before any power is spent.
        List<LivingEntity> targets = getFrontalTargets(world, user, 5.5, 3.0);
        if (targets.isEmpty()) {
            return false;
        }
        if (!consumeYujiCursePower(user, 120.0)) {
            return false;
        }
        // Each target takes the full amount; it is not split. Three targets at stage 10 take 14
        // each.
        float damage = stage >= 10 ? 14.0F : 11.0F;
        for (LivingEntity t : targets) {
            t.m_6469_(curseDamage(world, user), damage);
            t.m_5997_(user.m_20154_().f_82479_ * 0.45, 0.1, user.m_20154_().f_82481_ * 0.45);
            if (world instanceof ServerLevel sl) {
                sl.m_8767_(particle(ParticleTypes.f_123766_), t.m_20185_(), t.m_20186_() + 0.5, t.m_20189_(), 3, 0.0, 0.0, 0.0, 0.0);
                sl.m_8767_(particle(ParticleTypes.f_123797_), t.m_20185_(), t.m_20186_() + 1.0, t.m_20189_(), 12, 0.3, 0.4, 0.3, 0.03);
            }
        }
        // 70 ticks, giving 35 ticks of combat cooldown.
        addCooldown(user, 70);
        return true;
    }

    /** Fuga Strike：向前冲刺并重击前方最近的目标。 */
    private static boolean performFugaStrike(LevelAccessor world, LivingEntity user) {
        int stage = getQuestStage(user);
        if (stage < 10) {
            return false;
        }
        if (hasAnyCooldown(user)) {
            return false;
        }
        // The longest reach of the custom skills (8.0, side 2.0). The target is fixed before the
        // user moves.
        LivingEntity target = getPrimaryFrontalTarget(world, user, 8.0, 2.0);
        if (target == null) {
            return false;
        }
        if (!consumeYujiCursePower(user, 180.0)) {
            return false;
        }
        // 向前推进
        Vec3 dashVec = vec(user.m_20154_().m_82541_().m_82490_(1.1));
        // The user is pushed along the normalized direction ×1.1 with a vertical 0.1. The target
        // then gets that horizontal vector ×1.6, which is 1.76 per unit of direction.
        user.m_5997_(dashVec.f_82479_, 0.1, dashVec.f_82481_);
        // 命中判定（主目标）
        float damage = stage >= 13 ? 28.0F : 22.0F;
        // 28 damage from stage 13 on, otherwise 22; the target is hit regardless of where the dash
        // leaves the user.
        target.m_6469_(curseDamage(world, user), damage);
        target.m_5997_(dashVec.f_82479_ * 1.6, 0.3, dashVec.f_82481_ * 1.6);
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(particle(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 30, 0.45, 0.55, 0.45, 0.05);
            sl.m_8767_(particle(ParticleTypes.f_123813_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 3, 0.15, 0.15, 0.15, 0.0);
        }
        // 100 ticks, giving 50 ticks of combat cooldown.
        addCooldown(user, 100);
        return true;
    }

    private static boolean performDivergentFist(LevelAccessor world, LivingEntity entity) {
        int stage = getQuestStage(entity);
        if (stage < 4 || hasAnyCooldown(entity)) {
            return false;
        }
        // Costs 80 power. The cooldown of 46 ticks gives 23 ticks of combat cooldown (46/2, above
        // the floor of 20).
        if (!consumeYujiCursePower(entity, 80.0)) {
            return false;
        }
        executeDivergentFist(world, entity);
        addCooldown(entity, 46);
        return true;
    }

    @SuppressWarnings("null")
    private static void executeDivergentFist(LevelAccessor world, LivingEntity entity) {
        // Clears cnt7, cnt1 and skill before the run, so the cnt7 check below reflects only this
        // run.
        entity.getPersistentData().m_128347_("cnt7", 0.0);
        entity.getPersistentData().m_128347_("cnt1", 0.0);
        entity.getPersistentData().m_128347_("skill", 0.0);
        try {
            // Linkage errors and exceptions from the procedure are swallowed, so
            // performDivergentFist still adds its cooldown and returns true after power is spent.
            DivergentProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        } catch (LinkageError | Exception ignored) {
        }
        // If the first run left cnt7 non-zero, the procedure runs once more; there are never more
        // than two runs.
        if (entity.getPersistentData().m_128459_("cnt7") != 0.0) {
            try {
                DivergentProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
            } catch (LinkageError | Exception ignored) {
            }
        }
        // Resets the same keys afterwards and clears attack, so no per-cast state lingers on the
        // entity.
        entity.getPersistentData().m_128347_("cnt7", 0.0);
        entity.getPersistentData().m_128347_("cnt1", 0.0);
        entity.getPersistentData().m_128379_("attack", false);
        entity.getPersistentData().m_128347_("skill", 0.0);
    }

    @SuppressWarnings("null")
    private static LivingEntity getPrimaryFrontalTarget(LevelAccessor world, LivingEntity user, double range, double sideRadius) {
        List<LivingEntity> targets = getFrontalTargets(world, user, range, sideRadius);
        // The list is sorted nearest first, so index 0 is the closest entity, or null when nothing
        // qualifies.
        return targets.isEmpty() ? null : targets.get(0);
    }

    @SuppressWarnings("null")
    private static List<LivingEntity> getFrontalTargets(LevelAccessor world, LivingEntity user, double range, double sideRadius) {
        // The search box is built around a point 0.6×range ahead of the eye, 3.3 blocks for range
        // 5.5, padded by sideRadius and 1.8, with forward×range as a further extent.
        Vec3 eye = vec(user.m_146892_());
        Vec3 forward = vec(user.m_20154_().m_82541_());
        Vec3 center = vec(eye.m_82549_(vec(forward.m_82490_(range * 0.6))));
        AABB box = area(new AABB(center, center).m_82377_(sideRadius, 1.8, sideRadius).m_82369_(vec(forward.m_82490_(range))));
        // The user itself is excluded, along with entities that fail the second predicate check.
        return world.m_6443_(LivingEntity.class, box, t -> t != user && t.m_6084_()).stream()
                .filter(t -> {
                    Vec3 toTarget = vec(t.m_20182_().m_82546_(user.m_20182_()));
                    // Uses feet positions. It drops entities within 0.1 of the user (squared
                    // distance 0.01) and keeps those whose unit direction has a dot product above
                    // 0.3 with forward, which is within about 72.5° of the facing direction.
                    return toTarget.m_82556_() > 0.01 && forward.m_82526_(vec(toTarget.m_82541_())) > 0.3;
                })
                .sorted(Comparator.comparingDouble(t -> t.m_20280_(user)))
                .toList();
    }

    @SuppressWarnings("null")
    private static DamageSource curseDamage(LevelAccessor world, Entity attacker) {
        // Looks up the jujutsucraft:damage_curse damage type in the world's registry on every
        // call. A missing registry or entry throws through requireNonNull rather than returning
        // null.
        ResourceKey<DamageType> key = Objects.requireNonNull(
                ResourceKey.m_135785_(Objects.requireNonNull(Registries.f_268580_), new ResourceLocation("jujutsucraft:damage_curse")));
        Registry<DamageType> registry = Objects.requireNonNull(world.m_9598_().m_175515_(Objects.requireNonNull(Registries.f_268580_)));
        Holder.Reference<DamageType> holder = Objects.requireNonNull(registry.m_246971_(key));
        return new DamageSource(holder, attacker);
    }

    private static boolean castJjcNamed(LevelAccessor world, Player entity, String selectionName) {
        // Sets PRESS_Z, overwrites and syncs the selected technique name, then runs the base
        // key-press procedure. It reports true whatever that procedure does.
        entity.getPersistentData().m_128379_("PRESS_Z", true);
        entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables vars =
                    (JujutsucraftModVariables.PlayerVariables) capability;
            vars.PlayerSelectCurseTechniqueName = selectionName;
            vars.syncPlayerVariables(entity);
        });
        KeyStartTechniqueOnKeyPressedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        return true;
    }

    private static boolean consumeYujiCursePower(Entity entity, double amount) {
        if (entity == null) {
            return false;
        }
        // A one-element array lets the lambda report success. Without the capability it stays
        // false. Example: power 90 and cost 100 leaves the power unchanged and returns false;
        // power 150 leaves 50 and returns true.
        boolean[] ok = {false};
        entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables cap = (JujutsucraftModVariables.PlayerVariables) capability;
            if (cap.PlayerCursePower < amount) {
                return;
            }
            cap.PlayerCursePower -= amount;
            cap.syncPlayerVariables(entity);
            ok[0] = true;
        });
        return ok[0];
    }

    private static boolean hasAnyCooldown(LivingEntity entity) {
        // Any one of the three effects blocks every custom skill.
        return entity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
                || entity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
                || entity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
    }

    private static void addCooldown(LivingEntity entity, int ticks) {
        // COOLDOWN_TIME runs for the full ticks. COOLDOWN_TIME_COMBAT runs for half, but never
        // less than 20, so 30 ticks would give 20 rather than 15.
        entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false, false, false));
        entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), Math.max(ticks / 2, 20), 0, false, false, false));
    }

    /**
     * These four helpers return their argument unchanged and throw on null instead of passing null
     * on.
     */
    @Nonnull
    private static MobEffect fx(@Nonnull MobEffect effect) {
        return Objects.requireNonNull(effect);
    }

    @Nonnull
    private static SimpleParticleType particle(@Nonnull SimpleParticleType type) {
        return Objects.requireNonNull(type);
    }

    @Nonnull
    private static Vec3 vec(@Nullable Vec3 value) {
        return Objects.requireNonNull(value);
    }

    @Nonnull
    private static AABB area(AABB box) {
        return Objects.requireNonNull(box);
    }
}
