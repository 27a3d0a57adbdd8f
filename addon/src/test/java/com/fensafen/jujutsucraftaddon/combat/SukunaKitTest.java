package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sukuna kit: /jjkuSukuna starts the possession; the Heian form's stashed gear comes back after a death. */
class SukunaKitTest {
	@Test
	void jjkuSukunaStartsThePossession() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		try {
			assertEquals(1, game.command("/jjkuSukuna"));
			assertEquals(1, player.m_21124_(JujutsucraftaddonModMobEffects.SUKUNA_SPAWNING.get()).m_19564_());
		} finally {
			player.m_21195_(JujutsucraftaddonModMobEffects.SUKUNA_SPAWNING.get());
		}
	}

	@Test
	void theHeianGearStashedBeforeADeathIsGivenBackOnRespawn() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		CompoundTag prev = new CompoundTag();
		prev.m_128365_("chest", new ItemStack(JujutsucraftaddonModItems.CURSED_FRAGMENT.get()).m_41739_(new CompoundTag()));
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		persisted.m_128365_("jjku_heian_prev", prev);
		player.getPersistentData().m_128365_("PlayerPersisted", persisted);
		player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
		assertTrue(player.m_21224_());
		ServerPlayer respawned = game.respawn(player);
		assertEquals(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), respawned.m_150109_().f_35975_.get(2).m_41720_());
		assertFalse(respawned.getPersistentData().m_128469_("PlayerPersisted").m_128441_("jjku_heian_prev"));
		respawned.m_150109_().f_35975_.set(2, ItemStack.f_41583_);
	}
}
