/*
 * Takes over the reverse cursed technique key press at the head of the base procedure. When the
 * entity is null or the disable gamerule is on, the early exits leave the original procedure
 * running. Module Yuji handling, the Sukuna vessel lock and the addon's own logic all cancel it.
 * The replacement first computes a tier in level, where -1 means no RCT, from curse power,
 * advancements, effects, tags and entity data. It then grants the REVERSE_CURSED_TECHNIQUE effect,
 * either directly for cursed spirits or through an effect give command, and plays a click sound.
 * The command's amplifier comes from RCTCount, the rct_output skill tree node and gamerules.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyReverseCursedTechniqueOnKeyPressedProcedure.class, priority = -10000)
public abstract class ReverseKeyMixin {
    /**
     * The injection is at HEAD and cancellable, so each ci.cancel() below stops the original
     * procedure. Any return before a cancel lets the original run as usual.
     */
    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(Entity entity, CallbackInfo ci) {
        // A null entity returns without cancelling, so the original procedure still receives it.
        if (entity == null)
            return;

        // With this gamerule on, the original procedure runs untouched.
        if (entity.m_9236_().m_6106_().m_5470_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)) {
            return;
        }

        // Module Yuji may consume the key press itself.
        if (entity instanceof ServerPlayer modulePlayer
                && ModuleYujiAbilitySystem.castRctKey(modulePlayer)) {
            // When castRctKey reports the press as handled, nothing else here runs and the base
            // procedure is skipped.
            ci.cancel();
            return;
        }

        // Admin Gojo skips the vessel lock and gets full RCT output.
        boolean adminGojo = entity instanceof ServerPlayer serverPlayer
                && AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(serverPlayer);

        // moduleYuji needs both an active module and mastery. It later sets level 0 and adds an
        // amplifier bonus.
        boolean moduleYuji = entity instanceof ServerPlayer yujiPlayer
                && ModuleYujiAbilitySystem.isModuleYujiActive(yujiPlayer)
                && ModuleYujiAbilitySystem.hasMastery(yujiPlayer);

        // Vessel lock: when the gamerule is on, Sukuna vessels (flag_sukuna or the
        // Sukuna effect) without the RCT advancement cannot use RCT.
        if (!adminGojo
                && entity.m_9236_().m_46469_().m_46207_(
                        JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES)
                && entity instanceof ServerPlayer sp) {
            // A missing capability falls back to a fresh PlayerVariables, so flag_sukuna then
            // comes from its default.
            boolean flagSukuna = entity.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables()).flag_sukuna;
            boolean hasSukunaEffect = sp.m_21023_(
                    JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
            boolean isVessel = flagSukuna || hasSukunaEffect;
            // canUseRct is consulted only for vessels. Non-vessels and admin Gojo skip this block
            // entirely.
            if (isVessel
                    && !AdvancementHelper.canUseRct(sp)) {
                // The denial is logged with both vessel signals so the two triggers can be told
                // apart. The press is then swallowed with no message or sound.
                JjkuAuditLog.log(
                        JjkuAuditLog.Category.SECURITY,
                        sp, "VESSEL_RCT_DENIED",
                        "no reverse_cursed_technique advancement (flag=" + flagSukuna
                                + " effect=" + hasSukunaEffect + ")");
                ci.cancel();
                return;
            }
        }

        // From here on the original procedure never runs, and every remaining path, denial
        // included, is handled by this method.
        ci.cancel();
        // level carries the RCT tier: -1 denies, 0 and 1 are tiers, and ZONE can raise it further.
        double level = (double) 0;
        boolean isPlayer = false;
        isPlayer = entity instanceof Player;
        if (isPlayer) {
            // A player who already has the REVERSE_CURSED_TECHNIQUE effect gets nothing, not even
            // the click sound.
            if (entity instanceof LivingEntity _livEnt0
                    && _livEnt0.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()))
                return;
        }
        // Requires no active CURSED_TECHNIQUE effect and a "skill" value of 0. Otherwise players
        // get the dont_use message at the bottom.
        if (!(entity instanceof LivingEntity _livEnt1
                && _livEnt1.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
                && entity.getPersistentData().m_128459_("skill") == (double) 0) {
            // This is checked before the player branch, so a player flagged CursedSpirit gets
            // level 1 without any curse power check.
            if (entity.getPersistentData().m_128471_("CursedSpirit")) {
                // Spirits always allowed
                level = 1;
            } else if (isPlayer) {
                JujutsucraftModVariables.PlayerVariables jujutsucraftVariables = entity
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (null))
                        .orElse(new JujutsucraftModVariables.PlayerVariables());

                // The chain depends on order: admin Gojo wins over Module Yuji, and both still
                // need PlayerCursePower of at least 10. For example, admin Gojo with power 8
                // misses every branch and ends at -1.
                if (adminGojo && jujutsucraftVariables.PlayerCursePower >= 10) {
                    level = 1;
                } else if (moduleYuji && jujutsucraftVariables.PlayerCursePower >= 10) {
                    level = 0;
                } else if (jujutsucraftVariables.PlayerCursePowerFormer > 150
                        && jujutsucraftVariables.PlayerCursePower >= 10) {
                    // Tier 2 advancement or an active Sukuna effect gives level 1,
                    // tier 1 advancement gives level 0, otherwise no RCT.
                    boolean hasRct2 = false;
                    // The advancement lookup needs a ServerPlayer and a found advancement. A
                    // missing advancement counts as not done.
                    if (entity instanceof ServerPlayer sukunaRctPlayer2) {
                        Advancement advRct2 = sukunaRctPlayer2.f_8924_.m_129889_()
                                .m_136041_(new ResourceLocation("jujutsucraft:reverse_cursed_technique_2"));
                        hasRct2 = sukunaRctPlayer2.m_9236_() instanceof ServerLevel && advRct2 != null
                                && sukunaRctPlayer2.m_8960_().m_135996_(advRct2).m_8193_();
                    }
                    // Precedence runs: tier 2 advancement first, then an active SUKUNA_EFFECT,
                    // then the tier 1 advancement giving 0. Non-server players fall to -1.
                    if (hasRct2) {
                        level = 1;
                    } else if (entity instanceof LivingEntity sukunaEffectEntity
                            && sukunaEffectEntity.m_21023_(
                                    JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                        level = 1;
                    } else if (entity instanceof ServerPlayer sukunaRctPlayer1) {
                        Advancement advRct1 = sukunaRctPlayer1.f_8924_.m_129889_()
                                .m_136041_(new ResourceLocation("jujutsucraft:reverse_cursed_technique_1"));
                        level = (sukunaRctPlayer1.m_9236_() instanceof ServerLevel && advRct1 != null
                                && sukunaRctPlayer1.m_8960_().m_135996_(advRct1).m_8193_())
                                        ? 0
                                        : -1;
                    } else {
                        level = -1;
                    }
                } else {
                    level = -1;
                }
            } else if (entity.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("jujutsucraft:can_use_reverse_cursed_technique")))
                    || entity.getPersistentData().m_128441_("entity_can_use_rct")
                            && entity.getPersistentData().m_128471_("entity_can_use_rct")
                    || entity instanceof DaburaKarabaEntity
                            && (boolean) ((DaburaKarabaEntity) entity).m_20088_()
                                    .m_135370_(DaburaKarabaEntity.DATA_reverse_cursed_technique)
                    || entity instanceof GojoSatoruSchoolDaysEntity
                            && (boolean) ((GojoSatoruSchoolDaysEntity) entity).m_20088_()
                                    .m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)) {
                // Non-player entities qualify through the tag, an entity_can_use_rct flag that
                // must both exist and be true, or the synced data of the two named entity types.
                // Their tier comes from a value read from the living entity. A non-living entity
                // gets -1 here, which the next line turns into 0.
                level = entity instanceof LivingEntity _livEnt3 ? _livEnt3.m_21233_() : -1;
                // Anything above 800 becomes tier 1 and everything else, -1 included, becomes tier
                // 0.
                level = level > 800 ? 1 : 0;
            } else {
                level = -1;
            }
            // Only a denied result is raised, so a creative player already at tier 0 keeps 0.
            if (level < 0 && (entity instanceof Player _plr0 && _plr0.m_7500_())) {
                // Creative players can always use RCT.
                level = 1;
            }
            if (level >= 0) {
                if (entity instanceof LivingEntity _livEnt16
                        && _livEnt16.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
                    // ZONE adds 1 plus the value read from its effect instance, or 0 if that
                    // instance is null. For example, level 1 with that value 2 becomes 4.
                    level += 1 + (entity instanceof LivingEntity _livEnt18
                            && _livEnt18.m_21023_(JujutsucraftModMobEffects.ZONE.get())
                                    ? (_livEnt18.m_21124_(JujutsucraftModMobEffects.ZONE.get()) != null
                                            ? _livEnt18.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19564_()
                                            : 0)
                                    : 0);
                }
                if (entity instanceof LivingEntity _livEnt19)
                    _livEnt19.m_21195_(JujutsucraftModMobEffects.GUARD.get());
                // PRESS_M is set to true for every allowed entity before the effect is granted.
                entity.getPersistentData().m_128379_("PRESS_M", true);
                // The spirit test accepts CursedSpirit stored either as a boolean true or as the
                // number 1.
                if (entity.getPersistentData().m_128471_("CursedSpirit")
                        || entity.getPersistentData().m_128459_("CursedSpirit") == 1) {
                    boolean spiritRctEnabled = entity.m_9236_().m_46469_()
                            .m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
                    // Spirits get the effect only when the JJKU_CURSED_SPIRIT_RCT gamerule is on
                    // and their addon capability has rctspirit set.
                    if (spiritRctEnabled
                            && entity
                                    .getCapability(
                                            JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).rctspirit) {
                        // The amplifier is level rounded and negated: level 1 gives -1 and level 0
                        // gives 0. The duration is Integer.MAX_VALUE.
                        if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                            _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                                    Integer.MAX_VALUE, (int) (Math.round(level) * -1), true, true));
                    } else if (entity instanceof Player _player) {
                        if (!_player.m_9236_().m_5776_() && !_player.m_7500_()) {
                        }
                    }
                } else {
                    // For non-spirits, level only gates entry here. The amplifier is computed from
                    // RCTCount instead.
                    JujutsucraftaddonModVariables.PlayerVariables addonVariables = entity
                            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                    // Amplifier grows with RCT usage, plus the skill tree node, capped by the gamerule.
                    int rctNodeBonus = SkillTreeData.hasNode(entity, "rct_output") ? 1 : 0;
                    // Integer truncation floors usage: RCTCount 12000 gives 2, and anything under
                    // 10000 gives the minimum of 1. The node adds 1 on top.
                    int rctAmp = Math.max(1, (int) (addonVariables.RCTCount / 5000.0)) + rctNodeBonus;
                    int rctLevelCap = entity.m_9236_().m_46469_()
                            .m_46215_(JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP);
                    // A cap of 0 or less leaves the amplifier uncapped. The node bonus sits on top
                    // of the cap, so cap 2 with the node allows up to 3.
                    if (rctLevelCap > 0) {
                        rctAmp = Math.min(rctAmp, rctLevelCap + rctNodeBonus);
                    }
                    if (moduleYuji) {
                        // The bonus is read from GameChangeManager under
                        // module_yuji.rct.amp_bonus, with 3.0 passed along, and rounded to an int.
                        rctAmp += (int) Math.round(GameChangeManager.getValue("module_yuji.rct.amp_bonus", 3.0));
                    }
                    // The final clamp keeps the amplifier between 0 and 255 before it is written
                    // into the command text.
                    rctAmp = Math.max(0, Math.min(255, rctAmp));
                    Entity _ent = entity;
                    // The command runs at permission level 4 with the entity as its source, so @s
                    // targets this entity. It runs only when a server is reachable.
                    if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                        _ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                                _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(),
                                _ent.m_5446_(), _ent.m_20194_(), _ent),
                                "effect give @s jujutsucraft:reverse_cursed_technique infinite " + rctAmp + " true");
                }
            }
            {
                // This sound plays for every press that passed the skill check, including ones
                // that ended at level -1.
                Entity _ent = entity;
                if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
                    _ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
                            _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4, _ent.m_7755_().getString(),
                            _ent.m_5446_(), _ent.m_20194_(), _ent), "playsound ui.button.click master @s");
            }
        } else if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            // Sent only to the player, wrapping the translated dont_use text as a literal
            // component.
            player.m_5661_(Component.m_237113_(Component.m_237115_("jujutsu.message.dont_use").getString()), false);
        }
    }
}
