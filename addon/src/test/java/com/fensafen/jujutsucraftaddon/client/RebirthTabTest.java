package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JjkuRebirthPerformMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Rebirth tab shows what the next rebirth needs and, once everything is met, lets the
 * player hold its plate, which sends JjkuRebirthPerformMessage. The hold itself cannot run in the
 * stand-in (the tab reads the mouse through GLFW, which has no native library here), so the
 * message is sent as the completed hold sends it.
 */
class RebirthTabTest {
	private final StandInGame game = StandInGame.start();
	private final ServerPlayer player = game.player();

	@AfterEach
	void close() {
		MenuClicks.closeScreen(game);
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.rebirthLevel = 0;
		vars.sp = 0;
		vars.syncPlayerVariables(player);
		RebirthManager.applyAllRebirthBonuses(player, 0);
		setFame(0);
		for (ResourceLocation id : RebirthManager.getGateAdvancements(1)) {
			Advancement adv = game.server().m_129889_().m_136041_(id);
			if (adv != null)
				player.m_8960_().m_135998_(adv, "done");
		}
		player.getPersistentData().m_128473_("jjku_rebirth_perform_cd");
	}

	private void setFame(double fame) {
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		jjc.PlayerFame = fame;
		jjc.syncPlayerVariables(player);
	}

	/** Everything rebirth 1 asks: its rank and Black Flash advancements, 30,000 Fame and the SP cost. */
	private void meetTheFirstRebirthsRequirements() {
		for (ResourceLocation id : RebirthManager.getGateAdvancements(1)) {
			player.m_8960_().m_135988_(game.server().m_129889_().m_136041_(id), "done");
		}
		setFame(RebirthManager.getFameRequirement(1));
		JujutsucraftaddonModVariables.PlayerVariables vars = MenuClicks.vars(player);
		vars.sp = RebirthManager.getRebirthCost(0);
		vars.syncPlayerVariables(player);
	}

	private AbstractWidget rebirthPlate() {
		MenuClicks.openMainMenu(game);
		MenuClicks.click(game, "REBIRTH");
		game.tick(1);
		for (var child : game.screen().m_6702_())
			if (child instanceof AbstractWidget w && "Rebirth".equals(w.m_6035_().getString()))
				return w;
		throw new AssertionError("no rebirth plate");
	}

	@Test
	void thePlateOpensOnlyWhenEveryRequirementIsMet() {
		assertFalse(rebirthPlate().f_93623_);
		MenuClicks.closeScreen(game);

		meetTheFirstRebirthsRequirements();

		assertTrue(rebirthPlate().f_93623_);
	}

	@Test
	void anUnreadyPlayerIsToldWhatIsMissing() {
		setFame(0);
		// the message is taken at most once a second
		game.tick(20);
		game.clearChat();

		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new JjkuRebirthPerformMessage());

		assertEquals(0, MenuClicks.vars(player).rebirthLevel);
		assertTrue(game.chat().stream().anyMatch(l -> l.startsWith("[Rebirth] Requirements not met - missing: ")), game.chat().toString());
	}
}
