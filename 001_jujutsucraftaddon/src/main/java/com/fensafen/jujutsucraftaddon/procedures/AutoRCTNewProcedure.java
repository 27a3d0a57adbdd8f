package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyReleasedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;

/**
 * Auto RCT controller. Toggles RCT through the regular RCT keybind procedures
 * (KeyReverseCursedTechniqueOnKeyPressedProcedure / ...ReleasedProcedure).
 *
 * Gates:
 *  - JJKU auto RCT gamerule on and JJKU disable RCT gamerule off,
 *  - PlayerCursePower >= 1000,
 *  - not under Cursed Technique,
 *  - non-Healer: not sneaking and not guarding (Healers are exempt),
 *  - HP below max; released on full HP or when a gate fails.
 *
 * Ownership: the OWNED persistent flag marks an RCT started by this controller,
 * so a release is sent only for an RCT we turned on, never for a manual one.
 */
public class AutoRCTNewProcedure {

	public static final String OWNED = "jjkuAutoRctOwned";

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Dead entities and entities that are not LivingEntity are ignored entirely.
		if (!entity.isAlive() || !(entity instanceof LivingEntity living))
			return;
		CompoundTag data = entity.getPersistentData();
		// hasRct is sampled once, before any release or start in this call. The start check below
		// relies on that snapshot.
		boolean hasRct = living.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		// The effect ended outside our control: drop ownership.
		if (data.getBoolean(OWNED) && !hasRct)
			releaseOwned(entity);
		GameRules rules = entity.level().getGameRules();
		// Both rules must agree. Any owned RCT is released as soon as either rule blocks auto RCT.
		boolean gameplayAllowed = !rules.getBoolean(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT)
				&& rules.getBoolean(JujutsucraftaddonModGameRules.JJKU_AUTO_RCT);
		if (!gameplayAllowed) {
			releaseOwned(entity);
			return;
		}
		double cursePower = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower;
		boolean healer = "Healer".equals(ProfessionSystem.professionOf(entity));
		// Healers are exempt only from the sneak and guard checks. They still need curse power of
		// at least 1000 and no active Cursed Technique effect.
		if (cursePower < 1000 || living.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				|| (!healer && (entity.isShiftKeyDown() || living.hasEffect(JujutsucraftModMobEffects.GUARD.get())))) {
			releaseOwned(entity);
			return;
		}
		// A 0.5 HP margin applies. For example, with max 20 HP, RCT starts only below 19.5, and
		// 19.5 or above releases it.
		if (living.getHealth() < living.getMaxHealth() - 0.5) {
			// Start only while not already active and when the start premises hold.
			if (!hasRct && canEverStart(entity)) {
				KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(entity);
				// Own the effect only when our activation actually started it.
				if (living.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()) && data.getBoolean("PRESS_M"))
					data.putBoolean(OWNED, true);
			}
		} else {
			releaseOwned(entity);
		}
	}

	/** Only OUR auto-started RCT is released; a manual RCT is untouched. */
	public static void releaseOwned(Entity entity) {
		if (entity == null || !entity.getPersistentData().getBoolean(OWNED))
			return;
		// The flag is removed before the release call, so ownership is dropped even if the release
		// procedure throws.
		entity.getPersistentData().remove(OWNED);
		KeyReverseCursedTechniqueOnKeyReleasedProcedure.execute(entity);
	}

	/**
	 * Whether the entity may start RCT: no active skill, player permission
	 * (PlayerCursePowerFormer plus RCT advancement or Sukuna effect), cursed
	 * spirit authority and the Sukuna vessel lock.
	 */
	private static boolean canEverStart(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		// A missing skill key reads as 0, which allows a start.
		double skill = data.getDouble("skill");
		// Not while another ability is running.
		if (skill != 0)
			return false;
		// Both the boolean and the numeric 1 forms of CursedSpirit count as a spirit.
		boolean spirit = data.getBoolean("CursedSpirit") || data.getDouble("CursedSpirit") == 1;
		// Creative players, authorized Admin Gojo, and Module Yuji with mastery skip the
		// permission check. Spirits are handled separately below.
		if (!spirit && entity instanceof ServerPlayer sp1
				&& !sp1.isCreative()
				&& !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(sp1)
				&& !(ModuleYujiAbilitySystem.isModuleYujiActive(sp1)
						&& ModuleYujiAbilitySystem.hasMastery(sp1))) {
			double former = (sp1.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePowerFormer;
			// The value must be strictly greater than 150. For example, a former value of 150 is
			// refused.
			if (!(former > 150
					&& (AdvancementHelper.canUseRct(sp1)
							|| sp1.hasEffect(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))))
				return false;
		}
		if (spirit) {
			// Cursed spirits need both the server rule and their own rctspirit flag.
			boolean spiritRctEnabled = entity.level().getGameRules()
					.getBoolean(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
			boolean rctSpirit = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).rctspirit;
			if (!spiritRctEnabled || !rctSpirit)
				return false;
		}
		// With the vessel lock rule on, a Sukuna vessel needs the RCT advancement.
		if (entity instanceof ServerPlayer sp2
				&& !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(sp2)
				&& entity.level().getGameRules()
						.getBoolean(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES)) {
			JujutsucraftModVariables.PlayerVariables jjk =
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftModVariables.PlayerVariables());
			if ((jjk.flag_sukuna || sp2.hasEffect(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
					&& !AdvancementHelper.canUseRct(sp2))
				return false;
		}
		return true;
	}
}
