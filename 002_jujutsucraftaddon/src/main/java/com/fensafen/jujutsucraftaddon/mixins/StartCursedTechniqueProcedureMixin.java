/*
 * Hooks the base mod's technique-start procedure at both ends to add addon techniques and
 * cooldowns. The head injector reads the player's variables from both mods' capabilities, strips §
 * codes from the selected name, and tests cases in a fixed order: admin ids 777 and 888, Angel's
 * Jacob's Ladder, the Yuji module cancel-domain, Angel second-slot extensions, then InfusedDomain
 * extensions for Nanami, Tsukumo, Takaba and Mahito. A matched case runs addon code and cancels
 * the original, while an unmatched call lets the original run. The tail injector runs after the
 * original and writes cooldowns, including the jjku_angel_jacob_base_cd value the head injector
 * checks on a later call.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoAttackProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoBurstProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoNewMovesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminPunishmentSystem;
import com.fensafen.jujutsucraftaddon.procedures.AdminSetAbilities;
import com.fensafen.jujutsucraftaddon.procedures.AngelExtinguishmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BurnoutKeyOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoInstantArmsProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoPolymorphicProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoSoulBurstProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SpawnCloneProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaBoogieBombProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaCheckupProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaConfettiDomainProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaFantaSplashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both handlers are static to match the static execute target, taking its world, position and
 * entity parameters plus the CallbackInfo.
 */
@Mixin(value = StartCursedTechniqueProcedure.class, remap = false, priority = 1000000)
public abstract class StartCursedTechniqueProcedureMixin {

    /**
     * Runs before the original body; because it is cancellable, ci.cancel() stops the original
     * technique from starting, while a plain return without cancel lets it proceed. Each case
     * below returns right after cancelling, so later branches never see the same call.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$traitMovesOnlyOnAttack2(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Non-player entities go straight to the original procedure untouched.
        if (!(entity instanceof Player player))
            return;
        // When this flag on the player's level is set, nothing here runs and the original executes
        // as usual.
        if (player.m_9236_().f_46443_)
            return;

        // ── Admin techniques (777 / 888) ────────────────────────────
        JujutsucraftModVariables.PlayerVariables jjc = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // jjc falls back to a new default PlayerVariables when the capability is missing. A null
        // selected name is treated as empty so the string comparisons below cannot throw.
        String sel = jjc.PlayerSelectCurseTechniqueName;
        if (sel == null)
            sel = "";
        // Removes each § plus the one character after it, so a name stored as §eJacob's Ladder
        // compares equal to Jacob's Ladder. Most checks below use selPlain; the Yuji check uses
        // sel.
        String selPlain = sel.replaceAll("§.", "");
        JujutsucraftaddonModVariables.PlayerVariables modAddonVarsForInf = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // This hook runs before every other case and never cancels, so it fires alongside whatever
        // technique is selected, including the admin ones.
        if (modAddonVarsForInf.BurnOutRCT) {
            BurnoutKeyOnKeyPressedProcedure.execute(entity);
        }
		// The second slot is used only when SecondTechnique is set. Only the admin checks use this
		// value; the Angel, Yuji and extension checks below read both slots directly.
		double activeCT = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
        // Selections 1 to 3 each cancel and return at once, and 4 to 8 dispatch in the else-if
        // chain. Any other value, such as 0, runs nothing yet still cancels, so the base technique
        // never starts for id 777.
        if (activeCT == 777) {
            // Only allowed UUIDs may use the admin technique; anyone else is reported and punished.
            if (player instanceof ServerPlayer serverPlayer
                    && !AdminGojoCommand.ALLOWED_UUIDS.contains(serverPlayer.m_20149_())) {
                // Reached only for a ServerPlayer whose UUID string is absent from ALLOWED_UUIDS.
                // Cancelling here stops both the admin move and the base technique.
                AdminPunishmentSystem.reportAndPunish(serverPlayer);
                ci.cancel();
                return;
            }
            double select = jjc.PlayerSelectCurseTechnique;
            if (select == 1) {
                AdminGojoAttackProcedure.executeAttack(world, player);
                ci.cancel();
                return;
            }
            if (select == 2) {
                AdminGojoAttackProcedure.executeKnockback(world, player);
                ci.cancel();
                return;
            }
            if (select == 3) {
                AdminGojoAttackProcedure.executeBarrage(world, player);
                ci.cancel();
                return;
            }
            if (select == 4) {
                // Selection 4 splits into press and release using the adminGojoHolding persistent
                // entry. When that entry reads true the call is treated as a release, otherwise as
                // a press. The entry is not written in this method.
                if (player.getPersistentData().m_128471_("adminGojoHolding")) {
                    AdminGojoBurstProcedure.onRelease(world, player);
                } else {
                    AdminGojoBurstProcedure.onPress(world, player);
                }
            } else if (select == 5) {
                AdminGojoNewMovesProcedure.onPurplePress(world, player);
            } else if (select == 6) {
                AdminGojoNewMovesProcedure.executeRedPistol(world, player);
            } else if (select == 7) {
                AdminGojoNewMovesProcedure.executeNuke(world, player);
            } else if (select == 8) {
                AdminGojoNewMovesProcedure.executeDomainExpansion(world, player);
            }
            ci.cancel();
            return;
        }

        // Same gate as 777, but here the selections run from 0 to 6 with no early returns. Values
        // outside that range still reach the cancel below, so the base technique does not start.
        if (activeCT == 888) {
            if (player instanceof ServerPlayer serverPlayer
                    && !AdminGojoCommand.ALLOWED_UUIDS.contains(serverPlayer.m_20149_())) {
                AdminPunishmentSystem.reportAndPunish(serverPlayer);
                ci.cancel();
                return;
            }
            double select = jjc.PlayerSelectCurseTechnique;
            if (select == 0)
                AdminSetAbilities.executeTeleportStrike(world, player);
            else if (select == 1)
                AdminSetAbilities.executeCEBomb(world, player);
            else if (select == 2)
                AdminSetAbilities.executeTimeFreeze(world, player);
            else if (select == 3)
                AdminSetAbilities.executeHealZone(world, player);
            else if (select == 4)
                AdminSetAbilities.executeVoidSlash(world, player);
            else if (select == 5)
                AdminSetAbilities.executeEntityNuke(world, player);
            else if (select == 6)
                AdminSetAbilities.executeBarrierShield(world, player);
            ci.cancel();
            return;
        }

        // ── Angel: Jacob's Ladder is blocked while its base cooldown is running.
        // Both technique slots are checked.
        final boolean isAngel = jjc.PlayerCurseTechnique == 28
                || jjc.PlayerCurseTechnique == 78
                || jjc.PlayerCurseTechnique2 == 28
                || jjc.PlayerCurseTechnique2 == 78;
        // The value checked here is set to 100 by the tail injector after Jacob's Ladder fires.
        // While it is above zero the call is cancelled and nothing starts.
        if (isAngel && selPlain.equals("Jacob's Ladder")) {
            int cd = player.getPersistentData().m_128451_("jjku_angel_jacob_base_cd");
            if (cd > 0) {
                ci.cancel();
                return;
            }
        }
        // Yuji module: the cancel-domain selection ends the active domain expansion.
        boolean isModuleYuji = (jjc.PlayerCurseTechnique2 == 21 || jjc.PlayerCurseTechnique == 21)
                && player.getPersistentData().m_128471_("module_yuji");
        // Compares the raw sel, not selPlain, with the text of the cancel_domain translation key,
        // so any § codes in the stored name must match too. The effect is removed first, then the
        // base mod's expiry procedure runs with this call's coordinates, and the press is
        // cancelled.
        if (isModuleYuji && sel.equals(Component.m_237115_("jujutsu.technique.cancel_domain").getString())) {
            player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            DomainExpansionEffectExpiresProcedure.execute(world, x, y, z, entity);
            ci.cancel();
            return;
        }

        // Angel in the second slot: Jacob's Ladder Execute starts a charge.
        // Runs before the InfusedDomain branches below.
        if (jjc.PlayerCurseTechnique2 == 28) {
            // Only id 28 in the second slot reaches these extensions; id 78 and the first slot do
            // not.
            if (selPlain.equals("Extension: Jacob's Ladder - Execute")) {
                // Any one of the three effects blocks the charge. The press is still cancelled, so
                // the base technique does not start either.
                if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                        || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                        || player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
                    ci.cancel();
                    return;
                }
                // A second press while the charge flag is set neither resets
                // jjku_angel_jacob_charge_ticks to 0 nor changes the flag, and that press is
                // cancelled too.
                if (!player.getPersistentData().m_128471_("jjku_angel_jacob_charge_active")) {
                    player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", true);
                    player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
                }
                ci.cancel();
                return;
            }
            // Extension: Technique Extinguishment
            if (selPlain.equals("Extension: Technique Extinguishment")) {
                // Runs on every call with this selection; no CE or cooldown check happens here
                // before the procedure.
                AngelExtinguishmentProcedure.execute(world, x, y, z, player);
                ci.cancel();
                return;
            }
        }

        // ── Nanami Extension Techniques ───────────────────────────────────
        // With InfusedDomain and Nanami in either slot, the press may start a
        // charge handled by the helper instead of the base technique.
        final boolean isNanamiExtension = (modAddonVarsForInf.InfusedDomain
                && (jjc.PlayerCurseTechnique == 13 || jjc.PlayerCurseTechnique2 == 13));
        // The helper's boolean result decides the flow. True cancels the base technique. False
        // falls through to the Tsukumo and later checks, and possibly to the base technique.
        if (isNanamiExtension && NanamiExtensionTechniqueHelper.tryStartCharge(player, selPlain)) {
            ci.cancel();
            return;
        }

        // ── Tsukumo Extension: Ground Breaker ─────────────────────────────
        final boolean isTsukumoExtension = modAddonVarsForInf.InfusedDomain
                && (jjc.PlayerCurseTechnique == 9 || jjc.PlayerCurseTechnique2 == 9);
        // Both the prefixed and the bare name are accepted. Ground Breaker is matched before the
        // Tsukumo helper, so the helper never receives these two names.
        if (isTsukumoExtension && (selPlain.equals("Extension: Ground Breaker")
                || selPlain.equals("Ground Breaker"))) {
            TsukumoGroundBreakerProcedure.execute(world, x, y, z, player);
            ci.cancel();
            return;
        }

        // ── Tsukumo Extension Techniques ──────────────────────────────────
        // Like Nanami, the helper may start a charge and the press is cancelled.
        if (isTsukumoExtension && TsukumoExtensionTechniqueHelper.tryStartCharge(player, selPlain)) {
            ci.cancel();
            return;
        }

        // ── Takaba Extension Techniques ───────────────────────────────────
        // Fanta Splash (150 CE), Boogie Bomb (250 CE), Doctor's Checkup (100 CE),
        // Confetti Domain (300 CE). Instant casts — no charge needed.
        boolean isTakabaExtension = modAddonVarsForInf.InfusedDomain
                && (jjc.PlayerCurseTechnique == 17 || jjc.PlayerCurseTechnique2 == 17);
        // Each Takaba cast follows the same order: CE check, COOLDOWN_TIME check, CE deduction,
        // both cooldown effects, then the procedure. Only COOLDOWN_TIME gates a cast, and
        // COOLDOWN_TIME_COMBAT is applied but not checked. A player that is not a ServerPlayer is
        // cancelled without a cast.
        if (isTakabaExtension) {
            // Fanta Splash — 150 CE
            if (selPlain.equals("Extension: Fanta Splash") || selPlain.equals("Fanta Splash")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    // CE is read from the jjc snapshot taken at the top. With 180 CE the check
                    // passes and the deduction leaves 30. If the capability is absent, jjc is a
                    // default object and the ifPresent below skips the deduction.
                    double ce = jjc.PlayerCursePower;
                    if (ce < 150) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Fanta Splash."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Fanta Splash is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    // The deduction goes through ifPresent on the capability and is synced to the
                    // player right after the change.
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 150;
                        pv.syncPlayerVariables(player);
                    });
                    // COOLDOWN_TIME lasts 160 ticks here, and COOLDOWN_TIME_COMBAT lasts 100.
                    // Every Takaba cast checks the same COOLDOWN_TIME effect, so any cast blocks
                    // all four until it ends. Both effects are set before the procedure runs.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 160, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    TakabaFantaSplashProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }

            // Boogie Bomb — 250 CE
            if (selPlain.equals("Extension: Boogie Bomb") || selPlain.equals("Boogie Bomb")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 250) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Boogie Bomb."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Boogie Bomb is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 250;
                        pv.syncPlayerVariables(player);
                    });
                    // Boogie Bomb sets 300 ticks of COOLDOWN_TIME, so it blocks the Takaba
                    // extensions for longer than Fanta Splash's 160.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 300, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    TakabaBoogieBombProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }

            // Doctor's Checkup — 100 CE
            if (selPlain.equals("Extension: Doctor's Checkup") || selPlain.equals("Doctor's Checkup")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 100) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Doctor's Checkup."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Doctor's Checkup is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 100;
                        pv.syncPlayerVariables(player);
                    });
                    // 200 ticks of COOLDOWN_TIME, between Fanta Splash's 160 and Boogie Bomb's
                    // 300.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    TakabaCheckupProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }

            // Confetti Domain — 300 CE
            if (selPlain.equals("Extension: Confetti Domain") || selPlain.equals("Confetti Domain")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 300) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Confetti Domain."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Confetti Domain is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 300;
                        pv.syncPlayerVariables(player);
                    });
                    // Confetti Domain sets the longest Takaba COOLDOWN_TIME, 400 ticks, which
                    // blocks every Takaba extension until it ends.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 400, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    TakabaConfettiDomainProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }
        }

        // ── Mahito Extension Techniques ───────────────────────────────────
        // Soul Clone (200 CE), Soul Burst (150 CE), Instant Arms (200 CE),
        // Polymorphic (400 CE). Instant casts — no charge needed.
        boolean isMahitoExtension = modAddonVarsForInf.InfusedDomain
                && (jjc.PlayerCurseTechnique == 15 || jjc.PlayerCurseTechnique2 == 15);
        // Mahito casts follow the same order of checks as Takaba. COOLDOWN_TIME, which gates every
        // cast here, ranges from 120 ticks for Soul Clone to 600 for Polymorphic. In each case it
        // is longer than COOLDOWN_TIME_COMBAT.
        if (isMahitoExtension) {
            // Soul Clone — 200 CE (gated: only one clone at a time)
            if (selPlain.equals("Extension: Soul Clone") || selPlain.equals("Soul Clone")) {
                // This branch binds no ServerPlayer variable because SpawnCloneProcedure takes the
                // level, position and player instead.
                if (player instanceof ServerPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 200) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Soul Clone."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Soul Clone is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    // CLONE_TICKED refuses a second clone. This check comes after the CE and
                    // cooldown checks, so the cooldown message wins when both apply.
                    if (player.m_21023_(JujutsucraftaddonModMobEffects.CLONE_TICKED.get())) {
                        player.m_5661_(Component.m_237113_("Clone already active!"), true);
                        ci.cancel();
                        return;
                    }
                    // Consume CE
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 200;
                        pv.syncPlayerVariables(player);
                    });
                    // CE is deducted and both cooldowns are applied before the clone spawns, so
                    // the cost and cooldown are in place first.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    // Spawn clone
                    SpawnCloneProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                    // Apply clone tracking effect
                    player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.CLONE_TICKED.get(), -1, 1, false, false));
                    // CLONE_TICKED is applied with duration -1 and amplifier 1 just before this
                    // message. The CLONE_TICKED check above relies on that effect to refuse
                    // another clone.
                    player.m_5661_(Component.m_237113_("Summoning Clone"), true);
                }
                ci.cancel();
                return;
            }

            // Soul Burst — 150 CE
            if (selPlain.equals("Extension: Soul Burst") || selPlain.equals("Soul Burst")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 150) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Soul Burst."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Soul Burst is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 150;
                        pv.syncPlayerVariables(player);
                    });
                    // Soul Burst: 320 ticks of COOLDOWN_TIME block the next Mahito cast, with 160
                    // ticks of COOLDOWN_TIME_COMBAT.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 160, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 320, 0, false, false));
                    MahitoSoulBurstProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }

            // Instant Arms — 200 CE
            if (selPlain.equals("Extension: Instant Arms") || selPlain.equals("Instant Arms")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 200) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Instant Arms."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Instant Arms is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 200;
                        pv.syncPlayerVariables(player);
                    });
                    // Instant Arms: 300 ticks of COOLDOWN_TIME and 100 ticks of
                    // COOLDOWN_TIME_COMBAT.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 300, 0, false, false));
                    MahitoInstantArmsProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }

            // Polymorphic — 400 CE
            if (selPlain.equals("Extension: Polymorphic") || selPlain.equals("Polymorphic")) {
                if (player instanceof ServerPlayer serverPlayer) {
                    double ce = jjc.PlayerCursePower;
                    if (ce < 400) {
                        player.m_5661_(Component.m_237113_("Not enough CE for Polymorphic."), true);
                        ci.cancel();
                        return;
                    }
                    if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                        player.m_5661_(Component.m_237113_("Polymorphic is on cooldown."), true);
                        ci.cancel();
                        return;
                    }
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pv -> {
                        pv.PlayerCursePower -= 400;
                        pv.syncPlayerVariables(player);
                    });
                    // Polymorphic, the costliest cast at 400 CE, also sets the longest block: 600
                    // ticks of COOLDOWN_TIME, or 30 seconds at 20 ticks per second.
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 200, 0, false, false));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 600, 0, false, false));
                    MahitoPolymorphicProcedure.execute(serverPlayer);
                }
                ci.cancel();
                return;
            }
        }
    }

    /**
     * Angel: after Jacob's Ladder is used (skill 2815), set its 100-tick base
     * cooldown and apply both cooldown effects. Also applies the Inumaki
     * Extension cooldown afterwards.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjku$angelJacobCooldownAfterUse(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Like the head injector, this returns for non-players and when the level flag is set. As
        // a TAIL injector it runs only when the original body reached its end, so a call cancelled
        // at the head never gets here.
        if (!(entity instanceof Player player))
            return;
        if (player.m_9236_().f_46443_)
            return;
        JujutsucraftModVariables.PlayerVariables jjc = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
		// Repeats the head injector's Angel test on ids 28 and 78 in both slots. The method
		// returns here for players with neither id.
		boolean isAngel = jjc.PlayerCurseTechnique == 28
				|| jjc.PlayerCurseTechnique == 78
				|| jjc.PlayerCurseTechnique2 == 28
				|| jjc.PlayerCurseTechnique2 == 78;
		if (!isAngel)
			return;

		String sel = jjc.PlayerSelectCurseTechniqueName;
		if (sel == null)
			sel = "";
		String selPlain = sel.replaceAll("§.", "");
		// Both conditions are needed: the selection must be Jacob's Ladder, and the persistent
		// skill value must equal 2815 after the original ran. The 100 written here is what the
		// head injector compares against zero to block the next press.
		if (selPlain.equals("Jacob's Ladder") && player.getPersistentData().m_128459_("skill") == 2815) {
			player.getPersistentData().m_128405_("jjku_angel_jacob_base_cd", 100);
			LivingEntity living = player;
			// Both effects last 100 ticks, the same as the base value, which is 5 seconds at 20
			// ticks per second.
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0, false, false));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
		}

        // Inumaki Extension (second slot, InfusedDomain): once a skill has fired
        // and no cooldown is active, apply the stored COOLDOWN_TICKS as
        // COOLDOWN_TIME, and at most 100 ticks of COOLDOWN_TIME_COMBAT.
        boolean isInumakiExtension = (jjc.PlayerCurseTechnique2 == 3)
                && player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
        if (!isInumakiExtension)
            return;
        // A skill value of zero or below ends the method, so no cooldown is applied.
        double skill = player.getPersistentData().m_128459_("skill");
        if (skill <= 0)
            return;
        // An existing cooldown effect is left as it is rather than replaced.
        if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
            return;
        // COOLDOWN_TICKS is rounded to the nearest tick: 249.6 becomes 250, and 0.4 becomes 0,
        // which then takes the fallback path.
        int cooldownTicks = (int) Math.round(player.getPersistentData().m_128459_("COOLDOWN_TICKS"));
        if (cooldownTicks <= 0) {
            // No stored cooldown: fall back to 400 ticks for Explode / Die.
            String inumakiSel = jjc.PlayerSelectCurseTechniqueName;
            if (inumakiSel == null)
                inumakiSel = "";
            // Only §e and double quotes are stripped here, unlike selPlain's removal of every §
            // pair. A name stored as §e followed by Explode in quotes becomes Explode and gets 400
            // ticks.
            String inumakiSelPlain = inumakiSel.replace("§e", "").replace("\"", "");
            if ("Explode".equals(inumakiSelPlain) || "Die".equals(inumakiSelPlain))
                cooldownTicks = 400;
        }
        // Any other selection with no stored value ends here with no cooldown.
        if (cooldownTicks <= 0)
            return;
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), cooldownTicks, 0, false, false));
        // The combat effect is capped at 100 ticks. With 400 the effects get 400 and 100, and with
        // 60 both get 60.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                Math.min(100, cooldownTicks), 0, false, false));
    }
}
