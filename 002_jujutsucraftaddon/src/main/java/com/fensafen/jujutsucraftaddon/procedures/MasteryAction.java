/*
 * Maps a page index from 0 to 4 to one key procedure, run for the player in the player's own
 * level; any other page does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class MasteryAction {
	public static void execute(Player entity, int page) {
		Level world = entity.m_9236_();
		// Nothing runs when m_46805_ is false for the player's block position.
		if (!world.m_46805_(entity.m_20183_())) {
			return;
		}
		if (page >= 0) {
			switch (page) {
				case 0 -> ExtensionDomainKeyOnPressedProcedure.execute(world, entity);
				case 1 -> RCTMasteryKeyOnKeyPressedProcedure.execute(world, entity);
				case 2 -> RCTBurnoutKeyProcedure.execute(entity);
				case 3 -> RCTOutputKeyOnKeyPressedProcedure.execute(entity);
				case 4 -> BarrierlessKeyOnKeyPressedProcedure.execute(world, entity);
				default -> {
				}
			}
		}
	}
}
