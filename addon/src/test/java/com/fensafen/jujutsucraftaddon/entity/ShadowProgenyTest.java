/*
 * Checks that the boss event can spawn the Shadow Progeny: the boss id is set through a config
 * packet, /jjkuevent boss is run, and exactly one ShadowProgenyEntity must appear near the host.
 * Its Sukuna effect level, flags, all fourteen Ten Shadows entries and its buff level are then
 * asserted. Cleanup ends the event, resets the id to an empty string and removes any boss found.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.boss.ShadowProgenyEntity;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Shadow Progeny (a boss of the server's boss event, JjkuEventManager): a Sukuna with all ten shadows, buffed by the event. */
class ShadowProgenyTest {
	private static void serverConfig(StandInGame game, String key, Object value) {
		// A single-entry map changes one setting by its dotted key; the tick after it lets the
		// server side run before the caller goes on.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ServerConfigUpdateMessage(Map.of(key, value)));
		game.tick(1);
	}

	@Test
	void theBossEventCanRaiseTheShadowProgenyAsItsBoss() {
		StandInGame game = StandInGame.start();
		ServerPlayer host = game.player();
		serverConfig(game, "Event Settings.boss_custom_id", "jujutsucraftaddon:shadow_progeny");
		List<ShadowProgenyEntity> bosses = List.of();
		try {
			game.command("/jjkuevent boss");
			game.tick(1);
			// The search box is the host's box inflated by 6, and exactly one boss must be in it
			// one tick after the command.
			bosses = game.overworld().m_6443_(ShadowProgenyEntity.class, host.m_20191_().m_82400_(6.0D), e -> true);
			assertEquals(1, bosses.size(), game.chat().toString());
			ShadowProgenyEntity boss = bosses.get(0);
			// The Sukuna effect's level must be 19.
			assertEquals(19, boss.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()).m_19564_());
			assertTrue(boss.getPersistentData().m_128471_("FlagSukuna"));
			assertEquals(1.0D, boss.getPersistentData().m_128459_("CurseUser"));
			// Keys TenShadowsTechnique1 through TenShadowsTechnique14 must each hold 1.0.
			for (int i = 1; i <= 14; i++)
				assertEquals(1.0D, boss.getPersistentData().m_128459_("TenShadowsTechnique" + i), "TenShadowsTechnique" + i);
			assertEquals(2, boss.m_21124_(MobEffects.f_19600_).m_19564_());
		} finally {
			// bosses stays empty if the test failed before the search, so the removal line is
			// harmless then.
			game.command("/jjkuevent end");
			serverConfig(game, "Event Settings.boss_custom_id", "");
			bosses.forEach(ShadowProgenyEntity::m_146870_);
			game.tick(1);
		}
	}
}
