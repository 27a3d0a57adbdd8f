package com.fensafen.jujutsucraftaddon.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Uro (Takako) kit: the sky-manipulation user takes no fall damage. */
class UroKitTest {
	@Test
	void anUroUserTakesNoFallDamage() {
		StandInGame game = StandInGame.start();
		ServerPlayer uro = game.player();
		KitTestSupport.technique(game, 38);
		try {
			float health = uro.m_21223_();
			assertFalse(uro.m_6469_(uro.m_269291_().m_269079_(DamageTypes.f_268671_), 6.0F));
			assertEquals(health, uro.m_21223_(), 0.001F);
		} finally {
			KitTestSupport.technique(game, 0);
		}
	}
}
