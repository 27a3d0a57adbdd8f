package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Geto kit: with "keep spirits" on, a Geto user's stored spirits and spirit count survive his death. */
class GetoKitTest {
	@Test
	void getosSpiritsSurviveHisDeath() {
		StandInGame game = StandInGame.start();
		KitTestSupport.serverConfig(game, "GameRules.geto_keep_spirits", true);
		ServerPlayer geto = game.joinSecondPlayer("T40Geto");
		try {
			KitTestSupport.jjc(geto).PlayerCurseTechnique = 18;
			KitTestSupport.jjc(geto).BodyItem = new ItemStack(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), 3);
			geto.getPersistentData().m_128347_("friend_num", 42.0D);
			geto.m_6469_(geto.m_269291_().m_269264_(), 1000.0F);
			ServerPlayer respawned = game.respawn(geto);
			assertEquals(18.0D, KitTestSupport.jjc(respawned).PlayerCurseTechnique, 0.001D);
			assertEquals(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), KitTestSupport.jjc(respawned).BodyItem.m_41720_());
			assertEquals(3, KitTestSupport.jjc(respawned).BodyItem.m_41613_());
			assertEquals(42.0D, respawned.getPersistentData().m_128459_("friend_num"), 0.001D);
		} finally {
			KitTestSupport.serverConfig(game, "GameRules.geto_keep_spirits", false);
		}
	}
}
