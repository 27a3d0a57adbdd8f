/*
 * Acts through the game as a player would, to check the quest engine and training spirits. A story
 * quest is written into a world data pack and loaded by reloading data, and curses are killed for
 * its objective. Skill-tree buttons are pressed through sendFrom, and results are read through
 * vars, jjc and chat.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Quests (the quest engine's data-pack story chain) and training spirits. */
class QuestTrainingTest {
	private final StandInGame game = StandInGame.start();

	/**
	 * The 100000 damage comes from a player attack by the killer, so the curse's death is credited
	 * to that player for kill objectives.
	 */
	private void killCurse(ServerPlayer killer) {
		Entity curse = JujutsucraftModEntities.SUKUNA.get().m_20615_(game.overworld());
		curse.m_6034_(killer.m_20185_() + 2, 64, killer.m_20189_());
		game.overworld().m_7967_(curse);
		((LivingEntity) curse).m_6469_(killer.m_269291_().m_269075_(killer), 100000);
	}

	@Test
	void aStoryQuestFromAWorldDataPackIsCompletedByKillingCursesAndPaysItsReward() throws Exception {
		Path pack = game.gameDir().resolve("saves/World/datapacks/q16pack");
		Path quest = pack.resolve("data/jujutsucraftaddon/quests/story/q16_hunt.json");
		Files.createDirectories(quest.getParent());
		// One KILL_CURSES objective with target 2 and a reward of 7 skill points, so two kills
		// complete it and sp rises by exactly 7.
		Files.writeString(quest, "{\"id\":\"q16_hunt\",\"stage\":0,\"title\":\"First Hunt\",\"objectives\":[{\"type\":\"KILL_CURSES\",\"target\":2,\"param\":\"curse\"}],"
				+ "\"rewards\":[{\"type\":\"SKILL_POINTS\",\"amount\":7}],\"nextQuest\":\"\"}");
		try {
			game.reloadData();
			ServerPlayer p = game.joinSecondPlayer("Q16Hunter");
			assertEquals("q16_hunt", QuestEngine.getActiveStoryQuest(p).id);
			double sp = vars(p).sp;
			killCurse(p);
			// Progress is keyed by the objective's index as a string: after one of two kills,
			// entry "0" reads 1.
			assertEquals(1, QuestEngine.readState(p).storyProgress.get("0"));
			killCurse(p);
			assertTrue(QuestEngine.readState(p).completed.contains("q16_hunt"));
			assertEquals(sp + 7, vars(p).sp);
			assertTrue(game.chatOf(p).contains("Story quest complete: First Hunt"), game.chatOf(p).toString());
		} finally {
			try (Stream<Path> files = Files.walk(pack)) {
				// Reverse order puts each file before its folder, since Files.delete refuses a
				// folder that still has entries; the reload after it drops the quest again.
				for (Path f : files.sorted(Comparator.reverseOrder()).toList())
					Files.delete(f);
			}
			game.reloadData();
		}
		assertTrue(QuestEngine.allStory().stream().noneMatch(q -> q.id.equals("q16_hunt")));
	}

	@Test
	void meditatingAFullMinutePaysTenSkillPoints() {
		ServerPlayer p = game.joinSecondPlayer("T18Meditator");
		double sp = vars(p).sp;
		sendFrom(p, new SkillTreeSPButtonMessage(8, 0, 64, 0));
		try {
			// 1200 ticks is a minute at 20 per second; one tick past it, the test expects exactly
			// 10 points.
			game.tick(1201);
			assertEquals(sp + 10, vars(p).sp);
		} finally {
			sendFrom(p, new SkillTreeSPButtonMessage(8, 0, 64, 0));
		}
	}

	@Test
	void aTrainingSpiritCopiesItsOwnersTechniqueAndEachOwnerHasOne() {
		ServerPlayer p = game.joinSecondPlayer("T18Trainee");
		p.m_6034_(3000.5, 64, 3000.5);
		jjc(p).PlayerCurseTechnique = 2;
		sendFrom(p, new SkillTreeSPButtonMessage(3, 3000, 64, 3000));
		// The search box is the player's position grown by 10 blocks each way; the list is kept so
		// finally can discard those spirits.
		List<TrainingSpiritEntity> spirits = game.overworld().m_6443_(TrainingSpiritEntity.class, new AABB(p.m_20183_()).m_82400_(10), s -> true);
		try {
			assertEquals(1, spirits.size());
			assertEquals(p.m_20149_(), spirits.get(0).getOwnerUUID());
			// The spirit stores its owner's UUID as a string and the technique set above as "2".
			assertEquals("2", spirits.get(0).getCTType());
			sendFrom(p, new SkillTreeSPButtonMessage(3, 3000, 64, 3000));
			assertTrue(game.chatOf(p).contains("You already have an active Training Spirit! Kill it or wait for it to despawn."), game.chatOf(p).toString());
			assertEquals(1, game.overworld().m_6443_(TrainingSpiritEntity.class, new AABB(p.m_20183_()).m_82400_(10), s -> true).size());
		} finally {
			spirits.forEach(Entity::m_146870_);
		}
	}
}
