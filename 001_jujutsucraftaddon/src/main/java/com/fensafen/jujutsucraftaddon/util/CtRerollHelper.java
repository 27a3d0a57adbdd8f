/*
 * Resets a player's technique-related state after a technique reroll, and recomputes the base and
 * maximum curse energy when the technique changes. `applyRerollCleanup` works in a fixed order:
 * clear the copy flag, back up the inventory, clear effects, call the mod's respawn procedure,
 * wipe awakening state, reset technique variables and attributes, then recompute and refill curse
 * energy. It then clears effects a second time and reapplies traits and clan bonuses.
 * `shiftedFormer` and `normalMaxCe` hold the energy arithmetic that `applyCtSwitchCe` uses. The
 * Yuta helpers treat the Manifestation effect or the `YutaCTCopied` flag as meaning a copied
 * technique is in use.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.events.HpCapEvents;
import com.fensafen.jujutsucraftaddon.events.PowerLevelGuardEvents;
import com.fensafen.jujutsucraftaddon.events.TraitClanConfigEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ApplyAddonTraitProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CEFixProcedure;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import java.util.HashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public final class CtRerollHelper {

	private CtRerollHelper() {
	}

	public static void applyRerollCleanup(Player entity) {
		entity.getPersistentData().m_128379_("YutaCTCopied", false);
		// The backup is taken before any state is changed, under the "CT_REROLL" label.
		InventoryBackupStore.backup(entity, "CT_REROLL");
		runEffectClear(entity);
		try {
			LevelAccessor world = entity.m_9236_();
			// A failure here is only logged; the manual resets below still run.
			JjcCompat.invokeSelect("WhenRespawnProcedure", world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity, new HashMap<>());
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKUR] WhenRespawnProcedure call failed, using manual cleanup", t);
		}
		resetAwakeningState(entity);
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
			jjc.FlagSixEyes = false;
			jjc.BodyItem = ItemStack.f_41583_;
			jjc.flag_sukuna = false;
			jjc.noChangeTechnique = true;
			jjc.SecondTechnique = false;
			// The second technique survives only when it equals the primary one.
			if (jjc.PlayerCurseTechnique2 != jjc.PlayerCurseTechnique)
				jjc.PlayerCurseTechnique2 = 0;
			jjc.OVERLAY1 = "";
			jjc.OVERLAY2 = "";
			jjc.PlayerProfession = 0.0;
			jjc.PlayerFlag_A = false;
			jjc.PlayerFlag_B = false;
			jjc.PhysicalAttack = false;
			jjc.PassiveTechnique = false;
			resetAttributeBaseValues(entity);
			// This is the primary technique as it is now, i.e. the newly rolled one; a value of 0
			// or below keeps the old former base.
			double activeCt = jjc.PlayerCurseTechnique;
			if (activeCt > 0) {
				jjc.PlayerCursePowerFormer = activeCt == 5 ? 400 : 200;
				CEFixProcedure.markFormerReset(entity);
			}
			// Example: former 200 at level 0 gives round(2/1.1)=2, so max 400; at level 9 it gives
			// round(11/1.1)=10, so max 2000.
			jjc.PlayerCursePowerMAX = jjc.PlayerCursePowerFormer * Math.round((2 + jjc.PlayerLevel) / 1.1);
			jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
			jjc.syncPlayerVariables(entity);
			CEFixProcedure.execute(entity.m_9236_(), entity);
			// Refilled again after `CEFixProcedure` so the player ends at the maximum as it stands
			// after that call.
			jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
			jjc.syncPlayerVariables(entity);
			if (entity instanceof ServerPlayer capPlayer)
				HpCapEvents.enforce(capPlayer);
			// Health is refilled only after the HP cap has been applied, so it matches the capped
			// maximum.
			entity.m_21153_(entity.m_21233_());
			JjkuAuditLog.log(JjkuAuditLog.Category.CT, entity, "REROLL", "new CT=" + (int) activeCt);
			// Technique 16 keeps the wheel; every other technique gets its adaptation wiped.
			if (activeCt == 16) {
				entity.m_5661_(Component.m_237113_("§6Mahoraga Wheel granted."), true);
			} else {
				MahoragaAdaptCleanup.clearAdaptation(entity);
				JjkuAuditLog.log(JjkuAuditLog.Category.ADAPT, entity, "MAHORAGA_WIPE_ON_REROLL", "cleared wheel + IsMahoraga + addon.Mahoraga flags");
			}
			CtStarterItems.grant(entity, activeCt);
		});
		// Effects are cleared a second time, after all the steps above have run.
		runEffectClear(entity);
		ApplyAddonTraitProcedure.execute(entity);
		TraitClanConfigEvents.applyAllBonuses(entity);
		if (entity instanceof ServerPlayer sp)
			PowerLevelGuardEvents.resyncTeamFlags(sp);
	}

	/**
	 * Runs "effect clear" as the player's own command source raised to permission level 4. It
	 * returns silently if the server or command dispatcher is missing, and falls back to
	 * `m_21219_()` if anything throws.
	 */
	private static void runEffectClear(Player entity) {
		if (!(entity instanceof ServerPlayer sp)) return;
		try {
			ServerLevel level = sp.m_284548_();
			if (level.m_7654_() == null || level.m_7654_().m_129892_() == null) return;
			CommandSourceStack source = sp.m_20203_().m_81324_().m_81325_(4);
			level.m_7654_().m_129892_().m_230957_(source, "effect clear " + sp.m_6302_());
		} catch (Throwable ignored) {
			entity.m_21219_();
		}
	}

	/**
	 * The base is 400 for technique 5, 200 for any other positive technique, and 0 when there is
	 * none.
	 */
	public static double jjcFormerBase(double ct) {
		return ct > 0 ? (ct == 5 ? 400 : 200) : 0;
	}

	/**
	 * The difference between the two bases is carried over, never dropping below the new base.
	 * Example: former 500 going from technique 1 to 5 gives 500+400-200=700. Former 450 going from
	 * 5 to 1 gives max(200, 250)=250.
	 */
	public static double shiftedFormer(double former, double oldCt, double newCt) {
		double oldBase = jjcFormerBase(oldCt);
		double newBase = jjcFormerBase(newCt);
		if (newBase == 0 || oldBase == newBase)
			return former;
		if (oldBase == 0)
			return Math.max(newBase, former);
		return Math.max(newBase, former + newBase - oldBase);
	}

	public static void applyCtSwitchCe(Player entity, double oldCt) {
		if (entity == null)
			return;
		if (entity.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()))
			return;
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
			double former = shiftedFormer(jjc.PlayerCursePowerFormer, oldCt, jjc.PlayerCurseTechnique);
			// If the former base is unchanged, nothing is written or synced.
			if (former == jjc.PlayerCursePowerFormer)
				return;
			jjc.PlayerCursePowerFormer = former;
			double max = normalMaxCe(entity, jjc);
			jjc.PlayerCursePowerMAX = max;
			// Current energy is lowered to the new maximum if needed, but never raised.
			jjc.PlayerCursePower = Math.min(jjc.PlayerCursePower, max);
			jjc.syncPlayerVariables(entity);
		});
	}

	public static double normalMaxCe(LivingEntity entity, JujutsucraftModVariables.PlayerVariables jjc) {
		double max = jjc.PlayerCursePowerFormer * Math.round((2 + jjc.PlayerLevel) / 1.1);
		MobEffectInstance sukuna = entity.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
		if (sukuna != null) {
			// The level is capped at 20. Levels 1-9 give 3000 to 5400 in steps of 300, and levels
			// 10-20 give 8000 to 18000 in steps of 1000. The larger of this and the normal maximum
			// wins.
			int s = Math.min(sukuna.m_19564_() + 1, 20);
			max = Math.max(max, s <= 9 ? 3000 + ((s - 1) * 300) : 8000 + ((s - 10) * 1000));
		}
		return max;
	}

	public static final double YUTA_CT = 5.0;

	public static double currentCt(Player entity) {
		// Returns 0 when the capability is absent.
		return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars -> vars.PlayerCurseTechnique).orElse(0.0);
	}

	public static double ownCt(Player entity) {
		return yutaCopyActive(entity) ? YUTA_CT : currentCt(entity);
	}

	public static boolean yutaCopyActive(Player entity) {
		// The persistent flag counts only when `m_5776_()` is false for the level, while the
		// effect counts on both sides.
		return entity.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()) || (!entity.m_9236_().m_5776_() && entity.getPersistentData().m_128471_("YutaCTCopied"));
	}

	public static boolean blockedByYutaCopy(Player entity) {
		if (!yutaCopyActive(entity))
			return false;
		// Returning true after showing the message tells the caller to abort the roll or load.
		entity.m_5661_(Component.m_237113_("§cYour copied technique is still active. Roll or load again when it ends."), true);
		return true;
	}

	public static void resetAwakeningState(Player entity) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addon -> {
			addon.AwakeningGauge = 0;
			addon.AwakeningActiveUntil = 0;
			addon.AwakeningCooldownUntil = 0;
			addon.AwakeningLastBlackFlashTime = 0;
			// Mode resets to 1, not 0.
			addon.AwakeningMode = 1;
			addon.AwakeningType = 0;
			addon.AwakeningStartedAt = 0;
			addon.AwakeningStoredTargetX = 0;
			addon.AwakeningStoredTargetY = 0;
			addon.AwakeningStoredTargetZ = 0;
			addon.AwakeningStoredTargetUntil = 0;
			addon.awakening = new JujutsucraftaddonModVariables.AwakeningData();
			// Clearing `InfusedDomain` also affects which radial slots are select-only.
			addon.InfusedDomain = false;
			addon.syncPlayerVariables(entity);
		});
	}

	/**
	 * Sets the base values to 20 for max health, 0.1 for move speed and 1 for attack damage,
	 * skipping any attribute the player lacks.
	 */
	private static void resetAttributeBaseValues(Player p) {
		AttributeInstance maxHealth = p.m_21051_(Attributes.f_22276_);
		if (maxHealth != null)
			maxHealth.m_22100_(20);
		AttributeInstance moveSpeed = p.m_21051_(Attributes.f_22279_);
		if (moveSpeed != null)
			moveSpeed.m_22100_(0.1);
		AttributeInstance attackDmg = p.m_21051_(Attributes.f_22281_);
		if (attackDmg != null)
			attackDmg.m_22100_(1);
	}

}
