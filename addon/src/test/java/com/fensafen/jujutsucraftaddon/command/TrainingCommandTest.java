/*
 * Drives the addon's training commands and checks what they put in the world and in chat. Each
 * test issues a command string and then finds the resulting entities by scanning every overworld
 * entity with one of three helpers. spiritsAt matches by position, mirrorsOf by the owner UUID
 * kept in persistent data, and gojosNear by distance. Each test uses its own player name and its
 * own coordinates, so entities left by one test are not picked up by another. Chat is cleared
 * before each command whose messages are asserted.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.ArrayList;
import java.util.List;

import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.operator;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Training spirits, the mirror trial and Gojo's training. */
class TrainingCommandTest {

	@Test
	void jjkurSpawnSpiritPutsATrainingSpiritOfTheTechniqueAtThePlayer() {
		StandInGame game = game();
		ServerPlayer p = target("J19Spirit");
		p.m_6034_(300.5, 64, 300.5);
		game.clearChat();
		// The command returns 1 on success. "2" is the technique number, and the spirit's CT_TYPE
		// data keeps it as the string "2".
		assertEquals(1, game.command("/jjkurSpawnSpirit 2 J19Spirit"));
		List<TrainingSpiritEntity> spirits = spiritsAt(300, 300);
		assertEquals(1, spirits.size());
		TrainingSpiritEntity spirit = spirits.get(0);
		assertEquals("2", spirit.m_20088_().m_135370_(TrainingSpiritEntity.CT_TYPE));
		assertEquals("training_spirit_gojo", spirit.m_20088_().m_135370_(TrainingSpiritEntity.TEXTURE));
		// replaceAll drops each section sign together with the character after it, so formatting
		// codes don't affect the name comparison.
		assertEquals("Gojo Spirit", spirit.m_7755_().getString().replaceAll("§.", ""));
		// 900.0f is the health expected from a freshly spawned CT 2 spirit.
		assertEquals(900.0f, spirit.m_21223_());
		assertEquals(List.of("Spawned Gojo Spirit (CT 2) at J19Spirit"), game.chat());
	}

	@Test
	void aSpiritHitsAsHardAsItsTechniquesTier() {
		StandInGame game = game();
		ServerPlayer p = target("J19Tier");
		// Each pair is {technique number, expected base attack}. -1 is accepted and lands in the
		// lowest tier, giving 8 like CT 30.
		int[][] tiers = {{27, 14}, {5, 12}, {15, 10}, {30, 8}, {-1, 8}};
		for (int i = 0; i < tiers.length; i++) {
			// Each pass places the player 10 blocks further along x (400.5, 410.5, ...), so
			// spiritsAt(400 + 10 * i, 400) sees only the spirit just made and none from earlier
			// passes.
			p.m_6034_(400.5 + 10 * i, 64, 400.5);
			game.command("/jjkurSpawnSpirit " + tiers[i][0] + " J19Tier");
			List<TrainingSpiritEntity> spirits = spiritsAt(400 + 10 * i, 400);
			assertEquals(1, spirits.size(), "CT " + tiers[i][0]);
			assertEquals(tiers[i][1], spirits.get(0).m_21051_(Attributes.f_22281_).m_22115_(), "CT " + tiers[i][0]);
		}
		game.clearChat();
		// 39 is rejected by the argument's range check: the command returns 0 and the first chat
		// line is the parser's error, so 38 is the highest number allowed.
		assertEquals(0, game.command("/jjkurSpawnSpirit 39 J19Tier"));
		assertEquals("Integer must not be more than 38, found 39", game.chat().get(0));
	}

	@Test
	void theMirrorTrialSummonsOneMirrorOfTheSenderAndStopRemovesIt() {
		StandInGame game = game();
		ServerPlayer p = operator("J19Mirror");
		p.m_6034_(500.5, 64, 500.5);
		game.clearChat();
		// operator rather than target, because the command runs as this player.
		assertEquals(1, game.commandAs(p, "/jjkuMirrorTrial"));
		assertEquals(1, mirrorsOf(p).size());
		// A second call while the mirror exists returns 0 and leaves exactly one mirror; it writes
		// both the refusal and the failure line seen below.
		assertEquals(0, game.commandAs(p, "/jjkuMirrorTrial"));
		assertEquals(1, mirrorsOf(p).size());
		assertEquals(List.of("Know Thyself: your mirror has stepped out.", "Your mirror is already out there.", "Could not summon your mirror."), game.chatOf(p));

		game.clearChat();
		// stop removes the sender's mirrors and reports how many, here 1.
		assertEquals(1, game.commandAs(p, "/jjkuMirrorTrial stop"));
		assertEquals(0, mirrorsOf(p).size());
		assertEquals(List.of("Removed 1 mirror(s)."), game.chatOf(p));
	}

	@Test
	void gojoComesToTrainAPlayerWhoPerfectedTheirDomainAndLeavesOnStop() {
		StandInGame game = game();
		ServerPlayer p = target("J19Gojo");
		p.m_6034_(2000.5, 64, 2000.5);
		// Earning the advancement calls Gojo by itself (DomainVariantUnlockEvents): that call is ended first.
		award(p, "jujutsucraftaddon:barrierless_domain_perfected");
		game.commandAs(p, "/jjkurTrainGojo stop");
		game.clearChat();
		game.commandAs(p, "/jjkurTrainGojo");
		// Gojo is not checked until 25 ticks have run; the chat is passed as the failure message
		// to show what was said instead.
		game.tick(25);
		assertEquals(1, gojosNear(p).size(), game.chatOf(p).toString());
		assertEquals(List.of("Gojo Satoru: I'm here. Right-click me when you're ready."), game.chatOf(p));

		game.clearChat();
		game.commandAs(p, "/jjkurTrainGojo stop");
		// stop removes Gojo with no ticks in between.
		assertEquals(0, gojosNear(p).size());
		assertEquals(List.of("Training ended. Gojo is gone, the world spawns again."), game.chatOf(p));
	}

	@Test
	void gojoDoesNotTrainAPlayerWithoutPerfectedDomainOrWithOthersNearby() {
		StandInGame game = game();
		ServerPlayer p = target("J19NoGojo");
		p.m_6034_(2600.5, 64, 2600.5);
		game.clearChat();
		game.commandAs(p, "/jjkurTrainGojo");
		// Without the advancement the command refuses at once.
		assertEquals(List.of("You haven't mastered Perfect Ryoiki Tenkai yet - Gojo only trains those who reached it."), game.chatOf(p));

		ServerPlayer other = target("J19Watcher");
		// The watcher stands 10 blocks away along x. Once the advancement is granted, the only
		// refusal left is the one-on-one rule.
		other.m_6034_(2610.5, 64, 2600.5);
		award(p, "jujutsucraftaddon:barrierless_domain_perfected");
		game.clearChat();
		game.commandAs(p, "/jjkurTrainGojo");
		game.tick(25);
		assertEquals(0, gojosNear(p).size());
		assertEquals(List.of("Gojo trains you one-on-one - make sure no one else is nearby."), game.chatOf(p));
	}

	/**
	 * Keeps spirits whose x and z lie within one block of x + 0.5 and z + 0.5. Entities with
	 * m_213877_ true are skipped, so a spirit gone from an earlier test is not counted.
	 */
	private static List<TrainingSpiritEntity> spiritsAt(int x, int z) {
		List<TrainingSpiritEntity> found = new ArrayList<>();
		for (Entity e : game().overworld().standInEntities())
			if (e instanceof TrainingSpiritEntity s && !s.m_213877_() && Math.abs(s.m_20185_() - x - 0.5) < 1 && Math.abs(s.m_20189_() - z - 0.5) < 1)
				found.add(s);
		return found;
	}

	/**
	 * Keeps mirror clones whose "jjku_mirror_of" string equals the player's m_20149_, so mirrors
	 * of other players are ignored.
	 */
	private static List<MirrorCloneEntity> mirrorsOf(ServerPlayer p) {
		List<MirrorCloneEntity> found = new ArrayList<>();
		for (Entity e : game().overworld().standInEntities())
			if (e instanceof MirrorCloneEntity m && !m.m_213877_() && p.m_20149_().equals(m.getPersistentData().m_128461_("jjku_mirror_of")))
				found.add(m);
		return found;
	}

	/**
	 * Keeps Gojo trainers whose m_20280_ to the player is under 100 * 100, that is 10000.
	 */
	private static List<TrainerGojoEntity> gojosNear(ServerPlayer p) {
		List<TrainerGojoEntity> found = new ArrayList<>();
		for (Entity e : game().overworld().standInEntities())
			if (e instanceof TrainerGojoEntity g && !g.m_213877_() && g.m_20280_(p) < 100 * 100)
				found.add(g);
		return found;
	}
}
