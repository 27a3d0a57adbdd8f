/*
 * Checks items that change a player's build when used: the clan changer adds a reroll and is
 * spent, and the food items are eaten only after a 32-tick hold. vars and baseVars read the
 * addon's and the base mod's player capabilities, giving null if the player has none, and count
 * totals one item across the inventory.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Character build items right-clicked by the player; the mythic changers, lock, trait, race and profession items are tested with their systems and screens. */
class CharacterItemsTest {
	private static JujutsucraftaddonModVariables.PlayerVariables vars(ServerPlayer p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static JujutsucraftModVariables.PlayerVariables baseVars(ServerPlayer p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static int count(ServerPlayer p, Item item) {
		return p.m_150109_().m_18947_(item);
	}

	@Test
	void theClanChangerGrantsOneClanRerollAndIsSpent() {
		StandInGame game = StandInGame.start();
		int before = vars(game.player()).RerollsClan;
		game.clearChat();
		game.use("jujutsucraftaddon:clan_changer");
		assertEquals(before + 1, vars(game.player()).RerollsClan);
		// The newest action-bar line holds the count after the increment, for example "+1 Clan
		// Reroll (3)" when before was 2.
		assertEquals("+1 Clan Reroll (" + (before + 1) + ")", game.actionBar().get(game.actionBar().size() - 1));
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.CLAN_CHANGER.get()));
	}

	@Test
	void theFoodItemsAreEatenAfterTheRightButtonIsHeldThirtyTwoTicks() {
		StandInGame game = StandInGame.start();
		baseVars(game.player()).PlayerCurseTechnique = 21;
		game.use("jujutsucraftaddon:cursed_womb");
		// After 31 ticks the womb is still held; the 32nd tick eats it.
		game.tick(31);
		assertEquals(1, count(game.player(), JujutsucraftaddonModItems.CURSED_WOMB.get()));
		game.tick(1);
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.CURSED_WOMB.get()));
		// Technique 21 is set back to 0 so the Tengen check runs without any technique.
		baseVars(game.player()).PlayerCurseTechnique = 0;
		// Tengen asks for no technique
		game.use("jujutsucraftaddon:tengen");
		game.tick(32);
		assertEquals(0, count(game.player(), JujutsucraftaddonModItems.TENGEN.get()));
	}
}
