/*
 * Checks the Sukuna kit one behaviour at a time. The /jjkuSukuna command must grant
 * SUKUNA_SPAWNING at amplifier 1. Gear stashed in the persisted tag before a death must come back
 * on respawn and the stash key must be consumed. Erro and Error must switch their synced animation
 * on for each FUGA effect and back to "undefined" when it ends. A flame arrow saved with the fuga
 * flag and an owner UUID must be flagged DATA_sync after one tick. Each test removes the entities
 * or effects it added.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.entity.ErroEntity;
import com.fensafen.jujutsucraftaddon.entity.ErrorEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sukuna kit: /jjkuSukuna starts the possession; the Heian form's stashed gear comes back after a death; Erro and Error
 * play the Fuga animation at each cast; a Fuga arrow saved while held flies off once its caster lets go.
 */
class SukunaKitTest {
	@Test
	void jjkuSukunaStartsThePossession() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		try {
			// A return of 1 is the command's success count.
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
		// The stash maps a slot name ("chest") to a saved item tag. Here it is a CURSED_FRAGMENT.
		CompoundTag prev = new CompoundTag();
		prev.m_128365_("chest", new ItemStack(JujutsucraftaddonModItems.CURSED_FRAGMENT.get()).m_41739_(new CompoundTag()));
		// getCompound returns a detached empty tag when the key is absent, so the tag is written
		// back under PlayerPersisted on the next line. Otherwise the stash would not be stored.
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		persisted.m_128365_("jjku_heian_prev", prev);
		player.getPersistentData().m_128365_("PlayerPersisted", persisted);
		// 1000 damage is enough to kill the player outright, and the next line asserts the death.
		player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
		assertTrue(player.m_21224_());
		ServerPlayer respawned = game.respawn(player);
		// The "chest" entry must land at index 2 of the respawned player's armor list.
		assertEquals(JujutsucraftaddonModItems.CURSED_FRAGMENT.get(), respawned.m_150109_().f_35975_.get(2).m_41720_());
		// The stash key must be gone after the restore.
		assertFalse(respawned.getPersistentData().m_128469_("PlayerPersisted").m_128441_("jjku_heian_prev"));
		// Clears the returned piece so later tests start without it.
		respawned.m_150109_().f_35975_.set(2, ItemStack.f_41583_);
	}

	@Test
	void erroAndErrorPlayTheFugaAnimationAgainAtTheNextCast() {
		StandInGame game = StandInGame.start();
		ErroEntity erro = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ERRO.get(), 6500, 6500);
		ErrorEntity error = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ERROR.get(), 6504, 6500);
		try {
			// Two casts in a row: the animation must replay on the second cast, not only the
			// first.
			for (int cast = 0; cast < 2; cast++) {
				// A 22-tick FUGA effect. After 1 tick the animation is set. After 24 more (25 in
				// all, past 22) the effect has ended and the animation must reset to "undefined".
				erro.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.FUGA.get(), 22, 0));
				error.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.FUGA.get(), 22, 0));
				game.tick(1);
				assertEquals("animation.fuga_arrow1", erro.getSyncedAnimation());
				assertEquals("animation.fuga_arrow1", error.getSyncedAnimation());
				game.tick(24);
				assertEquals("undefined", erro.getSyncedAnimation());
				assertEquals("undefined", error.getSyncedAnimation());
			}
		} finally {
			erro.m_146870_();
			error.m_146870_();
		}
	}

	@Test
	void aFugaArrowLoadedWhileHeldFliesOffWhenItsCasterLetsGo() {
		StandInGame game = StandInGame.start();
		// The caster is a plain entity rather than a player, so nothing is holding the arrow.
		Entity caster = KitTestSupport.spawn(game, EntityType.f_20524_, 6600, 6600);
		FlameArrowEntity arrow = KitTestSupport.spawn(game, JujutsucraftModEntities.FLAME_ARROW.get(), 6601, 6600);
		// held, as a world saved it: no new arrow has ticked since the start
		arrow.getPersistentData().m_128405_("vfxjjku_fuga", 1);
		// The owner is linked by UUID string, as a saved arrow would be after a reload.
		arrow.getPersistentData().m_128359_("OWNER_UUID", caster.m_20149_());
		try {
			game.tick(1);
			// One tick after loading, the arrow must be flagged DATA_sync.
			assertTrue(arrow.m_20088_().m_135370_(FlameArrowEntity.DATA_sync));
		} finally {
			arrow.m_146870_();
			caster.m_146870_();
		}
	}
}
