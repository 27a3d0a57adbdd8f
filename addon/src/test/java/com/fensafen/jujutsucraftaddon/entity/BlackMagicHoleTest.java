/*
 * Makes a second player a level-5 Blacksmith, raises the black-hole chance to 1.0 with a config
 * packet, and turns on the profession special by sending ProfessionSpecialMessage as that player.
 * It then attacks a spawned victim and expects one Blackhole3dEntity owned by the smith near it,
 * removed 73 ticks later. The finally block undoes the chance, the special-mode keys, the
 * profession, the victim and the holes.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ProfessionSpecialMessage;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Blacksmith's Black Magic special (ProfessionSpecial): its hits can raise a small black hole over the victim that pulls and then collapses. */
class BlackMagicHoleTest {
	/**
	 * The server config key for the hole chance; its old value is read first and written back at
	 * the end.
	 */
	private static final String CHANCE = "Professions.special_blackmagic_hole_chance";

	@Test
	void aBlackMagicHitRaisesABlackHoleOverTheVictimThatCollapses() {
		StandInGame game = StandInGame.start();
		ServerPlayer smith = game.joinSecondPlayer("E8Smith");
		// The smith is placed far from the spots used by other tests, so only this test's entities
		// are found nearby.
		smith.m_6034_(2200.5D, 64.0D, 2200.5D);
		JujutsucraftaddonModVariables.PlayerVariables vars = smith.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		vars.Profession = "Blacksmith";
		// levelFloor(5) gives the EXP at which level 5 starts, so the smith is exactly level 5.
		vars.ProfessionEXP = ProfessionSystem.levelFloor(5);
		double oldChance = ServerConfigRegistry.getDouble(CHANCE);
		// A chance of 1.0 means a special hit always raises a hole, so one attack is enough.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(CHANCE, 1.0D)));
		LivingEntity victim = JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), new BlockPos(2201, 64, 2200), MobSpawnType.COMMAND);
		// Starts as an empty list so the finally block's forEach works even if the test fails
		// before the holes are found.
		List<Blackhole3dEntity> holes = List.of();
		try {
			ServerPlayer before = SimpleChannel.getLocalPlayer();
			// sendToServer sends as the local player, so the smith is set as local player for this
			// one message and the previous one is put back in finally.
			SimpleChannel.setLocalPlayer(smith);
			try {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ProfessionSpecialMessage(0));
			} finally {
				SimpleChannel.setLocalPlayer(before);
			}
			game.tick(1);
			assertTrue(game.chatOf(smith).contains("Blacksmith - Special: ON"), game.chatOf(smith).toString());

			game.attack(smith, victim);
			// Searches the victim's box grown by 3.0; the errors are passed as the failure
			// message.
			holes = game.overworld().m_6443_(Blackhole3dEntity.class, victim.m_20191_().m_82400_(3.0D), e -> true);
			assertEquals(1, holes.size(), "errors " + game.errors());
			// OWNER_UUID ties the hole to the smith who struck.
			assertEquals(smith.m_20149_(), holes.get(0).getPersistentData().m_128461_("OWNER_UUID"));
			// After 73 ticks the hole must have pulled and collapsed, and so be removed.
			game.tick(73);
			assertTrue(holes.get(0).m_213877_());
		} finally {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(CHANCE, oldChance)));
			// Both special-mode keys are cleared so the smith doesn't start another test with the
			// special still on.
			smith.getPersistentData().m_128473_("jjkuSpecialMode");
			smith.getPersistentData().m_128473_("jjkuSpecialTicks");
			vars.Profession = "None";
			victim.m_146870_();
			holes.forEach(Blackhole3dEntity::m_146870_);
			game.tick(1);
		}
	}
}
