/*
 * Chooses which awakening a player would use. It takes the candidate list from
 * getUnlockedForCurrentCt, keeps the stored selected index clamped into that list, and lets the
 * player cycle through it while no awakening is active. It also reads the base mod's technique
 * values to find the current CT and checks whether an advancement is done.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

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

	public static List<AwakeningDefinition> getUnlockedForCurrentCt(Player player,
			JujutsucraftaddonModVariables.PlayerVariables vars) {
		vars.awakening.unlockCache = false;
		return List.of();
	}

	public static AwakeningDefinition getSelected(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		List<AwakeningDefinition> unlocked = getUnlockedForCurrentCt(player, vars);
		if (unlocked.isEmpty()) {
			vars.awakening.selectedIndex = 0;
			return null;
		}
		// Clamps a stale index into range and stores it back; index 3 with two entries becomes 1.
		vars.awakening.selectedIndex = Math.max(0, Math.min(vars.awakening.selectedIndex, unlocked.size() - 1));
		return unlocked.get(vars.awakening.selectedIndex);
	}

	public static boolean cycle(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		List<AwakeningDefinition> unlocked = getUnlockedForCurrentCt(player, vars);
		if (unlocked.size() > 1 && !vars.awakening.active) {
			// Wraps around, so with three entries index 2 goes to 0.
			vars.awakening.selectedIndex = (vars.awakening.selectedIndex + 1) % unlocked.size();
			return true;
		}
		return false;
	}

	public static String getSelectedLabel(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		AwakeningDefinition definition = getSelected(player, vars);
		return definition == null ? "" : definition.displayName();
	}

	public static int getCurrentCt(Player player) {
		JujutsucraftModVariables.PlayerVariables base = player
				.getCapability(baseCap(), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The second technique wins only when it is enabled and positive. The values are stored as
		// doubles and rounded, so 4.6 gives 5.
		int secondary = (int) Math.round(base.PlayerCurseTechnique2);
		if (base.SecondTechnique && secondary > 0) {
			return secondary;
		}
		return (int) Math.round(base.PlayerCurseTechnique);
	}

	public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(Objects.requireNonNull(id));
		// An id the server's advancement list does not know counts as not earned.
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	@Nonnull
	private static Capability<JujutsucraftModVariables.PlayerVariables> baseCap() {
		return Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY);
	}
}
