/*
 * Works out which awakenings a player may choose and which one is selected. The current technique
 * id comes from the base mod's capability and picks a registry list. On the server that list is
 * filtered by advancement, and the result updates unlockCache. selectedIndex in the addon vars
 * holds the choice, and getSelected and cycle both index into the same filtered list.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public final class AwakeningSelector {

	private AwakeningSelector() {
	}

	/**
	 * Only a ServerPlayer is filtered by advancement. Any other player gets the full list for the
	 * technique, locked entries included.
	 */
	public static List<AwakeningDefinition> getUnlockedForCurrentCt(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		int currentCt = getCurrentCt(player);
		List<AwakeningDefinition> definitions = AwakeningRegistry.getForCt(currentCt);
		if (player instanceof ServerPlayer serverPlayer) {
			List<AwakeningDefinition> unlocked = new ArrayList<>();
			for (AwakeningDefinition definition : definitions) {
				if (hasAdvancement(serverPlayer, definition.unlockAdvancement())) {
					unlocked.add(definition);
				}
			}
			// This is the only place unlockCache is set, and it is true when at least one
			// awakening is unlocked.
			vars.awakening.unlockCache = !unlocked.isEmpty();
			return unlocked;
		}
		return definitions;
	}

	public static AwakeningDefinition getSelected(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		List<AwakeningDefinition> unlocked = getUnlockedForCurrentCt(player, vars);
		if (unlocked.isEmpty()) {
			vars.awakening.selectedIndex = 0;
			return null;
		}
		// Clamps a stale index after the list shrinks: index 5 with two unlocked entries becomes
		// 1.
		vars.awakening.selectedIndex = Math.max(0, Math.min(vars.awakening.selectedIndex, unlocked.size() - 1));
		return unlocked.get(vars.awakening.selectedIndex);
	}

	public static boolean cycle(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		List<AwakeningDefinition> unlocked = getUnlockedForCurrentCt(player, vars);
		// Cycling is refused with one or no options, or while an awakening is active.
		if (unlocked.size() <= 1 || vars.awakening.active) {
			return false;
		}
		// Wraps around: index 1 of 2 becomes 0.
		vars.awakening.selectedIndex = (vars.awakening.selectedIndex + 1) % unlocked.size();
		return true;
	}

	public static String getSelectedLabel(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		AwakeningDefinition definition = getSelected(player, vars);
		return definition == null ? "" : definition.displayName();
	}

	/**
	 * The secondary technique wins when its rounded value is above zero. Otherwise the primary is
	 * rounded, so 2.0 gives 2.
	 */
	public static int getCurrentCt(Player player) {
		JujutsucraftModVariables.PlayerVariables base = player.getCapability(baseCap(), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		int secondary = (int) Math.round(base.PlayerCurseTechnique2);
		if (secondary > 0) {
			return secondary;
		}
		return (int) Math.round(base.PlayerCurseTechnique);
	}

	private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(Objects.requireNonNull(id));
		// An advancement id that is not found counts as not earned.
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	@Nonnull
	private static Capability<JujutsucraftModVariables.PlayerVariables> baseCap() {
		return Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY);
	}
}
