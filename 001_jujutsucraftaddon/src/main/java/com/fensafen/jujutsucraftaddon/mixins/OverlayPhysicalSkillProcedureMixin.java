/*
 * Makes the base mod's physical-skill overlay check return true for extra skill names by hooking
 * the start of its execute method. The hook reads the player's selected technique name and strips
 * formatting codes from it. It then matches that name by substring against three groups of skill
 * names. Two of the groups also need the addon's InfusedDomain flag plus a given technique id in
 * either of two slots, while the third group matches on the name alone. If no group matches, the
 * original method runs unchanged.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OverlayPhysicalSkillProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OverlayPhysicalSkillProcedure.class, priority = -1000)
public abstract class OverlayPhysicalSkillProcedureMixin {
	/**
	 * With remap=false the target name "execute" is used as written, with no mapping lookup.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$extensionPhysicalSkill(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// Null entities and non-players return early, so the base mod's own check decides for
		// them.
		if (entity == null)
			return;
		if (!(entity instanceof Player))
			return;
		String selected = getSelectedPlain(entity);
		// An empty name means either no name was set or the name held only formatting codes, and
		// neither can match any skill.
		if (selected.isEmpty())
			return;
		// The match is by substring, so any selected name that contains one of these phrases
		// counts.
		boolean isTsukumoPhysical = isTsukumoExtensionUser(entity)
				&& (selected.contains("Mass Punch") || selected.contains("Infinite Mass Slam") || selected.contains("Ground Breaker"));
		boolean isNanamiPhysical = isNanamiExtensionUser(entity)
				&& (selected.contains("Ratio Break") || selected.contains("Collapse Barrage") || selected.contains("Overtime Slash")
						|| selected.contains("Overtime Ratio") || selected.contains("Overtime Maximum"));
		boolean isJinichiPhysical = selected.contains("Nuclear Fist") || selected.contains("Jinichi Maximum") || selected.contains("Hunter Dash");
		// Setting the return value on this cancellable callback skips the original body and
		// returns true; it never forces false.
		if (isTsukumoPhysical || isNanamiPhysical || isJinichiPhysical)
			cir.setReturnValue(true);
	}

	private static String getSelectedPlain(Entity entity) {
		// If the capability is absent, a new default PlayerVariables is used, so the name field
		// holds whatever that default is.
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		String selected = jjcVars.PlayerSelectCurseTechniqueName;
		if (selected == null)
			return "";
		// The pattern removes each section sign together with the character after it, so "§6Mass
		// Punch" becomes "Mass Punch".
		return selected.replaceAll("§.", "");
	}

	private static boolean isTsukumoExtensionUser(Entity entity) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// A technique id of 9.0 in either the primary or the secondary slot qualifies.
		boolean tsukumo = jjcVars.PlayerCurseTechnique == 9.0 || jjcVars.PlayerCurseTechnique2 == 9.0;
		// Both the addon flag and the technique match are needed.
		return addonVars.InfusedDomain && tsukumo;
	}

	private static boolean isNanamiExtensionUser(Entity entity) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Same test as above, but with id 13.0.
		boolean nanami = jjcVars.PlayerCurseTechnique == 13.0 || jjcVars.PlayerCurseTechnique2 == 13.0;
		return addonVars.InfusedDomain && nanami;
	}
}
