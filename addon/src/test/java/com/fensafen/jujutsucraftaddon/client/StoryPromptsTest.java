/*
 * Checks the story prompts, starting from the server calls that open them.
 * CharacterStoryQuestManager.openStoryScreen opens the chapter screen, and NetworkHooks.openScreen
 * with a hand-made provider opens the Quest6 history menu. Each test then clicks a button on the
 * client screen and checks the result on the server: spawned opponents and an objective line, a
 * refusal in chat, or History cleared to 0. close() undoes what the tests change: the screen, the
 * technique, the story key in PlayerPersisted, every non-player entity and the host's position.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.gui.Quest6Screen;
import com.fensafen.jujutsucraftaddon.client.gui.StoryModeCharacterScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.story.CharacterStoryQuestManager;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest6Menu;

import io.netty.buffer.Unpooled;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The story chapter prompts, STORY_MODE_CHARACTER (StoryModeCharacterButtonMessage) and
 * the history quest menus QUEST_6/7/13 (Quest6/7/13ButtonMessage). No code of the mod calls
 * CharacterStoryQuestManager.openStoryScreen or opens the quest menus, so the tests start from
 * that server call and from NetworkHooks.openScreen with the quest menu.
 */
class StoryPromptsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		// Resets the technique and drops the jjkur_dev_story key from the PlayerPersisted
		// compound, so story progress does not carry into the next test.
		jjc().PlayerCurseTechnique = 0;
		player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("jjkur_dev_story");
		// Clears out every entity that is not a player, such as the opponents Start Encounter
		// spawns, then ticks once before the host is moved back.
		for (Entity e : game.overworld().standInEntities())
			if (!(e instanceof Player))
				e.m_146870_();
		game.tick(1);
		MenuClicks.moveHost(game, 0.5, 64, 0.5);
	}

	private JujutsucraftModVariables.PlayerVariables jjc() {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void startEncounterSpawnsTheChaptersOpponents() {
		// Moves the host far from the 0.5, 64, 0.5 position that close() returns it to.
		MenuClicks.moveHost(game, 15000.5, 64, -15000.5);
		// 15 is a technique that has a story, unlike 0 in aTechniqueWithoutAStoryGetsNoPrompt.
		jjc().PlayerCurseTechnique = 15;
		// The entity count is taken before the click, so the later check only needs the count to
		// grow.
		int before = game.overworld().standInEntities().size();
		assertTrue(CharacterStoryQuestManager.openStoryScreen(player, player.m_20183_()));
		assertInstanceOf(StoryModeCharacterScreen.class, game.screen());
		// Chat is cleared after the screen opens, so the Objective line can only come from the
		// click.
		game.clearChat();

		MenuClicks.click(game, "Start Encounter");

		assertTrue(game.overworld().standInEntities().size() > before, "the stage's opponents spawned");
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("Objective: ")), game.chat().toString());
		assertNull(game.screen());
	}

	@Test
	void aTechniqueWithoutAStoryGetsNoPrompt() {
		jjc().PlayerCurseTechnique = 0;
		game.clearChat();

		// openStoryScreen returns false and opens no screen when the technique has no story, and
		// it puts the reason in chat.
		assertFalse(CharacterStoryQuestManager.openStoryScreen(player, player.m_20183_()));

		assertNull(game.screen());
		assertTrue(game.chat().stream().anyMatch(l -> l.contains("This equipped cursed technique does not have a story mode yet.")), game.chat().toString());
	}

	@Test
	void resetInAHistoryQuestMenuClearsTheHistory() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// History is set to 3 and synced, so the reset has a non-zero value to clear.
		vars.History = 3;
		vars.syncPlayerVariables(player);
		BlockPos pos = player.m_20183_();
		NetworkHooks.openScreen(player, new MenuProvider() {
			@Override
			public Component m_5446_() {
				return Component.m_237113_("Quest6");
			}

			@Override
			public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
				// The menu is given a buffer that holds the host's block position, the same
				// position passed to openScreen.
				return new Quest6Menu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos));
			}
		}, pos);
		assertInstanceOf(Quest6Screen.class, game.screen());

		MenuClicks.click(game, "gui.jujutsucraftaddon.quest_6.button_reset");

		assertEquals(0, MenuClicks.vars(player).History);
	}
}
