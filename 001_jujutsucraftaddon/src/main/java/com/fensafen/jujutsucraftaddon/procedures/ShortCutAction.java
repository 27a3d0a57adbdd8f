package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShortCutAction {
	/**
	 * The shortcut wheel: page 1 Cursed Fists, page 2 Domain Expansion, page 3 Domain Type. Page 0
	 * (Passive) has no procedure of its own, and any other page does nothing.
	 */
	public static void execute(Player entity, int page) {
		Level world = entity.m_9236_();
		// Skips everything if the chunk at the player's block position is not loaded.
		if (!world.m_46805_(entity.m_20183_()))
			return;
		switch (page) {
			case 1 -> CursedFistsKeybindOnKeyPressedProcedure.execute(world, entity);
			case 2 -> DomainExpansionOnKeyPressedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
			case 3 -> DomainTypeOnKeyPressedProcedure.execute(entity);
			default -> {
			}
		}
	}
}
