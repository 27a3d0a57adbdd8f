/*
 * Sends player hits and mob hits through the addon's damage handling and checks the exact health
 * left. The helpers spawn mobs at 2, 64, 0 as a command would and read the addon's player
 * variables. Black Flash timing is read from the revamp snapshot tag, and cursed points from the
 * player's variables after a kill. Each test that changes an attribute, dial, config value or vow
 * puts it back in finally: attack damage 2, dial 1.0, mob difficulty 100, vow off.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.GameChangePacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Damage pipeline (JJKURDamageEvents, BindingVowEvents, RevampGameplayEvents): outgoing dials and Black Flash timing on a player's hit, cursed points on a kill. */
class DamagePipelineTest {
	/**
	 * Returns the mob as its own type, so callers can set its attributes and health without a
	 * cast.
	 */
	static <T extends LivingEntity> T spawn(StandInGame game, EntityType<T> type) {
		return type.m_262496_(game.overworld(), new BlockPos(2, 64, 0), MobSpawnType.COMMAND);
	}

	static JujutsucraftaddonModVariables.PlayerVariables vars(ServerPlayer p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	@Test
	void aGameChangeDamageDialScalesThePlayersTechniqueHit() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T31Dial");
		LivingEntity target = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		// Max health goes to 100 before health is set to 100, so the hits below are measured from
		// a known 100.
		target.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
		target.m_21153_(100.0F);
		player.m_21051_(Attributes.f_22281_).m_22100_(4.0D);
		// The dial of 2.0 under the sukuna_dismantle key scales any hit stamped with that key;
		// finally sends 1.0 to undo it.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(0, "sukuna_dismantle", 2.0F));
		try {
			player.getPersistentData().m_128359_("jjkur_technique_dmg_key", "sukuna_dismantle");
			assertTrue(game.attack(player, target));
			// 100 - 92 = 8: attack damage 4 times the dial of 2.
			assertEquals(92.0F, target.m_21223_(), 0.001F);
			// the stamped key is spent by the hit: the next one is plain
			assertFalse(player.getPersistentData().m_128441_("jjkur_technique_dmg_key"));
			game.attack(player, target);
			// 92 - 88 = 4: the unstamped hit is the plain attack damage.
			assertEquals(88.0F, target.m_21223_(), 0.001F);
		} finally {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(0, "sukuna_dismantle", 1.0F));
			player.m_21051_(Attributes.f_22281_).m_22100_(2.0D);
			target.m_146870_();
		}
	}

	@Test
	void aChargedSwingIsGradedOnTimeAndASwingRightAfterAnotherIsNot() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("C27Swing");
		ServerPlayer bob = game.joinSecondPlayer("C27Bob");
		// 20 ticks pass before the first swing, which is graded "Perfect timing"; the second comes
		// right after it and is graded "Missed timing".
		game.tick(20);
		assertTrue(game.attack(player, bob));
		assertEquals("Perfect timing", RevampSystemManager.createSnapshotTag(player).m_128461_("bfLast"));
		assertTrue(game.attack(player, bob));
		assertEquals("Missed timing", RevampSystemManager.createSnapshotTag(player).m_128461_("bfLast"));
	}

	@Test
	void killingAMonsterEarnsCursedPoints() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T31Killer");
		LivingEntity target = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		// Health 1 makes the single attack a kill.
		target.m_21153_(1.0F);
		int before = vars(player).cursedPoints;
		game.attack(player, target);
		assertFalse(target.m_6084_());
		assertTrue(target.m_213877_());
		// an Adjucha (300 max health by its registered attributes) counts as a boss kill
		assertEquals(before + 50, vars(player).cursedPoints);
	}

	@Test
	void theMobDifficultyDialScalesWhatMobsDealToPlayers() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T31Victim");
		LivingEntity mob = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		// Difficulty 150 scales mob damage by 1.5: 4 becomes 6, so health goes from 20 to 14.
		KitTestSupport.serverConfig(game, "Mob Spawning.mob_difficulty", 150);
		try {
			player.m_21153_(20.0F);
			player.m_6469_(mob.m_269291_().m_269333_(mob), 4.0F);
			assertEquals(14.0F, player.m_21223_(), 0.001F);
		} finally {
			KitTestSupport.serverConfig(game, "Mob Spawning.mob_difficulty", 100);
			player.m_21153_(player.m_21233_());
			mob.m_146870_();
		}
	}

	@Test
	void aSummonsHitOnAPlayerIsScaledByMobDifficultyThroughItsOwner() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T31Summoned");
		LivingEntity owner = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		LivingEntity summon = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		// The summon is tied to the other Adjucha only by this OWNER_UUID string, yet its hit is
		// scaled the same way: 4 becomes 6, 20 becomes 14.
		summon.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
		KitTestSupport.serverConfig(game, "Mob Spawning.mob_difficulty", 150);
		try {
			player.m_21153_(20.0F);
			player.m_6469_(summon.m_269291_().m_269333_(summon), 4.0F);
			assertEquals(14.0F, player.m_21223_(), 0.001F);
		} finally {
			KitTestSupport.serverConfig(game, "Mob Spawning.mob_difficulty", 100);
			player.m_21153_(player.m_21233_());
			owner.m_146870_();
			summon.m_146870_();
		}
	}

	@Test
	void theNoArmorVowRaisesAnUnarmouredPlayersHitsOnly() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T31NoArmor");
		LivingEntity target = spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get());
		target.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
		target.m_21153_(100.0F);
		player.m_21051_(Attributes.f_22281_).m_22100_(4.0D);
		// The toggle turns the vow on; the same call in finally turns it off again.
		BindingVowManager.toggle(player, "no_armor");
		try {
			assertTrue(BindingVowManager.has(player, "no_armor"));
			game.attack(player, target);
			// 100 - 94.6 = 5.4, the base 4 raised by 35% while no armour is worn.
			assertEquals(94.6F, target.m_21223_(), 0.001F);
			player.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftaddonModItems.GOJO_CHESTPLATE.get()));
			game.attack(player, target);
			// With the chestplate on, the hit is back to the plain 4: 94.6 - 4 = 90.6.
			assertEquals(90.6F, target.m_21223_(), 0.001F);
		} finally {
			BindingVowManager.toggle(player, "no_armor");
			player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
			player.m_21051_(Attributes.f_22281_).m_22100_(2.0D);
			target.m_146870_();
		}
	}
}
