/*
 * Decides whether an entity is tied to Sukuna by reading the base mod's player capability and the
 * addon's own capability. Each public check reads one signal: technique ids in either slot, the
 * Sukuna mob effect, a finger in the body item slot, or a flag. isSukunaLinked ORs these together
 * with the addon clan name. Missing data falls back to fresh default variables, so the checks work
 * on null entities.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SukunaStateHelper {

	private SukunaStateHelper() {
	}

	/**
	 * Either slot counts, so id 1.0 held only as the second technique still matches.
	 */
	public static boolean hasSukunaTechnique(Entity entity) {
		JujutsucraftModVariables.PlayerVariables vars = getJjcVars(entity);
		return vars.PlayerCurseTechnique == 1.0 || vars.PlayerCurseTechnique2 == 1.0;
	}

	public static boolean hasSukunaOrMegumiTechnique(Entity entity) {
		JujutsucraftModVariables.PlayerVariables vars = getJjcVars(entity);
		return vars.PlayerCurseTechnique == 1.0 || vars.PlayerCurseTechnique2 == 1.0 || vars.PlayerCurseTechnique == 6.0 || vars.PlayerCurseTechnique2 == 6.0;
	}

	/**
	 * Widens the previous check with id 21.0 in either slot.
	 */
	public static boolean hasFingerCompatibleTechnique(Entity entity) {
		JujutsucraftModVariables.PlayerVariables vars = getJjcVars(entity);
		return vars.PlayerCurseTechnique == 1.0 || vars.PlayerCurseTechnique2 == 1.0 || vars.PlayerCurseTechnique == 6.0 || vars.PlayerCurseTechnique2 == 6.0
				|| vars.PlayerCurseTechnique == 21.0 || vars.PlayerCurseTechnique2 == 21.0;
	}

	public static boolean hasSukunaEffect(Entity entity) {
		// The pattern match makes null and non-living entities return false.
		return entity instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
	}

	public static boolean hasConsumedFinger(Entity entity) {
		JujutsucraftModVariables.PlayerVariables vars = getJjcVars(entity);
		// Requires the body item to be the Sukuna finger and m_41613_ to be above zero.
		return vars.BodyItem.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get() && vars.BodyItem.m_41613_() > 0;
	}

	public static boolean hasSukunaFlag(Entity entity) {
		return getJjcVars(entity).flag_sukuna;
	}

	public static boolean isSukunaLinked(Entity entity) {
		// Null is rejected first. The constant-first equals makes a null Clans string give false
		// instead of throwing.
		return entity != null && (hasSukunaTechnique(entity) || hasSukunaEffect(entity) || hasConsumedFinger(entity) || hasSukunaFlag(entity)
				|| "Sukuna".equals(getAddonVars(entity).Clans));
	}

	private static JujutsucraftModVariables.PlayerVariables getJjcVars(Entity entity) {
		// A new default object is built on each fallback call, so anything written to it is lost.
		return entity == null ? new JujutsucraftModVariables.PlayerVariables()
				: entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null).orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(Entity entity) {
		return entity == null ? new JujutsucraftaddonModVariables.PlayerVariables()
				: entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
	}
}
