/*
 * Checks that the addon's registry holders return the very objects the Forge registries hold, and
 * that a config packet can switch the shop game rule. The first test looks up an item and an
 * effect by resource location and compares them by identity with each holder's get(). The rule
 * test sends ServerConfigUpdateMessage through the mod's packet handler. It then reads both the
 * world's GameRules and the client's WorldVariables.shopLocked flag, and restores the rule in
 * finally.
 */
package com.fensafen.jujutsucraftaddon.core;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.item.ClanChangerItem;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.fensafen.jujutsucraftaddon.potion.BindingVowMobEffect;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The registry fields give what the game registered, and a game rule field reads and sees the world's rules. */
class RegistriesTest {
	@Test
	void registeredItemAndEffectResolveThroughTheirFields() {
		// start is called only so that registration has happened; the returned game is not used.
		StandInGame.start();
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraftaddon", "clan_changer"));
		assertInstanceOf(ClanChangerItem.class, item);
		// assertSame rather than assertEquals: the holder must hand back the registered instance
		// itself.
		assertSame(item, JujutsucraftaddonModItems.CLAN_CHANGER.get());
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraftaddon", "binding_vow"));
		assertInstanceOf(BindingVowMobEffect.class, effect);
		assertSame(effect, JujutsucraftaddonModMobEffects.BINDING_VOW.get());
	}

	@Test
	void theShopRuleIsOnByDefaultAndTheServerConfigScreenTurnsItOffForTheWorldAndTheClient() {
		StandInGame game = StandInGame.start();
		GameRules rules = game.overworld().m_46469_();
		// The rule must be on at the start; if another test left it off, this fails first.
		assertTrue(rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED));
		try {
			game.clearChat();
			// what the server config screen sends when the operator switches "Shop Enabled" off
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of("GameRules.shop_enabled", false)));
			// The one message changes both the server rule and the client flag shopLocked, which
			// holds the opposite value.
			assertFalse(rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED));
			assertTrue(JujutsucraftaddonModVariables.WorldVariables.get(game.localPlayer().m_9236_()).shopLocked);
			// The confirmation counts the changed values, here 1; the whole chat is the failure
			// message.
			assertTrue(game.chat().contains("[JJKUR] Server config updated! 1 value(s) changed."), game.chat().toString());
		} finally {
			// The world is shared with other tests, so the rule is turned back on even when an
			// assertion fails. The checks after finally confirm the restore also reached the
			// client.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of("GameRules.shop_enabled", true)));
		}
		assertTrue(rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED));
		assertFalse(JujutsucraftaddonModVariables.WorldVariables.get(game.localPlayer().m_9236_()).shopLocked);
	}
}
