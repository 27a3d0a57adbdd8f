package com.fensafen.jujutsucraftaddon.combat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Admin Gojo (CT 777): an allow-listed operator turns it on with /admingojo; any other operator is refused. */
class AdminGojoKitTest {
	@Test
	void anAllowListedOperatorBecomesAdminGojo() {
		StandInGame game = StandInGame.start();
		ServerPlayer admin = game.joinSecondPlayer("T35Admin", UUID.fromString("00000000-0000-4000-8000-000000000001"));
		game.server().m_6846_().op(admin.m_36316_(), 2);
		try {
			assertEquals(1, game.commandAs(admin, "/admingojo activate"), game.chatOf(admin).toString());
			assertEquals(777.0D, KitTestSupport.jjc(admin).PlayerCurseTechnique, 0.001D);
			assertTrue(admin.getPersistentData().m_128471_("adminGojoActive"));
			game.commandAs(admin, "/admingojo status");
			assertTrue(game.chatOf(admin).stream().anyMatch(l -> l.startsWith("Admin Gojo status: active=true")), game.chatOf(admin).toString());
		} finally {
			game.commandAs(admin, "/admingojo deactivate");
		}
	}
}
