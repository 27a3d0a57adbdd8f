/*
 * Checks the Upgrade tab's stat buttons, which spend SP through SkillTreeSPButtonMessage. setSp
 * writes the host's SP and syncs it to the client, because the client checks the balance before
 * sending anything. At 99 SP a Health click sends no message. At 250 SP the click costs 100 (250
 * down to 150), raises max health by 1, and the new SP reaches the client. At speedCount 5 a Speed
 * click is refused with a chat message and charges no SP, even with 500 SP available.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Upgrade tab spends SP on stats (SkillTreeSPButtonMessage). */
class UpgradeStatsTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		setSp(0);
	}

	private void setSp(double sp) {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.sp = sp;
		vars.syncPlayerVariables(player);
	}

	private void openUpgradeTab() {
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "UPGRADE");
	}

	@Test
	void healthWithEnoughSpRaisesMaxHealthAndCostsHundredSp() {
		setSp(250);
		AttributeInstance health = player.m_21051_(Attributes.f_22276_);
		// The base value is read before the click so the check is relative, and it is restored at
		// the end of the test.
		double before = health.m_22115_();
		openUpgradeTab();
		game.clearChat();

		MenuClicks.click(game, "Health");

		assertEquals(before + 1, health.m_22115_());
		assertEquals(150, MenuClicks.vars(player).sp);
		// HealthAttribute must equal the new max health value, so the two move together.
		assertEquals(before + 1, MenuClicks.vars(player).HealthAttribute);
		assertTrue(game.chat().contains("Upgraded Health Attribute!"), game.chat().toString());
		// the server's new SP reached the client
		assertEquals(150, MenuClicks.vars(game.localPlayer()).sp);
		health.m_22100_(before);
	}

	@Test
	void withoutEnoughSpTheClickSendsNothing() {
		setSp(99);
		AttributeInstance health = player.m_21051_(Attributes.f_22276_);
		double before = health.m_22115_();
		openUpgradeTab();
		// Cleared after the tab opens, so only packets from the Health click count.
		SimpleChannel.clearLog();

		MenuClicks.click(game, "Health");

		assertFalse(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == SkillTreeSPButtonMessage.class));
		assertEquals(before, health.m_22115_());
		assertEquals(99, MenuClicks.vars(player).sp);
	}

	@Test
	void speedAtItsCapIsRefusedWithoutChargingSp() {
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		// The real speedCount is kept and put back at the end, since 5 is set only to reach the
		// cap.
		double count = vars.speedCount;
		vars.speedCount = 5;
		setSp(500);
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		double before = speed.m_22115_();
		openUpgradeTab();
		game.clearChat();

		MenuClicks.click(game, "Speed");

		assertTrue(game.chat().contains("Speed is already at Max (5)."), game.chat().toString());
		assertEquals(500, MenuClicks.vars(player).sp);
		assertEquals(before, speed.m_22115_());
		vars.speedCount = count;
	}
}
