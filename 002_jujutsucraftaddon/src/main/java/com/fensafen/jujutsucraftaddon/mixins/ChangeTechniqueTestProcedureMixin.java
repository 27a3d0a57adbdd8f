/*
 * Injects at the head of ChangeTechniqueTestProcedure.execute and forces the procedure to return
 * false for certain combinations of select number, technique id and addon trait flags, which also
 * skips the procedure's body. Addon variables are read first, so the Cursed Queen rule needs no
 * technique lookup. Technique ids are then taken from both the skill1 argument and the player's
 * two stored technique slots. When no rule matches, the callback is left untouched and the
 * original procedure runs normally.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChangeTechniqueTestProcedure.class)
public class ChangeTechniqueTestProcedureMixin {

	/**
	 * Forces a false result for specific select numbers depending on the player's traits and techniques:
	 *   - Select number 18: when the player has the Cursed Queen trait.
	 *   - Select numbers 15, 20: for Angel techniques.
	 *   - Select numbers 5, 6: for Angel techniques with Infused Domain.
	 *   - Select numbers 22-29: for Tsukumo with Infused Domain.
	 *   - Select numbers 22-27: for Nanami with Infused Domain.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$allowTraitMoves(LevelAccessor world, double x, double y, double z, Entity entity,
			double skill1, double selectNumber, CallbackInfoReturnable<Boolean> cir) {
		// A null entity leaves the original procedure to run unchanged.
		if (entity == null)
			return;
		// An entity without the addon capability gets a fresh default PlayerVariables, so its
		// trait and InfusedDomain flags are read from the defaults instead of failing.
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (selectNumber == 18.0 && addonVars.TraitCursedQueen) {
			cir.setReturnValue(false);
			return;
		}
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// An entity counts here if skill1 or either stored slot holds 28 or 78. For example,
		// skill1 of 5 with PlayerCurseTechnique2 of 78 still counts.
		boolean isAngel = (skill1 == 28.0 || skill1 == 78.0)
				|| (jjcVars.PlayerCurseTechnique == 28.0 || jjcVars.PlayerCurseTechnique == 78.0)
				|| (jjcVars.PlayerCurseTechnique2 == 28.0 || jjcVars.PlayerCurseTechnique2 == 78.0);
		if (isAngel && (selectNumber == 15.0 || selectNumber == 20.0)) {
			cir.setReturnValue(false);
			return;
		}
		if (addonVars.InfusedDomain && isAngel && (selectNumber == 5.0 || selectNumber == 6.0)) {
			cir.setReturnValue(false);
			return;
		}
		boolean isTsukumo = (skill1 == 9.0
				|| jjcVars.PlayerCurseTechnique == 9.0
				|| jjcVars.PlayerCurseTechnique2 == 9.0);
		if (addonVars.InfusedDomain && isTsukumo && selectNumber >= 22.0 && selectNumber <= 29.0) {
			cir.setReturnValue(false);
			return;
		}
		boolean isNanami = (skill1 == 13.0
				|| jjcVars.PlayerCurseTechnique == 13.0
				|| jjcVars.PlayerCurseTechnique2 == 13.0);
		// This is the last rule, so it needs no return. Its upper bound of 27 means select numbers
		// 28 and 29 still reach the original procedure for technique 13.
		if (addonVars.InfusedDomain && isNanami && selectNumber >= 22.0 && selectNumber <= 27.0)
			cir.setReturnValue(false);
	}
}
