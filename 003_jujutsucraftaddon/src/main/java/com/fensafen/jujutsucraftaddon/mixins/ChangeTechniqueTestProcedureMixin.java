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

/**
 * Technique admissibility gate.
 * Forces a false result for trait slots, skills 44–46 and Angel techniques on certain slots;
 * every other case is left to the original procedure.
 */
@Mixin(ChangeTechniqueTestProcedure.class)
public class ChangeTechniqueTestProcedureMixin {

	/**
	 * Runs at HEAD. Setting a return value cancels the original procedure, while returning without
	 * one leaves the decision to it.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$allowTraitMoves(LevelAccessor world, double x, double y, double z, Entity entity,
			double skill, double selectNumber, CallbackInfoReturnable<Boolean> cir) {
		// With no entity, the original procedure decides.
		if (entity == null) return;

		// A missing capability falls back to a fresh default instance, so the trait checks below
		// never see null.
		JujutsucraftaddonModVariables.PlayerVariables jjku =
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		// Trait slots 18/19 for players holding the matching trait.
		if (selectNumber == 18.0 && jjku.TraitCursedQueen) {
			cir.setReturnValue(false);
			return;
		}
		if (selectNumber == 19.0 && jjku.TraitSwordMaster) {
			cir.setReturnValue(false);
			return;
		}

		// Skills 44–46 on fixed slots.
		if (skill == 44.0 && (selectNumber == 5.0 || selectNumber == 10.0 || selectNumber == 11.0 || selectNumber == 15.0 || selectNumber == 20.0)) {
			cir.setReturnValue(false);
			return;
		}
		if (skill == 45.0 && (selectNumber == 5.0 || selectNumber == 10.0 || selectNumber == 20.0)) {
			cir.setReturnValue(false);
			return;
		}
		if (skill == 46.0 && (selectNumber == 10.0 || selectNumber == 20.0)) {
			cir.setReturnValue(false);
			return;
		}

		// Read only after the skill checks, since only the Angel checks below need it.
		JujutsucraftModVariables.PlayerVariables jjc =
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());

		// Angel technique (28/78) as the tested skill or either of the player's techniques.
		boolean isAngel = skill == 28.0 || skill == 78.0
				|| jjc.PlayerCurseTechnique == 28.0 || jjc.PlayerCurseTechnique == 78.0
				|| jjc.PlayerCurseTechnique2 == 28.0 || jjc.PlayerCurseTechnique2 == 78.0;
		// isAngel also counts the player's own techniques, so an Angel user is refused slots 15
		// and 20 whatever skill is being tested.
		if (isAngel && (selectNumber == 15.0 || selectNumber == 20.0)) {
			cir.setReturnValue(false);
			return;
		}

		// Infused Domain with an Angel technique on slots 5/6.
		if (jjku.InfusedDomain && isAngel && (selectNumber == 5.0 || selectNumber == 6.0)) {
			cir.setReturnValue(false);
			return;
		}
	}

}
