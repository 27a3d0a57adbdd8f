/*
 * Checks the operator commands that set a target player's fighting style, moveset, trait and
 * extension. Each test joins its own target and runs the command as the host. It then reads the
 * addon's or base mod's variables, the target's inventory or advancements, and both chats. Where
 * display matters, the target runs /jjkustats and the last line of his chat is matched. swords
 * counts the sword-master items across every inventory slot, which shows a repeated trait command
 * gives only one.
 */
package com.fensafen.jujutsucraftaddon.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.base;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.has;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.advancement;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.target;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An operator sets a player's build (fighting style, moveset, trait, extension). */
class PlayerBuildCommandTest {

	@Test
	void jjkuFightingStyleGivesThePlayerTheStyle() {
		StandInGame game = game();
		ServerPlayer p = target("J15Style");
		game.command("/jjkuFightingStyle Maki J15Style");
		// The argument Maki is stored as style 5.0.
		assertEquals(5.0, vars(p).Style);
		game.commandAs(p, "/jjkustats");
		// (?s) lets the pattern span the stats block, and the trailing "\n" makes sure the shown
		// name ends there.
		assertTrue(game.chatOf(p).get(game.chatOf(p).size() - 1).matches("(?s).*Fighting Style +Maki\n.*"), game.chatOf(p).toString());
	}

	@Test
	void everyStyleNameGivesTheStyleThePlayerSeesUnderThatName() {
		StandInGame game = game();
		ServerPlayer p = target("J15Styles");
		// A LinkedHashMap keeps insertion order, so the styles are applied one after another, each
		// overwriting the last. The key is the command argument and the value is the shown name:
		// YujiShinjuku appears as "Yuji(Shinjuku)".
		Map<String, String> shown = new LinkedHashMap<>();
		shown.put("Maki", "Maki");
		shown.put("Yuji", "Yuji(Base)");
		shown.put("Sukuna", "Sukuna");
		shown.put("Gojo", "Gojo");
		shown.put("Kashimo", "Kashimo");
		shown.put("Jogo", "Jogo");
		shown.put("YujiShinjuku", "Yuji(Shinjuku)");
		shown.put("Hanami", "Hanami");
		shown.put("Jinichi", "Jinichi");
		shown.put("MeiMei", "Mei Mei");
		shown.put("Todo", "Todo");
		shown.put("Nanami", "Nanami");
		shown.put("Choso", "Choso");
		shown.put("Yuta", "Yuta");
		shown.put("Geto", "Geto");
		shown.put("Naoya", "Naoya");
		shown.put("Megumi", "Megumi");
		shown.put("TojiFull", "Toji(Full Power)");
		shown.put("Normal", "Normal");
		for (Map.Entry<String, String> style : shown.entrySet()) {
			game.command("/jjkuFightingStyle " + style.getKey() + " J15Styles");
			game.commandAs(p, "/jjkustats");
			String stats = game.chatOf(p).get(game.chatOf(p).size() - 1);
			// Pattern.quote keeps the parentheses in names such as "Toji(Full Power)" literal
			// instead of regex groups; the failure message names the argument.
			assertTrue(stats.matches("(?s).*Fighting Style +" + Pattern.quote(style.getValue()) + "\n.*"), style.getKey() + ": " + stats);
		}
	}

	@Test
	void anUnknownStyleIsRefused() {
		StandInGame game = game();
		ServerPlayer p = target("J15NoStyle");
		// Style is preset to 3 so a refusal shows as an unchanged value.
		vars(p).Style = 3;
		game.clearChat();
		// "Toji" is not an accepted argument (only TojiFull is). The command returns 0, Style
		// stays 3.0, and the first chat line is the generic argument error.
		assertEquals(0, game.command("/jjkuFightingStyle Toji J15NoStyle"));
		assertEquals(3.0, vars(p).Style);
		assertEquals("Incorrect argument for command", game.chat().get(0));
	}

	@Test
	void theMovesetIsStoredAndShownWithoutItsFraction() {
		StandInGame game = game();
		ServerPlayer p = target("J15Moveset");
		game.clearChat();
		// 2.7 is stored as 2.0, with the fraction cut off rather than rounded to 3; both chats
		// show the whole number 2.
		game.command("/jjkurMoveset 2.7 J15Moveset");
		assertEquals(2.0, vars(p).Moveset);
		assertEquals(List.of("Moveset set to: 2"), game.chatOf(p));
		assertEquals(List.of("Set moveset to 2 for J15Moveset"), game.chat());
	}

	// ---- traits ----

	@Test
	void theHonoredOneAlsoGivesSixEyesAndItsAdvancement() {
		StandInGame game = game();
		ServerPlayer p = target("J15Honored");
		// advancement throws when the id is not defined, so this fails early if the data packs
		// lack it.
		advancement("jujutsucraftaddon:are_you_satoru_gojo");
		// The argument TheHonoredOne is stored as "The Honored One". It also sets FlagSixEyes in
		// the base variables and completes the advancement.
		game.command("/jjkuChangeTrait TheHonoredOne J15Honored");
		assertEquals("The Honored One", vars(p).Trait);
		assertTrue(base(p).FlagSixEyes);
		assertTrue(has(p, "jujutsucraftaddon:are_you_satoru_gojo"));
	}

	@Test
	void swordMasterGetsItsFlagAndSwordOnceAndAnotherTraitClearsTheFlag() {
		StandInGame game = game();
		ServerPlayer p = target("J15Sword");
		game.command("/jjkuChangeTrait SwordMaster J15Sword");
		// Sent a second time so the count below shows a repeat adds no second sword: it stays 1.
		game.command("/jjkuChangeTrait SwordMaster J15Sword");
		assertEquals("Sword Master", vars(p).Trait);
		assertTrue(vars(p).TraitSwordMaster);
		assertEquals(1, swords(p));

		// Switching to another trait changes Trait and clears TraitSwordMaster.
		game.command("/jjkuChangeTrait Gifted J15Sword");
		assertEquals("Gifted", vars(p).Trait);
		assertFalse(vars(p).TraitSwordMaster);
	}

	@Test
	void changingTheTraitOfAPlayerWhoIsNotThereTellsTheSender() {
		StandInGame game = game();
		game.clearChat();
		// With no such player online, the sender gets the standard "No entity was found" reply and
		// nothing else.
		game.command("/jjkuChangeTrait Gifted J15Absent");
		assertEquals(List.of("No entity was found"), game.chat());
	}

	@Test
	void jjkurExtensionSwitchesTheExtensionOnAndOff() {
		StandInGame game = game();
		ServerPlayer p = target("J15Ext");
		game.clearChat();
		// Each call toggles InfusedDomain. The target hears ON then OFF, and the sender hears
		// enabled then disabled, in that order.
		game.command("/jjkurExtension J15Ext");
		assertTrue(vars(p).InfusedDomain);
		game.command("/jjkurExtension J15Ext");
		assertFalse(vars(p).InfusedDomain);
		assertEquals(List.of("Extension (InfusedDomain): ON", "Extension (InfusedDomain): OFF"), game.chatOf(p));
		assertEquals(List.of("Extension enabled for J15Ext", "Extension disabled for J15Ext"), game.chat());
	}

	/**
	 * Adds stack sizes rather than counting stacks, so a stack of two swords counts as 2.
	 */
	private static int swords(ServerPlayer p) {
		int n = 0;
		for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
			ItemStack s = p.m_150109_().m_8020_(i);
			// Empty stacks are skipped before their item is compared.
			if (!s.m_41619_() && s.m_41720_() == JujutsucraftaddonModItems.SWORD_MASTER_SWORD.get())
				n += s.m_41613_();
		}
		return n;
	}
}
