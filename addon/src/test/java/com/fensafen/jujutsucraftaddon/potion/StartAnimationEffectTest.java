package com.fensafen.jujutsucraftaddon.potion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** anim_4 (nothing in the mod applies it; given with /effect, as an operator does in play): each tick it hits its holder with the base mod's start_animation damage. */
class StartAnimationEffectTest {

	@Test
	void theFourthAnimationEffectHitsItsHolderEachTick() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		Skeleton s = EntityType.f_20524_.m_20615_(game.overworld());
		s.m_6034_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_() - 4);
		game.overworld().standInAdd(s);
		try {
			float full = s.m_21223_();
			assertEquals(1, game.command("/effect give " + s.m_20149_() + " jujutsucraftaddon:anim_4 1 0"));
			game.tick(1);
			assertEquals(full - 1, s.m_21223_(), 1.0E-6);
			assertEquals("start_animation", s.m_21225_().m_19385_());
		} finally {
			s.m_146870_();
		}
	}
}
