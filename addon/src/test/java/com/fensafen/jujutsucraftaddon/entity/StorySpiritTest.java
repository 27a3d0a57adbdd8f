package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Story summons (StorySummons): a story quest that asks the player to survive a spirit summons a training spirit bound
 * to the player and set on it; the time the player holds out counts toward the quest.
 */
class StorySpiritTest {
	@Test
	void aSurviveTheSpiritQuestSummonsATrainingSpiritThatHuntsItsPlayer() throws Exception {
		StandInGame game = StandInGame.start();
		Path pack = game.gameDir().resolve("saves/World/datapacks/e8spiritpack");
		Path quest = pack.resolve("data/jujutsucraftaddon/quests/story/e8_spirit.json");
		Files.createDirectories(quest.getParent());
		Files.writeString(quest, "{\"id\":\"e8_spirit\",\"stage\":0,\"title\":\"Spirit Trial\",\"objectives\":[{\"type\":\"SURVIVE_SPIRIT\",\"target\":30,\"param\":\"\"}],"
				+ "\"rewards\":[],\"nextQuest\":\"\"}");
		List<TrainingSpiritEntity> spirits = List.of();
		try {
			game.reloadData();
			ServerPlayer p = game.joinSecondPlayer("E8StorySpirit");
			p.m_6034_(2400.5D, 64.0D, 2400.5D);
			// a sorcerer who can take the spirit's blows
			p.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
			p.m_21153_(1000.0F);
			// the button's 100-tick cooldown counts from game time 0 for a player who never pressed it
			while (game.overworld().m_46467_() < 100L)
				game.tick(1);
			ServerPlayer before = SimpleChannel.getLocalPlayer();
			SimpleChannel.setLocalPlayer(p);
			try {
				// the quest tab's summon button
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AwakeningQuestSpawnMessage(6));
			} finally {
				SimpleChannel.setLocalPlayer(before);
			}
			game.tick(1);
			spirits = game.overworld().m_6443_(TrainingSpiritEntity.class, null, e -> p.m_20149_().equals(e.getPersistentData().m_128461_("jjku_story_owner")));
			assertEquals(1, spirits.size(), game.chatOf(p) + " errors " + game.errors());
			TrainingSpiritEntity spirit = spirits.get(0);
			assertTrue(game.chatOf(p).contains("Your Spirit has appeared. Survive its attacks for 30 seconds!"), game.chatOf(p).toString());
			assertTrue(Math.sqrt(spirit.m_20280_(p)) < 48.0D, "spirit at " + spirit.m_20182_());
			assertSame(p, spirit.m_5448_());
			assertTrue(p.m_21223_() < 1000.0F, "health " + p.m_21223_());

			// every five seconds the player holds out against it count toward the quest
			p.m_21153_(1000.0F);
			game.tick(100);
			assertEquals(5, QuestEngine.readState(p).storyProgress.get("0"));
		} finally {
			spirits.forEach(TrainingSpiritEntity::m_146870_);
			try (Stream<Path> files = Files.walk(pack)) {
				for (Path f : files.sorted(Comparator.reverseOrder()).toList())
					Files.delete(f);
			}
			game.reloadData();
		}
	}
}
