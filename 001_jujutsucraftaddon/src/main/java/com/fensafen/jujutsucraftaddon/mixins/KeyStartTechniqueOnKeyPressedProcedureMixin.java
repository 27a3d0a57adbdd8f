/*
 * Routes start-technique key presses from the base mod to addon abilities before the base
 * procedure can start a technique. Most HEAD injectors read the caster's selected slot or
 * technique name from the base player capability, and often the addon capability's InfusedDomain
 * flag and cooldown effects. When a press belongs to an addon ability, the injector runs its
 * procedure, applies cooldown effects, charges energy and cancels the call so the original body
 * never runs. Presses nobody claims reach the original body, and afterwards the TAIL injector adds
 * summon, output, clone and animation follow-ups. Injectors share state through capability fields
 * and the entity's persistent NBT keys such as skill, cnt6, PRESS_Z and the jjku_ keys.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.bindingvow.SwapWithYourVowManager;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Animations2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ChosoExtensionTwoProcedure;
import com.fensafen.jujutsucraftaddon.procedures.HRAttack1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.HigurumaExtensionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoCloneGunProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoInstantGiantProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoRestoreSizeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MahitoTinyProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowJutsuProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowStalkProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowTransportProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBlackFlashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHighOutputDismantleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiRadialDismantleReleaseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NueSummonProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ProcedureUraumeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RemoveCE;
import com.fensafen.jujutsucraftaddon.procedures.SpawnCloneProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaCleaveRushProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaDismantleChargeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TodoFakeClapProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TodoMultiSwapProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaCannonballProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaStrikeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoInfiniteMassProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMassPunchProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMasslessDashProcedure;
import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.JinichiRantaExtensionHelper;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;
import com.fensafen.jujutsucraftaddon.util.SukunaExecGuard;
import com.fensafen.jujutsucraftaddon.util.SukunaFormUtil;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.TigerFuneralEntity;
import net.mcreator.jujutsucraft.entity.ToadEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every injector here hooks the target's static execute(world, x, y, z, entity) and takes the same
 * parameters plus a CallbackInfo. It uses remap = false because the target method belongs to the
 * base mod and has no vanilla mapping.
 */
@Mixin(value = KeyStartTechniqueOnKeyPressedProcedure.class, priority = -10000)
public abstract class KeyStartTechniqueOnKeyPressedProcedureMixin {

	/**
	 * Reentrancy flag read by jjku$megumiExtensionBar. While it is true, that handler returns at
	 * once and the press falls through to the other handlers and the original body.
	 */
	private static boolean jjku$insideMegumiExec = false;

	/**
	 * Records attack presses for AirFollowCombat on the client. It never cancels, so the base
	 * procedure still handles the same press.
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void jjku$airStrikePress(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Runs only when the world reports client side, the caster is a Player and AirFollowCombat
		// is enabled for that player.
		if (!world.m_5776_() || !(entity instanceof Player player) || !AirFollowCombat.enabled(player))
			return;
		// If the capability is absent, a fresh PlayerVariables is used, so the checks below read
		// that instance's field values instead of failing.
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The selection is reduced modulo 100, so a selection of 101 gives slot 1. Only slots 0
		// through 2 count as attack presses, and a negative remainder is rejected.
		double slot = jjcVars.PlayerSelectCurseTechnique % 100;
		// Requires a technique other than 0 and PhysicalAttack set, so a player with no technique,
		// or one not in physical attack mode, records nothing.
		if (jjcVars.PlayerCurseTechnique == 0 || !jjcVars.PhysicalAttack || slot < 0 || slot > 2)
			return;

		// A combat cooldown whose amplifier is 0 does not block the press; only a positive
		// amplifier does.
		MobEffectInstance cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		// Any active CURSED_TECHNIQUE effect also suppresses the record.
		if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				|| cooldown != null && cooldown.m_19564_() > 0)
			return;

		CompoundTag data = player.getPersistentData();
		// The counter rises on every press, so a reader can tell new presses apart even when
		// jjku_air_strike is already true from an earlier one.
		data.m_128405_("jjku_air_press", data.m_128451_("jjku_air_press") + 1);
		// The slot is stored as an int, so 1.0 is saved as 1.
		data.m_128405_("jjku_air_press_slot", (int) Math.round(slot));
		data.m_128379_("jjku_air_strike", true);
	}

	/**
	 * Yuji: if the player selected a custom skill name, execute it and cancel the
	 * original key behavior.
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$yujiExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Only living entities can perform Yuji skills, so any other entity passes through.
		if (!(entity instanceof LivingEntity living))
			return;
		// Module Yuji players are handled by the slot-based injectors below. This path serves only
		// the quest-based Yuji extension.
		if (ModuleYujiAbilitySystem.isModuleYujiActive(entity)
				|| !YujiQuestSystem.isYujiExtensionActive(entity))
			return;

		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		// A null selection name becomes "", which then goes through the custom-name check like any
		// other string.
		String selected = jjcVars.PlayerSelectCurseTechniqueName == null
				? ""
				: jjcVars.PlayerSelectCurseTechniqueName;
		// Names that are not Yuji custom skills leave the press to the base procedure.
		if (!YujiQuestSystem.isYujiCustomSkillName(selected))
			return;

		YujiQuestSystem.performYujiSelectedSkill(world, living, selected);
		// The call is cancelled after the skill runs, whatever performYujiSelectedSkill did, so
		// the base technique never starts for these names.
		cir.cancel();
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$moduleYujiMultiPiercingBlood(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Claims the press only for a module Yuji caster whose rounded selection equals this
		// ability's SLOT.
		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity) || jjku$slotOf(entity) != ModuleYujiMultiPiercingBloodProcedure.SLOT)
			return;
		// Cancels before any further check, so every early return below still swallows the key and
		// the base procedure never runs for this slot.
		cir.cancel();
		// Spectators, non-server players and a missing ability definition end the press with
		// nothing spent.
		if (!(entity instanceof ServerPlayer player) || !ModuleYujiMultiPiercingBloodProcedure.hasAbilityDefinition() || player.m_5833_())
			return;
		var jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(null);
		if (jjcVars == null) return;
		// Sets noChangeTechnique and then calls the base change-technique procedure. The selection
		// is rechecked afterwards because that call can move it off this slot.
		jjcVars.noChangeTechnique = true;
		KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player);
		// If the selection moved, or LogicStartProcedure rejects the start, nothing runs and
		// nothing is spent.
		if (jjcVars.PlayerSelectCurseTechnique != ModuleYujiMultiPiercingBloodProcedure.SLOT || !LogicStartProcedure.execute(player))
			return;
		// Negative costs are clamped to zero; for example, -20 becomes 0, so the check passes and
		// spending removes nothing.
		double ceCost = Math.max(0, jjcVars.PlayerSelectCurseTechniqueCost);
		// Creative players skip the cost check here and the spend below.
		if (!player.m_7500_() && jjcVars.PlayerCursePower < ceCost)
			return;
		// PRESS_Z is set before the ability runs so the procedure sees the key as held.
		player.getPersistentData().m_128379_("PRESS_Z", true);
		// Energy is charged only when execute reports success. A failed start costs nothing.
		if (!ModuleYujiMultiPiercingBloodProcedure.execute(player))
			return;
		if (!player.m_7500_())
			JJKURCEMath.safeSpendJJC(player, ceCost);
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$moduleYujiHomingSwarm(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Slot 32 is the homing swarm slot for module Yuji; the comparison uses the rounded
		// selection.
		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity) || jjku$slotOf(entity) != 32)
			return;
		cir.cancel();
		if (!(entity instanceof ServerPlayer player) || player.m_5833_())
			return;
		// risingEdge is true only when PRESS_Z was not already set, which marks the first press
		// since the flag was last cleared.
		boolean risingEdge = !player.getPersistentData().m_128471_("PRESS_Z");
		player.getPersistentData().m_128379_("PRESS_Z", true);
		// If controlSwarm reports that it handled the press, for example by steering an existing
		// swarm, nothing new is launched.
		if (ModuleYujiMultiPiercingBloodProcedure.controlSwarm(player, risingEdge))
			return;
		// A held key, where PRESS_Z was already true, never starts a new swarm.
		if (!risingEdge)
			return;
		var vars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// The ability must be registered as yuji_homing_swarm in AbilityRegistry, otherwise the
		// press is swallowed with no effect.
		if (vars == null || AbilityRegistry.find("yuji_homing_swarm") == null)
			return;
		vars.noChangeTechnique = true;
		KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player);
		// Same selection and start-logic recheck as the other module Yuji slots.
		if (vars.PlayerSelectCurseTechnique != 32 || !LogicStartProcedure.execute(player))
			return;
		double ceCost = Math.max(0, vars.PlayerSelectCurseTechniqueCost);
		if (!player.m_7500_() && vars.PlayerCursePower < ceCost)
			return;
		player.getPersistentData().m_128379_("PRESS_Z", true);
		if (!ModuleYujiMultiPiercingBloodProcedure.executeSwarm(player))
			return;
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$moduleYujiHighOutputDismantle(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity) || jjku$slotOf(entity) != ModuleYujiHighOutputDismantleProcedure.SLOT)
			return;
		cir.cancel();
		if (!(entity instanceof ServerPlayer player) || !ModuleYujiHighOutputDismantleProcedure.hasAbilityDefinition() || player.m_5833_())
			return;
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(null);
		if (jjcVars == null) return;
		jjcVars.noChangeTechnique = true;
		KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player);
		if (jjcVars.PlayerSelectCurseTechnique != ModuleYujiHighOutputDismantleProcedure.SLOT || !LogicStartProcedure.execute(player))
			return;
		double ceCost = Math.max(0, jjcVars.PlayerSelectCurseTechniqueCost);
		if (!player.m_7500_() && jjcVars.PlayerCursePower < ceCost)
			return;
		player.getPersistentData().m_128379_("PRESS_Z", true);
		if (!ModuleYujiHighOutputDismantleProcedure.execute(player))
			return;
		if (!player.m_7500_())
			JJKURCEMath.safeSpendJJC(player, ceCost);
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$moduleYujiBlackFlash(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Black Flash reports each rejection through startRejected with source "key" and a reason
		// string instead of returning silently.
		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity) || jjku$slotOf(entity) != ModuleYujiBlackFlashProcedure.SLOT)
			return;
		cir.cancel();
		if (!(entity instanceof ServerPlayer player))
			return;
		if (player.m_5833_()) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "spectator");
			return;
		}
		// The ability definition must exist before any capability work is done.
		if (!ModuleYujiBlackFlashProcedure.hasAbilityDefinition()) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "missing-ability");
			return;
		}
		JujutsucraftModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "missing-capability");
			return;
		}
		// Same change-technique round trip as the other module Yuji handlers. No
		// LogicStartProcedure gate is applied on this path.
		vars.noChangeTechnique = true;
		KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player);
		if (vars.PlayerSelectCurseTechnique != ModuleYujiBlackFlashProcedure.SLOT) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "selection-changed");
			return;
		}
		double ceCost = Math.max(0, vars.PlayerSelectCurseTechniqueCost);
		// Rejects NaN or infinite cost or energy values before comparing them, because a NaN
		// comparison would be false and would let the start through.
		if (!Double.isFinite(ceCost) || !Double.isFinite(vars.PlayerCursePower)) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "invalid-ce");
			return;
		}
		// Creative players bypass the energy check.
		if (!player.m_7500_() && vars.PlayerCursePower < ceCost) {
			ModuleYujiBlackFlashProcedure.startRejected(player, "key", "insufficient-ce");
			return;
		}
		ModuleYujiBlackFlashProcedure.execute(player);
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$moduleYujiRadialDismantle(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Radial dismantle follows the multi piercing blood flow, except that PRESS_Z is not set
		// before execute.
		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity) || jjku$slotOf(entity) != ModuleYujiRadialDismantleReleaseProcedure.SLOT)
			return;
		cir.cancel();
		if (!(entity instanceof ServerPlayer player) || !ModuleYujiRadialDismantleReleaseProcedure.hasAbilityDefinition() || player.m_5833_())
			return;
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(null);
		if (jjcVars == null) return;
		jjcVars.noChangeTechnique = true;
		KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player);
		if (jjcVars.PlayerSelectCurseTechnique != ModuleYujiRadialDismantleReleaseProcedure.SLOT || !LogicStartProcedure.execute(player))
			return;
		double ceCost = Math.max(0, jjcVars.PlayerSelectCurseTechniqueCost);
		if (!player.m_7500_() && jjcVars.PlayerCursePower < ceCost)
			return;
		// Energy is charged only when the release procedure reports success and the player is not
		// in creative.
		if (!ModuleYujiRadialDismantleReleaseProcedure.execute(player))
			return;
		if (!player.m_7500_())
			JJKURCEMath.safeSpendJJC(player, ceCost);
	}

	/** Projection Sorcery, Jinichi and Ranta extension key bar. */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$projectionExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Non-living entities pass through.
		if (!(entity instanceof LivingEntity living))
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		// A technique counts if it is either the first or the second technique: 19 for projection,
		// 22 and 45 for the two extension kits.
		boolean projection = jjcVars.PlayerCurseTechnique == 19 || jjcVars.PlayerCurseTechnique2 == 19;
		boolean jinichi = jjcVars.PlayerCurseTechnique == 22 || jjcVars.PlayerCurseTechnique2 == 22;
		boolean ranta = jjcVars.PlayerCurseTechnique == 45 || jjcVars.PlayerCurseTechnique2 == 45;
		// Needs InfusedDomain plus at least one of those techniques; otherwise the base procedure
		// gets the press.
		if (!addonVars.InfusedDomain || !(projection || jinichi || ranta))
			return;

		String selected = jjcVars.PlayerSelectCurseTechniqueName == null
				? ""
				: jjcVars.PlayerSelectCurseTechniqueName;
		// Removes section-sign formatting pairs, so a name rendered as "§aFrame Dash" matches
		// "Frame Dash".
		String stripped = selected.replaceAll("§.", "");
		// Matching uses substrings, so any decorated name that contains one of these phrases
		// counts as an extension skill.
		boolean projectionExtensionSkill = stripped.contains("Frame Impact")
				|| stripped.contains("Frame Dash")
				|| stripped.contains("24 Frame Barrage")
				|| stripped.contains("Limitless Acceleration")
				|| stripped.contains("Back Push Punch")
				|| stripped.contains("Nuclear Fist Machinegun")
				|| stripped.contains("Hunter Dash");
		boolean frameDashChargeStart = stripped.contains("Frame Dash");
		// Frame Dash is not blocked by the entry cooldown.
		if (projectionExtensionSkill && !frameDashChargeStart && (living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
				|| living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()))) {
			cir.cancel();
			return;
		}

		boolean handled = false;
		// The else-if order decides which helper runs when a name contains several phrases; the
		// first match wins.
		if (stripped.contains("Frame Impact")) {
			handled = ProjectionSorceryHelper.performFrameImpact(world, living);
		} else if (stripped.contains("Frame Dash")) {
			handled = ProjectionSorceryHelper.performFrameDash(world, living);
		} else if (stripped.contains("24 Frame Barrage")) {
			handled = ProjectionSorceryHelper.performTwentyFourFrameBarrage(world, living);
		} else if (stripped.contains("Limitless Acceleration")) {
			handled = ProjectionSorceryHelper.startLimitlessAcceleration(world, living);
		} else if (stripped.contains("Back Push Punch")) {
			handled = ProjectionSorceryHelper.performBackPushPunch(world, living);
		} else if (stripped.contains("Nuclear Fist Machinegun")) {
			handled = JinichiRantaExtensionHelper.startJinichiMaximum(world, living);
		} else if (stripped.contains("Hunter Dash")) {
			handled = JinichiRantaExtensionHelper.performRantaHunterDash(world, living);
		}
		// Cancels whenever the name matched an extension phrase, even if the helper returned
		// false, so a failed attempt never falls back to a base technique.
		if (projectionExtensionSkill || handled)
			cir.cancel();
	}

	/**
	 * Sukuna bar extensions. Only fires in Sukuna form while the player is in an
	 * Infused Domain.
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$sukunaExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Returns at once while SukunaExecGuard reports active, so presses raised during that
		// window reach the base procedure untouched.
		if (SukunaExecGuard.isActive()) return;
		if (!(entity instanceof LivingEntity living)) return;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The Sukuna form check comes before the addon capability read, so other forms never touch
		// it.
		if (!SukunaFormUtil.isSukunaForm(entity))
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (!addonVars.InfusedDomain)
			return;
		String selected = jjcVars.PlayerSelectCurseTechniqueName == null
				? ""
				: jjcVars.PlayerSelectCurseTechniqueName;
		// Strip MC color/formatting codes so name checks survive any rendering wrapper.
		String stripped = selected.replaceAll("§.", "");
		// Only these three name fragments are claimed; every other Sukuna technique passes to the
		// base procedure.
		boolean isSukunaExtension = stripped.contains("Cleave Rush") ||
				stripped.contains("Close-Range Dismantle") ||
				stripped.contains("Dismantle Net");
		if (!isSukunaExtension)
			return;
		// On cooldown the key is swallowed rather than passed on, so a cooling extension cannot
		// trigger a base technique.
		if (living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
			cir.cancel();
			return;
		}
		// Only server players run the procedures. On the client the press is neither handled nor
		// cancelled here.
		if (entity instanceof ServerPlayer sp) {
			boolean handled = false;
			boolean deductCEOnPress = false;
			if (stripped.contains("Cleave Rush")) {
				// Cleave Rush charges energy on the press itself through RemoveCE.
				SukunaCleaveRushProcedure.execute(sp);
				handled = true;
				deductCEOnPress = true;
			} else if (stripped.contains("Close-Range Dismantle") || stripped.contains("Dismantle Net")) {
				// Both dismantle names share one charge procedure started on key press. No energy
				// is removed on this path.
				SukunaDismantleChargeProcedure.onKeyPress(sp);
				handled = true;
			}
			if (handled) {
				if (deductCEOnPress) {
					RemoveCE.execute(entity, (Level) world);
				}
				cir.cancel();
			}
		}
	}

	/**
	 * Megumi bar extensions and shikigami slot routing.
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$megumiExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		if (jjku$insideMegumiExec) return;
		if (!(entity instanceof LivingEntity living)) return;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Checks only the technique picked by SecondTechnique, so a player whose active technique
		// is not 6 skips this handler even if the other one is.
		boolean isMegumi = (jjcVars.SecondTechnique
				? jjcVars.PlayerCurseTechnique2
				: jjcVars.PlayerCurseTechnique) == 6;
		if (!isMegumi) return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (!addonVars.InfusedDomain) return;
		// The selected slot drives both shikigami summoning (slots 7..18) and the
		// extension techniques (30, 33, 37). Everything else passes through.
		double selectSlot = jjcVars.PlayerSelectCurseTechnique;
		String selected = jjcVars.PlayerSelectCurseTechniqueName == null ? "" : jjcVars.PlayerSelectCurseTechniqueName;
		String stripped = selected.replaceAll("§.","");
		int slot = (int) Math.round(selectSlot);
		// Slots 0 through 2 go straight to the base procedure and are not blocked by cooldowns
		// here.
		if (slot >= 0 && slot <= 2) return;
		// Slots 20 and 21 pass through untouched.
		if (slot == 20 || slot == 21) return;
		// From here on, any slot other than 0 through 2, 20 and 21 has its press swallowed while
		// either cooldown effect is active, including slot 4 and the shikigami slots.
		if (living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
			cir.cancel();
			return;
		}
		// For slots 30, 33 and 37 the technique is chosen by the selected name, not by the slot
		// number.
		if (slot == 30 || slot == 33 || slot == 37) {
			if (entity instanceof ServerPlayer sp) {
			String abilityId = null;
			if (stripped.contains("Shadow Transport")) {
				abilityId = "megumi_shadow_transport";
				MegumiShadowTransportProcedure.execute(sp);
				// Shadow Transport asks ExtensionBalance for its cooldown with default ticks of
				// 100 for combat and 1000 for general.
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ExtensionBalance.cooldownTicks(abilityId, 100)));
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ExtensionBalance.cooldownTicks(abilityId, 1000)));
			} else if (stripped.contains("Shadow Stalk")) {
				abilityId = "megumi_shadow_stalk";
				MegumiShadowStalkProcedure.execute(sp);
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ExtensionBalance.cooldownTicks(abilityId, 60)));
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ExtensionBalance.cooldownTicks(abilityId, 120)));
			} else if (stripped.contains("Shadow Jutsu")) {
				abilityId = "megumi_shadow_jutsu";
				MegumiShadowJutsuProcedure.execute(sp);
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ExtensionBalance.cooldownTicks(abilityId, 80)));
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ExtensionBalance.cooldownTicks(abilityId, 160)));
			}
			// Energy is spent, with a default of 150, and the press is cancelled only when a name
			// matched. On the client, or with an unmatched name, the press returns without
			// cancelling and reaches the base procedure.
			if (abilityId != null) {
				ExtensionBalance.spendCE(entity, abilityId, 150);
				cir.cancel();
			}
			}
			return;
		}
		if (slot == 4) return;
		// Slots 7..18 set the skill number before the original procedure runs.
		// If the matching shikigami is already alive for this player, cancel
		// instead of summoning it again.
		if (slot >= 7 && slot <= 18 && entity instanceof Player) {
			// Before any summon, a shikigami of the matching class that is already alive and owned
			// by this player cancels the press.
			Class<? extends Entity> shikigamiType = jjku$shikigamiClassForSlot(slot);
			if (shikigamiType != null
					&& jjku$hasActiveShikigami(world, entity, shikigamiType)) {
				cir.cancel();
				return;
			}
		}
		// The skill value is 600 plus the slot, so slot 9 writes 609. The original procedure, left
		// uncancelled, then reads that value. Slot 16 maps to -1, so nothing is written for it.
		if (slot >= 7 && slot <= 18) {
			int skillId;
			switch (slot) {
				case 7 -> skillId = 607;
				case 8 -> skillId = 608;
				case 9 -> skillId = 609;
				case 10 -> skillId = 610;
				case 11 -> skillId = 611;
				case 12 -> skillId = 612;
				case 13 -> skillId = 613;
				case 14 -> skillId = 614;
				case 15 -> skillId = 615;
				case 17 -> skillId = 617;
				case 18 -> skillId = 618;
				default -> skillId = -1;
			}
			if (skillId > 0) entity.getPersistentData().m_128347_("skill", skillId);
		}
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$yutaCopyBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Only players can use Yuta copies.
		if (!(entity instanceof Player player))
			return;

		JujutsucraftModVariables.PlayerVariables jjc = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(null);
		if (jjc == null)
			return;

		// Uses whichever technique SecondTechnique selects; only technique 5 combined with a copy
		// bar slot is claimed.
		double pSkill = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		if (pSkill != 5 || !YutaCopyStorage.isBarSlot(jjc.PlayerSelectCurseTechnique))
			return;

		// Once claimed, the press is always cancelled, including when the cast below fails.
		cir.cancel();

		// On the server a copy needs an owned Rika. Without one, the player gets an action bar
		// message and the selection is passed to reselectIfGone.
		if (player instanceof ServerPlayer sp && !YutaRingHelper.hasOwnedRika(sp)) {
			sp.m_5661_(Component.m_237113_("Rika has to be out to use a copy."), true);
			YutaCopyStorage.reselectIfGone(sp);
			return;
		}

		int barSlot = (int) Math.round(jjc.PlayerSelectCurseTechnique);
		// The client casts directly from the bar slot. The server looks up the stored copy item
		// and skips the cast when the stack is empty.
		if (player.m_9236_().m_5776_()) {
			YutaCopyStorage.castOnClient(player, barSlot, x, y, z);
		} else {
			ItemStack copy = YutaCopyStorage.copyForBarSlot(player, barSlot);
			if (!copy.m_41619_()) {
				YutaCopyStorage.castFromStorage(player, copy, x, y, z);
			}
		}

		// Output is added only when the cast left a positive skill value in persistent data.
		if (player.getPersistentData().m_128459_("skill") > 0)
			jjku$applyOutput(player);
	}

	@Unique
	private static void jjku$applyOutput(Entity entity) {
		// Output comes from the addon capability, or from a fresh default instance when the
		// capability is missing.
		double output = entity
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Output;
		// Adds Output to cnt6 only while cnt6 is at most Output. With Output 3 and cnt6 2, cnt6
		// becomes 5, and the next call leaves it at 5 because 5 is greater than 3.
		if (output > 0.0 && entity.getPersistentData().m_128459_("cnt6") <= output)
			entity.getPersistentData().m_128347_("cnt6", entity.getPersistentData().m_128459_("cnt6") + output);
	}

	/**
	 * Runs after the original body. A HEAD injector that cancelled skips it, so addon-handled
	 * presses get none of these follow-ups.
	 */
	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Nue summon and the output bonus run on every uncancelled press, whatever technique is
		// selected.
		NueSummonProcedure.execute(world, x, y, z, entity);
		jjku$applyOutput(entity);
		// A second technique of -1 triggers HRAttack1Procedure.
		if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == -1) {
			HRAttack1Procedure.execute(world, x, y, z, entity);
		}
		// A clone spawns when energy exceeds 1500, the selected name contains "Clone", the caster
		// lacks CLONE_TICKED and the shift key is not held.
		if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower > 1500
										&& entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
												.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
														.contains("Clone")
										&& !((entity instanceof LivingEntity _livEnt4
												&& _livEnt4.m_21023_(JujutsucraftaddonModMobEffects.CLONE_TICKED.get()))
												|| entity.m_6144_())) {
									SpawnCloneProcedure.execute(world, x, y, z, entity);
									// Wukong clan casters get CLONE_TICKED with probability
									// 0.3333333432674408 per spawn; every other clan always gets
									// it. CLONE_TICKED then blocks the next spawn until it is
									// removed.
									if (entity
											.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
											.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans
													.equals("Wukong")
													&& Math.random() < 0.3333333432674408) {
										if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
											_entity.m_7292_(new MobEffectInstance(
													JujutsucraftaddonModMobEffects.CLONE_TICKED.get(), -1, 1,
													(false), (false)));
									} else if (!entity
											.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
											.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans
													.equals("Wukong")) {
										if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
											_entity.m_7292_(new MobEffectInstance(
													JujutsucraftaddonModMobEffects.CLONE_TICKED.get(), -1, 1,
													(false), (false)));
									}
									if (entity instanceof Player) {
										// Only players pay the flat 1500 through
										// JJKURCEMath.spend. The result is written back and synced
										// to the client.
										double _setval = JJKURCEMath.spend(entity
												.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
												.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower, 1500);
										entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
												null).ifPresent(capability -> {
													capability.PlayerCursePower = _setval;
													capability.syncPlayerVariables(entity);
												});
									}
									if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
										_player.m_5661_(Component.m_237113_("Clone Spawned"), true);
								}
		// Second technique 1 or 2 triggers Animations2Procedure after the base procedure.
		if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 2
				|| entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 1) {
			Animations2Procedure.execute(world, x, y, z, entity);
		}
	}

	/* ====================================================================== *
	 * Tsukumo Yuki extension bar (slots 30..36):
	 *   30 -> TsukumoMassPunchProcedure
	 *   31 -> TsukumoGarudaStrikeProcedure
	 *   32 -> TsukumoGarudaCannonballProcedure (requires Garuda held in hand)
	 *   33 -> TsukumoGroundBreakerProcedure
	 *   34 -> TsukumoMasslessDashProcedure
	 *   35 -> TsukumoInfiniteMassProcedure
	 *   36 -> TsukumoGravitationalCollapseProcedure
	 * ====================================================================== */

	/**
	 * Maps a shikigami bar slot (7..18) to the entity class summoned for that
	 * slot, or null if the slot has none.
	 */
	private static Class<? extends Entity> jjku$shikigamiClassForSlot(int slot) {
		// Slot 16 and slots outside 7 through 18 return null, so the duplicate-summon check is
		// skipped for them.
		return switch (slot) {
			case 7 -> DivineDogTotalityEntity.class;
			case 8 -> NueEntity.class;
			case 9 -> GreatSerpentEntity.class;
			case 10 -> ToadEntity.class;
			case 11 -> MaxElephantEntity.class;
			case 12 -> RabbitEscapeEntity.class;
			case 13 -> RoundDeerEntity.class;
			case 14 -> PiercingOxEntity.class;
			case 15 -> TigerFuneralEntity.class;
			case 17 -> MergedBeastAgitoEntity.class;
			case 18 -> EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class;
			default -> null;
		};
	}

	/** Returns true if {@code caster} has at least one entity of the given class within
	 * 200 blocks whose OWNER_UUID matches the caster's UUID. */
	private static <T extends Entity> boolean jjku$hasActiveShikigami(
			LevelAccessor world, Entity caster, Class<T> shikigamiType) {
		// Client worlds, a null caster or a null class give false, so duplicate summons are
		// detected only on the server side.
		if (!(world instanceof ServerLevel sl) || caster == null || shikigamiType == null)
			return false;
		String ownerStr = caster.m_20148_().toString();
		// Searches the caster's bounding box grown by 200 blocks in every direction.
		AABB box = caster.m_20191_().m_82400_(200);
		List<T> existing = sl.m_6443_(shikigamiType, box,
				e -> ownerStr.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
		return !existing.isEmpty();
	}

	/** Shared guard — returns true only when the entity has the given technique and an Infused Domain. */
	private static boolean jjku$extensionBarGate(Entity entity, double targetCT) {
		// Returns false for non-living entities, so the extension handlers that use this gate pass
		// the press through.
		if (!(entity instanceof LivingEntity)) return false;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Either the first or second technique may equal targetCT. The comparison is exact on
		// doubles.
		if (jjcVars.PlayerCurseTechnique != targetCT && jjcVars.PlayerCurseTechnique2 != targetCT) return false;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Passing the technique check still requires InfusedDomain.
		return addonVars.InfusedDomain;
	}

	/** Shared cooldown check — returns true if the entity is on combat/general cooldown. */
	private static boolean jjku$onCooldown(LivingEntity living) {
		// Either cooldown effect alone counts as being on cooldown.
		return living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
	}

	private static int jjku$slotOf(Entity entity) {
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The selection is rounded to the nearest int, so 29.6 becomes 30 and 29.4 becomes 29.
		return (int) Math.round(jjcVars.PlayerSelectCurseTechnique);
	}

	/* Mahito extension bar (CT=15). */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$mahitoExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Mahito's technique is 15. Non-server players return uncancelled, so the client always
		// passes the press through.
		if (!jjku$extensionBarGate(entity, 15)) return;
		if (!(entity instanceof ServerPlayer sp)) return;
		LivingEntity living = sp;
		int slot = jjku$slotOf(entity);
		// Slots 0 through 2 reach the base procedure even in tiny or giant form.
		if (slot >= 0 && slot <= 2) return;
		// While in tiny form only Restore Size (14) is allowed.
		boolean isTiny = entity.getPersistentData().m_128459_("jjku_mahito_tiny") == 1;
		if (isTiny && slot != 14) {
			cir.cancel();
			return;
		}
		// While in either form, Instant Giant (12) and Tiny (13) are locked out.
		boolean inGiantMode = entity.getPersistentData().m_128459_("jjku_mahito_giant") == 1;
		boolean inAnyTransformation = inGiantMode || isTiny;
		// Either form blocks slots 12 and 13, so a transformation cannot be stacked on another.
		if (inAnyTransformation && (slot == 12 || slot == 13)) {
			cir.cancel();
			return;
		}
		// Only slots 3..16, 20 and 21 pass; every other slot is cancelled.
		boolean isValidSlot = (slot >= 3 && slot <= 16) || slot == 20 || slot == 21;
		if (!isValidSlot) {
			cir.cancel();
			return;
		}
		// Slots 11..14 run the extension procedures.
		boolean isJjkurExt = slot >= 11 && slot <= 14;
		// Default general cooldown ticks: 5 for clone gun and 100 for the size changes;
		// ExtensionBalance may override them per abilityId.
		int extCdTicks = switch (slot) {
			case 11 -> 5;
			case 12, 13, 14 -> 100;
			default -> 0;
		};
		String abilityId = switch (slot) {
			case 11 -> "mahito_clone_gun";
			case 12 -> "mahito_instant_giant";
			case 13 -> "mahito_tiny";
			case 14 -> "mahito_restore_size";
			default -> null;
		};
		if (isJjkurExt) {
			// Only slots 11 to 14 check cooldown here. Other valid slots continue uncancelled to
			// the base procedure.
			boolean onCooldown = living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
					|| living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
			if (onCooldown) {
				cir.cancel();
				return;
			}
		}
		if (isJjkurExt) {
			switch (slot) {
				case 11 -> MahitoCloneGunProcedure.execute(sp);
				case 12 -> MahitoInstantGiantProcedure.execute(sp);
				case 13 -> MahitoTinyProcedure.execute(sp);
				case 14 -> MahitoRestoreSizeProcedure.execute(sp);
			}
			// Cooldowns are applied after the procedure runs.
			if (extCdTicks > 0) {
				// The general cooldown is always applied for slots 11 to 14, because extCdTicks is
				// positive for each of them.
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ExtensionBalance.cooldownTicks(abilityId, extCdTicks), 0, (false), (false)));
			}
			// Restore Size and Clone Gun apply no combat cooldown; Instant Giant and Tiny get a
			// default of 30 ticks.
			boolean skipCombatCd = (slot == 14 || slot == 11);
			if (!skipCombatCd) {
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ExtensionBalance.cooldownTicks(abilityId, 30), 0, (false), (false)));
			}
			// Default cost 150 through ExtensionBalance, charged after the procedure ran, whatever
			// its outcome.
			ExtensionBalance.spendCE(entity, abilityId, 150);
			cir.cancel();
		}
	}

	/* Does the entity hold the Garuda ball in either hand? */
	private static boolean jjku$cannonballBallInHand(Entity entity) {
		if (!(entity instanceof LivingEntity le)) return false;
		Item ball = JujutsucraftModItems.GARUDA_ITEM_BALL.get();
		// Checks both the main hand and the off hand.
		return le.m_21205_().m_150930_(ball) || le.m_21206_().m_150930_(ball);
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$tsukumoExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Tsukumo's technique is 9, and only slots 30 through 36 are claimed.
		if (!jjku$extensionBarGate(entity, 9)) return;
		if (!(entity instanceof LivingEntity living)) return;
		int slot = jjku$slotOf(entity);
		if (slot < 30 || slot > 36) return;
		// Cannonball requires the ball item in hand. Cancel the key silently if missing.
		if (slot == 32 && !jjku$cannonballBallInHand(entity)) {
			cir.cancel();
			return;
		}
		if (jjku$onCooldown(living)) {
			cir.cancel();
			return;
		}
		boolean handled = false;
		String abilityId = null;
		switch (slot) {
			case 30 -> { TsukumoMassPunchProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_mass_punch"; }
			case 31 -> { TsukumoGarudaStrikeProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_garuda_strike"; }
			// Cannonball assigns no abilityId, unlike the other slots.
			case 32 -> { TsukumoGarudaCannonballProcedure.execute(world, x, y, z, entity); handled = true; }
			case 33 -> { TsukumoGroundBreakerProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_ground_breaker"; }
			case 34 -> { TsukumoMasslessDashProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_massless_dash"; }
			case 35 -> { TsukumoInfiniteMassProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_infinite_mass"; }
			case 36 -> { TsukumoGravitationalCollapseProcedure.execute(world, x, y, z, entity); handled = true; abilityId = "tsukumo_grav_collapse"; }
		}
		// Cancels on both sides, while cooldowns and cost are applied only for server players.
		if (handled) {
			if (entity instanceof ServerPlayer) {
				// Slots 35 and 36 default to a 200-tick general cooldown and the rest to 100;
				// combat cooldown defaults to 60.
				int cdTicks = slot >= 35 ? 200 : 100;
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ExtensionBalance.cooldownTicks(abilityId, cdTicks)));
				living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), ExtensionBalance.cooldownTicks(abilityId, 60)));
				// Flat 150 CE extension cost.
				ExtensionBalance.spendCE(entity, abilityId, 150);
			}
			cir.cancel();
		}
	}

	/* ========== Choso extension bar (CT=10, slot 30) ========== */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$chosoExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Choso's technique is 10, and only slot 30 is claimed.
		if (!jjku$extensionBarGate(entity, 10)) return;
		if (!(entity instanceof LivingEntity living)) return;
		int slot = jjku$slotOf(entity);
		if (slot != 30) return;
		if (jjku$onCooldown(living)) {
			cir.cancel();
			return;
		}
		// The procedure runs on both sides; cooldowns and the default 150 cost follow only for
		// server players, and the press is cancelled either way.
		ChosoExtensionTwoProcedure.execute(world, x, y, z, entity);
		if (entity instanceof ServerPlayer) {
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
					ExtensionBalance.cooldownTicks("choso_extension", 120)));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
					ExtensionBalance.cooldownTicks("choso_extension", 60)));
			ExtensionBalance.spendCE(entity, "choso_extension", 150);
		}
		cir.cancel();
	}

	/* ========== Higuruma extension bar (CT=25, slot 30) ========== */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$higurumaExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Higuruma's technique is 25, and only slot 30 is claimed.
		if (!jjku$extensionBarGate(entity, 25)) return;
		if (!(entity instanceof LivingEntity living)) return;
		int slot = jjku$slotOf(entity);
		if (slot != 30) return;
		if (jjku$onCooldown(living)) {
			cir.cancel();
			return;
		}
		// Same sequence as Choso: procedure on both sides, then server-only cooldowns and cost
		// keyed by higuruma_extension_rename.
		HigurumaExtensionProcedure.execute(world, entity);
		if (entity instanceof ServerPlayer) {
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
					ExtensionBalance.cooldownTicks("higuruma_extension_rename", 150)));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
					ExtensionBalance.cooldownTicks("higuruma_extension_rename", 60)));
			ExtensionBalance.spendCE(entity, "higuruma_extension_rename", 150);
		}
		cir.cancel();
	}

	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$yorozuExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
	}

	/* ========== Uraume extension bar (CT=24, slot 30) ========== */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$uraumeExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo cir) {
		// Uraume's technique is 24, and only slot 30 is claimed.
		if (!jjku$extensionBarGate(entity, 24)) return;
		if (!(entity instanceof LivingEntity living)) return;
		int slot = jjku$slotOf(entity);
		if (slot != 30) return;
		if (jjku$onCooldown(living)) {
			cir.cancel();
			return;
		}
		ProcedureUraumeProcedure.execute(world, x, y, z, entity);
		// Fixed cooldowns of 140 and 60 ticks, without ExtensionBalance, and applied on both
		// sides.
		living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 140));
		living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
		// Energy is removed through RemoveCE after the procedure, with the world cast to Level.
		RemoveCE.execute(entity, (Level) world);
		cir.cancel();
	}

	/* ========== To Dō extension bar (CT=20, slots 30..32) ==========
	 *
	 *   30 = Swap With Your Vow
	 *   31 = Fake clap
	 *   32 = Multi-Swap
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void jjku$todoExtensionBar(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo cir) {
		if (!jjku$extensionBarGate(entity, 20)) return;
		if (!(entity instanceof LivingEntity living)) return;
		int slot = jjku$slotOf(entity);
		if (slot < 30 || slot > 32) return;
		if (jjku$onCooldown(living)) {
			cir.cancel();
			return;
		}
		// Fake clap also honours its own timestamp cooldown, stored in persistent data, on top of
		// the shared effects.
		if (slot == 31 && jjku$fakeClapOnCooldown(living)) {
			cir.cancel();
			return;
		}

		boolean success;
		switch (slot) {
			// Swap With Your Vow succeeds only for server players, so on the client it counts as a
			// failure and is just cancelled.
			case 30 -> success = entity instanceof ServerPlayer sp && SwapWithYourVowManager.swap(sp);
			case 31 -> success = TodoFakeClapProcedure.execute(entity, world);
			case 32 -> success = TodoMultiSwapProcedure.execute(entity, world);
			default -> success = false;
		}
		// A failed ability cancels the press with no cooldown or cost.
		if (!success) {
			cir.cancel();
			return;
		}

		if (slot == 30) {
			// Swap With Your Vow applies no cooldown or cost.
			cir.cancel();
			return;
		} else if (slot == 31) {
			// Stores the absolute game time at which fake clap unlocks, which is the current time
			// plus fakeClapCooldown().
			living.getPersistentData().m_128356_("jjku_todo_fakeclap_cd_until",
				living.m_9236_().m_46467_() + TodoFakeClapProcedure.fakeClapCooldown());
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 30));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 30));
		} else {
			// Only slot 32 reaches this branch, with 100 ticks of general and 30 of combat
			// cooldown.
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100));
			living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 30));
		}
		// Fake clap costs 40; Multi-Swap, the only other slot that reaches here, costs 150.
		jjku$spendTodoCE(entity, slot == 31 ? 40.0 : 150.0);
		cir.cancel();
	}

	/** True while the fake clap press cooldown is still running. */
	@Unique
	private static boolean jjku$fakeClapOnCooldown(LivingEntity living) {
		// A missing key reads as 0, so a player who never used fake clap is not on this cooldown.
		long until = living.getPersistentData().m_128454_("jjku_todo_fakeclap_cd_until");
		return living.m_9236_().m_46467_() < until;
	}

	@Unique
	private static void jjku$spendTodoCE(Entity entity, double amount) {
		// Null entities are ignored.
		if (entity == null) return;
		double current = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;
		// The new value comes from JJKURCEMath.spend. It is written and synced only when the
		// capability is present, and the default instance only supplies the read.
		double next = JJKURCEMath.spend(current, amount);
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.PlayerCursePower = next;
			cap.syncPlayerVariables(entity);
		});
	}
}
