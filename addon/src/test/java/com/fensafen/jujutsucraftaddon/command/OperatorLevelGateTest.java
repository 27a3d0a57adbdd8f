/*
 * Makes a joined player an operator at level 2 and has him run the domain-size command. The
 * command must return 0 and answer "Unknown command", and the map's DomainExpansionRadius must
 * stay as it was.
 */
package com.fensafen.jujutsucraftaddon.command;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.operator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The one command gated at operator level 4: a level-2 operator does not reach it. */
class OperatorLevelGateTest {

	@Test
	void aLevelTwoOperatorCannotSetTheDomainSize() {
		StandInGame game = game();
		ServerPlayer p = operator("GateOp2");
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(game.overworld());
		double old = map.DomainExpansionRadius;
		game.clearChat();
		// Asking for the old radius plus 7 would make any accepted change visible. A result of 0
		// means the command did not run for this sender.
		assertEquals(0, game.commandAs(p, "/jjkuDomainSizeSet " + (old + 7)));
		assertTrue(game.chatOf(p).contains("Unknown command"), game.chatOf(p).toString());
		assertEquals(old, map.DomainExpansionRadius);
	}
}
