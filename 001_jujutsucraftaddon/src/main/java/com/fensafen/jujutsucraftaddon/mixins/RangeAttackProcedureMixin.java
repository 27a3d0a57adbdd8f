/*
 * Hooks the base mod's ranged attack procedure in three places. All knockback goes through a
 * redirect that can block, capture or reshape it. The 0.998 black flash threshold constant is
 * replaced so the original roll passes (returning TRIGGER_THRESHOLD) or keeps its own odds
 * (returning the original value). An injection at the JUJUTSU_GAIN_FAME read handles what follows
 * a black flash. The persistent "cnt_bf" counter links the two black flash hooks: both compare it
 * with 50 minus the rebirth reduction, and the injection resets it after firing.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningChargeSource;
import com.fensafen.jujutsucraftaddon.entity.ItadoriShinjukuEntity;
import com.fensafen.jujutsucraftaddon.events.RebirthQuestTracker;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.BFMasteryProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BlackFlashNerfedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BlackFlashedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ItadoriClan2Procedure;
import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.UroTibHold;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.NanamiKentoEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The priority is far above Mixin's default of 1000.
 */
@Mixin(value = RangeAttackProcedure.class, priority = 1000000)
public abstract class RangeAttackProcedureMixin {

    /** Umbral para forzar True en Math.random() cuando debe "crearse" BF. */
    private static final double TRIGGER_THRESHOLD = 0.001;

    /**
     * With require = 1, loading fails if no setDeltaMovement call is found. Otherwise every
     * knockback in execute passes through here in place of the direct call.
     */
    @Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"),
            require = 1)
    private static void jjku$blockInfinityKnockback(Entity target, Vec3 movement, LevelAccessor world, double x, double y, double z, Entity source) {
        // Returning without calling m_20256_ leaves the target's motion untouched, so the hit
        // produces no knockback.
        if (AdminGojoStateManager.shouldBlockExternalForce(target, source)) return;
        // If the target is captured, skip the knockback entirely
        if (UroTibHold.capture(target, movement, source)) return;
        // AirFollowCombat receives the original vector and returns the vector actually applied.
        target.m_20256_(AirFollowCombat.onKnockback(source, target, movement));
    }

    // --- Helpers ---
    private static boolean isJujutsuCraftEntity(Entity e) {
        if (e == null) return false;
        // An unregistered type yields a null key and counts as non-base. The check is a prefix
        // match, so any namespace beginning with "jujutsucraft" passes.
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return k != null && k.toString().startsWith("jujutsucraft");
    }

    private static boolean hasMahoragaBfBonus(Entity entity) {
        return false;
    }

    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 0.998),
            remap = false,
            require = 0, expect = 0
    )
    private static double injection(double index, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Any null or non-living entity keeps the original 0.998, leaving the base roll unchanged.
        if (world == null || entity == null) return index;

        boolean isEntityLivingBase = entity instanceof LivingEntity;
        if (!isEntityLivingBase) return index;

        // Detección de override por GameChangeManager:
        // si GameChangeManager.getBlackFlashChance() difiere del valor por defecto (0.005),
        // se usa como probabilidad directa (0..1).
        double gcBfChance = GameChangeManager.getBlackFlashChance();
        // Example: a chance of 0.005 differs by 0, so the tiered config below applies. A chance of
        // 0.05 differs by 0.045 > 0.0001, so it becomes a direct roll that forces a black flash
        // about one call in twenty.
        boolean parchmentActive = Math.abs(gcBfChance - 0.005) > 0.0001;

        if (parchmentActive) {
            // An override of zero or below does not disable black flash. It returns the original
            // value, so the base roll still decides.
            if (gcBfChance <= 0.0) return index;
            if (Math.random() < gcBfChance) return TRIGGER_THRESHOLD;
            return index;
        }

        // ===== Config original (sin parchment) =====
        LivingEntity target = (entity instanceof Mob _ent) ? _ent.m_5448_() : null;

        boolean targetIsGojo = false;
        boolean targetIsSukuna = false;
        if (target != null) {
            // A target counts as Gojo by entity class, or when its base-mod PlayerCurseTechnique
            // equals 2.0.
            if (target instanceof GojoSatoruEntity || target instanceof GojoSatoruSchoolDaysEntity
                    || (target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 2.0) {
                targetIsGojo = true;
            }
            if (target instanceof SukunaFushiguroEntity || target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                targetIsSukuna = true;
            }
        }

        if (hasMahoragaBfBonus(entity)) {
            boolean hasFatigue = (entity instanceof LivingEntity _livEnt49 && _livEnt49.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE_BLACK_FLASH.get()));
            if (!hasFatigue && Math.random() < 0.02f) return TRIGGER_THRESHOLD;
        }

        // Example with max health 40: at 10 health (≤ 10) the chance is 5%, at 13 health (≤ 13.33)
        // it is 4%, and above that it is 1%. A failed roll falls through to the later blocks.
        if (entity instanceof ItadoriShinjukuEntity || entity instanceof ItadoriYujiShinjukuEntity) {
            float hp = ((LivingEntity) entity).m_21223_();
            float maxHp = ((LivingEntity) entity).m_21233_();
            if (hp <= (maxHp / 4)) {
                if (Math.random() < 0.05f) return TRIGGER_THRESHOLD;
            } else if (hp <= (maxHp / 3)) {
                if (Math.random() < 0.04f) return TRIGGER_THRESHOLD;
            } else if (Math.random() < 0.01f) {
                return TRIGGER_THRESHOLD;
            }
        }

        if (entity instanceof SukunaPerfectEntity || entity instanceof GojoSatoruEntity
                || entity instanceof OkkotsuYutaCullingGameEntity || entity instanceof NanamiKentoEntity
                || entity instanceof GojoSatoruSchoolDaysEntity || entity instanceof SukunaEntity || entity instanceof SukunaFushiguroEntity) {

            float hp = ((LivingEntity) entity).m_21223_();
            float maxHp = ((LivingEntity) entity).m_21233_();

            // At half health or below, each type rolls its own chance. Sukuna Fushiguro against a
            // Gojo target, and Gojo against a Sukuna target, return the original value at once,
            // which also skips the later BFChance block.
            if (hp <= maxHp / 2) {
                if (entity instanceof SukunaPerfectEntity) {
                    if (Math.random() < 0.05f) return TRIGGER_THRESHOLD;
                } else if (entity instanceof SukunaFushiguroEntity _datEntSukunaFushiguro && _datEntSukunaFushiguro.m_20088_().m_135370_(SukunaFushiguroEntity.DATA_perfect_mode)) {
                    if (Math.random() < 0.05f) return TRIGGER_THRESHOLD;
                } else if (entity instanceof SukunaFushiguroEntity) {
                    // Without a target this branch rolls nothing and falls through to the later
                    // checks.
                    if (target != null) {
                        if (targetIsGojo) return index;
                        if (Math.random() < 0.02f) return TRIGGER_THRESHOLD;
                    }
                } else if (entity instanceof GojoSatoruEntity) {
                    if (targetIsSukuna) return index;
                    if (Math.random() < 0.01f) return TRIGGER_THRESHOLD;
                } else if (entity instanceof OkkotsuYutaCullingGameEntity) {
                    if (Math.random() < 0.0033333334f) return TRIGGER_THRESHOLD;
                } else {
                    if (Math.random() < 0.02f) return TRIGGER_THRESHOLD;
                }
            } else if (entity instanceof GojoSatoruEntity) {
                if (target != null) {
                    if (targetIsSukuna) return index;
                    if (Math.random() < 0.005f) return TRIGGER_THRESHOLD;
                }
            } else if (entity instanceof SukunaFushiguroEntity) {
                if (target != null) {
                    if (targetIsGojo) return index;
                    if (Math.random() < 0.006666667f) return TRIGGER_THRESHOLD;
                }
            } else if (entity instanceof NanamiKentoEntity) {
                if (Math.random() < 0.01f) return TRIGGER_THRESHOLD;
            } else if (entity instanceof OkkotsuYutaCullingGameEntity) {
                if (Math.random() < 0.0025f) return TRIGGER_THRESHOLD;
            } else {
                if (Math.random() < 0.006666667f) return TRIGGER_THRESHOLD;
            }
        }

        // Base por BFChance del jugador (si no es JJC)
        if (!isJujutsuCraftEntity(entity)) {
            var _cap = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            float bf = (float) _cap.BFChance;

            // Bonus por rasgo Vessel One
            if (_cap.TraitVesselOne) {
                bf = Math.max(bf, 500f);
            }

            if (Math.random() < (bf / 1000f)) {
                boolean activado = world.m_6106_().m_5470_()
                        .m_46207_(JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED);
                boolean tieneFatiga = (entity instanceof LivingEntity _livEnt80
                        && _livEnt80.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE_BLACK_FLASH.get()));

                // Black flash fatigue blocks the forced result. With the reworked rule on, the
                // roll also needs cnt_bf at or above the threshold. Example: a rebirth reduction
                // of 10 gives a threshold of 40.
                if (!tieneFatiga) {
                    if (!activado) return TRIGGER_THRESHOLD;
                    if (entity.getPersistentData().m_128459_("cnt_bf") >= (50 - RebirthManager.getBlackFlashThresholdReduction(_cap.rebirthLevel))) return TRIGGER_THRESHOLD;
                }
            }
        }

        return index;
    }

    /**
     * A FIELD injection runs just before execute reads the JUJUTSU_GAIN_FAME key, each time that
     * read is reached.
     */
    @Inject(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModGameRules;JUJUTSU_GAIN_FAME:Lnet/minecraft/world/level/GameRules$Key;"
            ),
            remap = false
    )
    private static void injectProcedure(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world == null || entity == null) return;

        // Player bookkeeping runs before any fatigue or counter gate. The quest hooks, the daily
        // count and the 4-valued jjku_blackflash_recent flag update even when the effect is later
        // skipped.
        if (entity instanceof ServerPlayer serverPlayer) {
            RebirthQuestTracker.onBlackFlash(serverPlayer);
            // Set recent BF flag
            serverPlayer.getPersistentData().m_128405_("jjku_blackflash_recent", 4);
            // Track daily BF count
            serverPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(bfv -> {
                // The increment is synced right away so the client copy matches the server count.
                bfv.DailyBlackFlashCount += 1;
                bfv.syncPlayerVariables(serverPlayer);
            });
            YujiQuestSystem.onYujiBlackFlash(world, serverPlayer);
            QuestEngine.track(serverPlayer, QuestDefs.ObjectiveType.BLACK_FLASH, 1);
        }

        // Para JJC mantenemos su comportamiento
        if (isJujutsuCraftEntity(entity)) {
            BlackFlashedProcedure.execute(world, x, y, z, entity);
            return;
        }

        boolean activado = world.m_6106_().m_5470_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED);
        boolean tieneFatiga = (entity instanceof LivingEntity _livEnt63
                && _livEnt63.m_21023_(JujutsucraftaddonModMobEffects.FATIGUE_BLACK_FLASH.get()));
        // Fatigue stops every remaining effect but does not undo the bookkeeping above.
        if (tieneFatiga) return;

        var vars = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()));

        if (activado) {
            // Sistema de acumulacion para Black Flash (Reworked)
            double kg = 50 - RebirthManager.getBlackFlashThresholdReduction(vars.rebirthLevel);
            if (entity.getPersistentData().m_128459_("cnt_bf") < kg) {
                // Awakening charge builds only while the counter is below the threshold and the
                // player has no second technique. A missing base capability counts as having one.
                boolean noSecondTechnique = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(cap -> cap.PlayerCurseTechnique2 <= 0)
                        .orElse(false);
                if (noSecondTechnique) {
                    AwakeningSystem.onCombatCharge(world, entity, AwakeningChargeSource.BLACK_FLASH);
                }
            }
            // Firing needs both a full counter and Timer1 exactly 1.0. The counter is reset
            // between mastery and the clan and nerf procedures, so it restarts after every
            // reworked black flash.
            if (entity.getPersistentData().m_128459_("cnt_bf") >= kg && vars.Timer1 == 1.0) {
                BlackFlashedProcedure.execute(world, x, y, z, entity);
                BFMasteryProcedure.execute(world, entity);
                entity.getPersistentData().m_128347_("cnt_bf", 0.0);
                ItadoriClan2Procedure.execute(world, entity);
                BlackFlashNerfedProcedure.execute(world, entity);

                // OUT_LINER is added only when ImpactFramesVariable is 0, the effect is not
                // already present and the level check passes. Its duration is random, from 10 to
                // 15, at amplifier 1 with particles and icon hidden.
                if (vars.ImpactFramesVariable == 0.0) {
                    if (!(entity instanceof LivingEntity _livEnt74
                            && _livEnt74.m_21023_(JujutsucraftaddonModMobEffects.OUT_LINER.get()))) {
                        if (entity instanceof LivingEntity _entity) {
                            if (!_entity.m_9236_().m_5776_()) {
                                RandomSource _ri = RandomSource.m_216327_();
                                _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.OUT_LINER.get(),
                                        Mth.m_216271_(_ri, 10, 15), 1, false, false));
                            }
                        }
                    }
                }
            }
        } else {
            // Black Flash instantaneo (clasico)
            if (vars.Timer1 == 1.0) {
                BlackFlashedProcedure.execute(world, x, y, z, entity);
                BFMasteryProcedure.execute(world, entity);
                ItadoriClan2Procedure.execute(world, entity);
                BlackFlashNerfedProcedure.execute(world, entity);

                if (vars.ImpactFramesVariable == 0.0) {
                    if (!(entity instanceof LivingEntity _livEnt90
                            && _livEnt90.m_21023_(JujutsucraftaddonModMobEffects.OUT_LINER.get()))) {
                        if (entity instanceof LivingEntity _entity) {
                            if (!_entity.m_9236_().m_5776_()) {
                                RandomSource _ri = RandomSource.m_216327_();
                                _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.OUT_LINER.get(),
                                        Mth.m_216271_(_ri, 10, 15), 1, false, false));
                            }
                        }
                    }
                }
            }

            // The counter is reset even when Timer1 blocked the effect, so nothing accumulates
            // while the reworked rule is off.
            entity.getPersistentData().m_128347_("cnt_bf", 0.0);
        }
    }
}
