/*
 * Covers two server options for Geto users (technique 18). The first turns the keep-spirits config
 * on, kills the player with 1000 damage, and compares the respawned player's technique, body item
 * and friend_num with the values set before death. The second turns on the absorb game rule, kills
 * a cursed spirit with one blow and counts the spirits owned by the host in the level that
 * GetoSpiritRules returns. Both turn their option off in finally.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade31Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Geto kit: with "keep spirits" on, a Geto user's stored spirits and spirit count survive his death; with "absorb on kill" on, a spirit he kills is stored. */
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
			// 1000 damage kills the player; respawn returns a new player, and every check below
			// reads from it, not from geto.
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

	@Test
	void aCursedSpiritGetoKillsIsAbsorbedIntoHisStorage() {
		StandInGame game = StandInGame.start();
		ServerPlayer geto = game.player();
		game.command("/gamerule jjkuGetoAbsorbSpiritsOnKill true");
		KitTestSupport.technique(game, 18);
		LivingEntity spirit = KitTestSupport.spawn(game, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.get(), 2, 4);
		try {
			// Health 1 lets a single attack kill the spirit.
			spirit.m_21153_(1.0F);
			game.attack(spirit);
			assertTrue(spirit.m_213877_());
			assertTrue(game.actionBar().contains("Absorbed: " + spirit.m_5446_().getString()), game.actionBar().toString());
			// The search is a thin column around x 0, z 0 from height -100 to 400; only spirits
			// whose OWNER_UUID is the host's count, and exactly one must be found.
			assertEquals(1, GetoSpiritRules.getCsmLevel(game.server()).m_6443_(CursedSpiritGrade31Entity.class, new AABB(-1, -100, -1, 1, 400, 1),
					e -> geto.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))).size());
		} finally {
			// Clean-up removes every spirit in that column, whoever owns it.
			GetoSpiritRules.getCsmLevel(game.server()).m_6443_(CursedSpiritGrade31Entity.class, new AABB(-1, -100, -1, 1, 400, 1), e -> true).forEach(e -> e.m_146870_());
			KitTestSupport.technique(game, 0);
			game.command("/gamerule jjkuGetoAbsorbSpiritsOnKill false");
		}
	}
}
