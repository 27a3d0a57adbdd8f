package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.AdminPlayerStatsScreen;
import com.fensafen.jujutsucraftaddon.client.gui.DungeonLootScreen;
import com.fensafen.jujutsucraftaddon.client.gui.EntityViewerScreen;
import com.fensafen.jujutsucraftaddon.client.gui.GameChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ServerChangeScreen;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The operators' commands open their screens; the server config screen's Save sends ServerConfigUpdateMessage → ServerConfigRegistry. */
class OperatorToolsJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	private static final String VESSEL_DAMAGE = "Trait Bonuses.vessel_one_damage";

	@Test
	void theServerConfigScreenSavesARaisedValue() {
		StandInGame game = JobSteps.game();
		ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
		try {
			game.command("/jjkuserverchange");
			assertInstanceOf(ServerChangeScreen.class, game.screen());
			waitUntilTheRowsRest(game);
			JobSteps.clickText(game, "+"); // the first row's plus: Vessel One (WIP): Damage
			JobSteps.click(game, "Save");
			assertTrue(ServerConfigRegistry.getDouble(VESSEL_DAMAGE) > 1.15D, "unchanged: " + ServerConfigRegistry.getDouble(VESSEL_DAMAGE));
			assertTrue(game.chat().contains("[JJKUR] Server config updated! 1 value(s) changed."), game.chat().toString());
		} finally {
			ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
			ServerConfigRegistry.save();
		}
	}

	/**
	 * The rows slide in from the right for a moment after the screen opens (an animation on the clock, not on ticks): a
	 * player clicks the plus where it rests, once the first row's name stands under the tab's title.
	 */
	private static void waitUntilTheRowsRest(StandInGame game) {
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (!firstRowRests(JobSteps.texts(game))) {
			assertTrue(System.nanoTime() < deadline, "the rows never came to rest: " + JobSteps.texts(game));
			Thread.onSpinWait();
		}
	}

	private static boolean firstRowRests(List<String> texts) {
		String titleX = null, rowX = null;
		for (String t : texts) {
			String x = t.substring(0, t.indexOf(','));
			if (titleX == null && t.endsWith(" TRAITS"))
				titleX = x;
			if (rowX == null && t.endsWith(" Vessel One (WIP): Damage"))
				rowX = x;
		}
		return titleX != null && titleX.equals(rowX);
	}

	/** The Values tab's click goes to the server (GameChangePacket → GameChangeManager.setValue, clamped), shows, and the adaptation reads it on the next hit. */
	@Test
	void aValueSetOnTheValuesTabIsTheOneItsReaderUses() throws InterruptedException {
		StandInGame game = JobSteps.game();
		String key = "mahoraga.adapt.damage_step";
		LivingEntity mahoraga = JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get().m_20615_(game.overworld());
		mahoraga.m_6034_(game.player().m_20185_() + 2, game.player().m_20186_(), game.player().m_20189_());
		mahoraga.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
		game.overworld().m_7967_(mahoraga);
		try {
			game.command("/jjkugamechange");
			JobSteps.clickText(game, "Values");
			Thread.sleep(300); // the rows slide in on the clock, for at most 270 ms after the tab opens
			String row = JobSteps.texts(game).stream().filter(t -> t.endsWith(" Damage Step")).findFirst().orElseThrow();
			String[] xy = row.substring(0, row.indexOf(' ')).split(",");
			game.click(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) + 16); // the left end of the row's slider
			assertTrue(JobSteps.texts(game).stream().anyMatch(t -> t.endsWith(" 0.01 progress")), JobSteps.texts(game).toString());
			game.attack(mahoraga);
			CompoundTag wheel = mahoraga.m_6844_(EquipmentSlot.HEAD).m_41784_();
			assertEquals(ValueRegistry.find(key).min(), wheel.m_128459_(wheel.m_128461_("DATA1")), wheel.toString());
		} finally {
			GameChangeManager.resetValue(key);
			mahoraga.m_146870_();
		}
	}

	@Test
	void theOtherOperatorCommandsOpenTheirScreens() {
		StandInGame game = JobSteps.game();
		game.command("/jjkugamechange");
		assertInstanceOf(GameChangeScreen.class, game.screen());
		game.command("/jjkudungeonloot menu");
		assertInstanceOf(DungeonLootScreen.class, game.screen());
		game.command("/jjkuentities");
		assertInstanceOf(EntityViewerScreen.class, game.screen());
		game.command("/jjkuchangeplayerstats");
		assertInstanceOf(AdminPlayerStatsScreen.class, game.screen());
	}

	/** Below the Entity Viewer's last whole row (6 rows of 46 from y 42 end at 318; the grid runs to 344) no entity is drawn, so a click there spawns none. */
	@Test
	void aClickBelowTheEntityViewersLastRowSpawnsNothing() {
		StandInGame game = JobSteps.game();
		List<Entity> before = game.overworld().m_45976_(Entity.class, game.player().m_20191_().m_82400_(8.0D));
		try {
			game.command("/jjkuentities");
			game.click(40, 330);
			game.tick(1);
			assertEquals(before.size(), game.overworld().m_45976_(Entity.class, game.player().m_20191_().m_82400_(8.0D)).size(), game.actionBar().toString());
		} finally {
			for (Entity e : game.overworld().m_45976_(Entity.class, game.player().m_20191_().m_82400_(8.0D)))
				if (!before.contains(e))
					e.m_146870_();
		}
	}

	@Test
	void aNonOperatorCannotChangeTheServerConfig() {
		StandInGame game = JobSteps.game();
		ServerConfigRegistry.set(VESSEL_DAMAGE, 1.15D);
		game.server().m_6846_().m_5750_(game.player().m_36316_());
		try {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(VESSEL_DAMAGE, 2.0D)));
			assertEquals(1.15D, ServerConfigRegistry.getDouble(VESSEL_DAMAGE));
			assertTrue(game.chat().contains("[JJKUR] You don't have permission to change server config!"), game.chat().toString());
		} finally {
			game.server().m_6846_().op(game.player().m_36316_(), 4);
		}
	}
}
