/*
 * Checks the mirror trial: an op player with raised max health and attack runs /jjkuMirrorTrial,
 * and the single MirrorCloneEntity found for it must copy those values and the player's name,
 * target the player, and stand within 5 blocks. After twelve ticks it must have picked skill 2007
 * and carry both checked effects. The trial is ended through its stop command rather than by
 * removing the mirror directly.
 */
package com.fensafen.jujutsucraftaddon.entity;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mirror trial's clone (/jjkuMirrorTrial, SpawnMirrorCloneProcedure, AIMirrorCloneProcedure): it has its player's strength and fights it with Todo's moves. */
class MirrorCloneTest {
	@Test
	void theMirrorCopiesItsPlayersStatsAndFightsItWithTodosMoves() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("E8Mirror");
		// The command is run as this player, so the player is opped at level 2 first.
		game.server().m_6846_().op(player.m_36316_(), 2);
		player.m_6034_(900.5D, 64.0D, 900.5D);
		// 40 and 7 differ from a player's usual values, so the assertions below show the mirror
		// copied them.
		player.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
		player.m_21051_(Attributes.f_22281_).m_22100_(7.0D);
		game.commandAs(player, "/jjkuMirrorTrial");
		List<MirrorCloneEntity> mirrors = game.overworld().m_6443_(MirrorCloneEntity.class, null, m -> m.isMirrorOf(player));
		assertEquals(1, mirrors.size(), game.chatOf(player).toString());
		MirrorCloneEntity mirror = mirrors.get(0);
		try {
			assertEquals(40.0F, mirror.m_21233_());
			assertEquals(40.0F, mirror.m_21223_());
			assertEquals(7.0D, mirror.m_21133_(Attributes.f_22281_));
			assertEquals("E8Mirror", mirror.m_7755_().getString());
			assertSame(player, mirror.m_5448_());
			assertTrue(Math.sqrt(mirror.m_20280_(player)) <= 5.0D);

			// close to its player, its first move (after ten ticks of waiting) is Todo's combo, then a cooldown
			game.tick(12);
			// The pick is stored as a double under "skill" in persistent data, and twelve ticks
			// cover the ten-tick wait with two ticks to spare.
			assertEquals(2007.0D, mirror.getPersistentData().m_128459_("skill"));
			assertTrue(mirror.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
			assertTrue(mirror.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
		} finally {
			game.commandAs(player, "/jjkuMirrorTrial stop");
		}
	}
}
