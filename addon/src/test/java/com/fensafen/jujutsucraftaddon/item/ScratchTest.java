package com.fensafen.jujutsucraftaddon.item;
import org.junit.jupiter.api.Test;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import standin.StandInGame;
class ScratchTest {
	@Test
	void t() {
		StandInGame game = StandInGame.start();
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(game.overworld());
		System.out.println("R0 " + map.DomainExpansionRadius);
		game.use("jujutsucraftaddon:item_domain_size_set");
		System.out.println("R1 " + map.DomainExpansionRadius + " " + game.chat());
		game.player().m_20260_(true);
		game.use("jujutsucraftaddon:item_domain_size_set");
		System.out.println("R2 " + map.DomainExpansionRadius + " " + game.chat());
	}
}
