package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Yuta kit: a Yuta player is followed by Rika's mist, which leaves when he dies and comes back when he respawns as Yuta. */
class YutaKitTest {
	static List<PartialRikaEntity> mistsOf(StandInGame game, ServerPlayer yuta) {
		return game.overworld().m_6443_(PartialRikaEntity.class, yuta.m_20191_().m_82400_(128.0D), e -> yuta.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
	}

	@Test
	void rikasMistFollowsYutaAndLeavesWhenHeDies() {
		StandInGame game = StandInGame.start();
		ServerPlayer yuta = game.joinSecondPlayer("T41Yuta");
		KitTestSupport.jjc(yuta).PlayerCurseTechnique = 5;
		game.tick(25); // the mist stays past the tick it came in
		List<PartialRikaEntity> mists = mistsOf(game, yuta);
		assertEquals(1, mists.size());
		yuta.m_6469_(yuta.m_269291_().m_269264_(), 1000.0F);
		game.tick(1);
		assertTrue(mists.get(0).m_213877_());
		ServerPlayer respawned = game.respawn(yuta);
		assertEquals(5.0D, KitTestSupport.jjc(respawned).PlayerCurseTechnique);
		game.tick(25);
		assertEquals(1, mistsOf(game, respawned).size());
		KitTestSupport.jjc(respawned).PlayerCurseTechnique = 0;
		mistsOf(game, respawned).forEach(PartialRikaEntity::m_146870_);
	}
}
