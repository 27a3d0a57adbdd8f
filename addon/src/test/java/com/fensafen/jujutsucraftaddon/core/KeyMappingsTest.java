package com.fensafen.jujutsucraftaddon.core;

import com.fensafen.jujutsucraftaddon.client.gui.MegumiShadowStorageScreen;
import com.fensafen.jujutsucraftaddon.client.screens.MasteryScreen;
import com.fensafen.jujutsucraftaddon.network.OpenMegumiShadowStorageMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 3: a key press runs its action: a screen opens on the client, or its message reaches the server's handler. */
class KeyMappingsTest {
	@Test
	void theKeyWheelKeyOpensTheMasteryScreen() {
		StandInGame game = StandInGame.start();
		game.minecraft().m_91152_(null);
		try {
			game.key("key_wheel");
			assertInstanceOf(MasteryScreen.class, game.screen());
		} finally {
			game.minecraft().m_91152_(null);
		}
	}

	@Test
	void theShadowStorageKeyOpensTheStorageOnlyForMegumisTechnique() {
		StandInGame game = StandInGame.start();
		game.minecraft().m_91152_(null);
		JujutsucraftModVariables.PlayerVariables jjc = game.player().getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		double technique = jjc.PlayerCurseTechnique2;
		try {
			jjc.PlayerCurseTechnique2 = 1;
			game.clearChat();
			SimpleChannel.clearLog();
			game.key("shadow_storage");
			assertTrue(SimpleChannel.log().stream().anyMatch(d -> d.messageType() == OpenMegumiShadowStorageMessage.class && d.delivered()));
			assertTrue(game.actionBar().contains("Only Megumi CT can use Shadow Storage"), game.actionBar().toString());
			assertNull(game.screen());

			jjc.PlayerCurseTechnique2 = 6;
			game.key("shadow_storage");
			assertInstanceOf(MegumiShadowStorageScreen.class, game.screen());
		} finally {
			jjc.PlayerCurseTechnique2 = technique;
			game.minecraft().m_91152_(null);
		}
	}
}
