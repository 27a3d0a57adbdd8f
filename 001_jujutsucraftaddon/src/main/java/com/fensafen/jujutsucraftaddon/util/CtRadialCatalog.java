package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Walks the player's technique list for the radial wheel without changing the player. Each step
 * runs JJC's KeyChangeTechniqueOnKeyPressed procedure (with the addon's selection mixins) on a
 * working copy of the JJC variables: the copy is loaded into the player's capability, the
 * procedure advances it, the result is read back into the copy, and the player's own variables,
 * addon variables, persistent data and sneak state are put back.
 */
public final class CtRadialCatalog {
	private CtRadialCatalog() {
	}

	/** Working copy of the JJC variables and the sneak state (backwards cycling) of one walk. */
	public static final class State {
		public final JujutsucraftModVariables.PlayerVariables vars = new JujutsucraftModVariables.PlayerVariables();
		public final boolean sneaking;

		public State(ServerPlayer player, boolean sneaking) {
			this.sneaking = sneaking;
			this.vars.readNBT(CtRadialService.variables(player).writeNBT());
		}
	}

	/**
	 * One press of the change-technique key on the working copy: the next selectable slot, or the
	 * current slot refreshed when noChangeTechnique is set.
	 */
	public static void advance(ServerPlayer player, State state) {
		var jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElse(null);
		if (jjc == null)
			return;
		var addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElse(null);
		Tag jjcBefore = jjc.writeNBT();
		Tag addonBefore = addon != null ? addon.writeNBT() : null;
		CompoundTag dataBefore = player.getPersistentData().m_6426_();
		boolean sneakBefore = player.m_6144_();
		try {
			jjc.readNBT(state.vars.writeNBT());
			player.m_20260_(state.sneaking);
			KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
			state.vars.readNBT(jjc.writeNBT());
		} finally {
			player.m_20260_(sneakBefore);
			CompoundTag data = player.getPersistentData();
			for (String key : data.m_128431_().toArray(new String[0]))
				data.m_128473_(key);
			for (String key : dataBefore.m_128431_())
				data.m_128365_(key, dataBefore.m_128423_(key));
			if (addon != null)
				addon.readNBT(addonBefore);
			jjc.readNBT(jjcBefore);
			jjc.syncPlayerVariables(player);
		}
	}
}
