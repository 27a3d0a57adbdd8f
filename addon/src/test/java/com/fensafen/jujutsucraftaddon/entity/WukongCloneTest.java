/*
 * Checks that picking pages of Wukong's technique wheel on the server spawns a hair clone owned by
 * the player, gives a Majima-clan player the purple clone in its place, and removes a projectile
 * in front of the player on the Earth Wall page. Each test builds its own player with wukong(),
 * sends the page as that player through wheel(), which ticks once so the server acts on it, and
 * then searches a box around the player. Spawned entities are discarded in finally blocks so that
 * later searches don't find them.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.AltarMessageWukong;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Wukong's hair clones (the Clone Changer on his technique wheel, SpawnFakeCloneProcedure): a clone bound to him; a Majima gets the purple one; his Earth Wall destroys the projectiles before it. */
class WukongCloneTest {
	/**
	 * JUnit makes a new instance for each test method by default, so each test calls start for its
	 * own handle.
	 */
	private final StandInGame game = StandInGame.start();

	/** A special-grade Wukong (technique 100, an operator as the wheel wants) of the clan, at x. */
	private ServerPlayer wukong(String name, String clan, double x) {
		ServerPlayer p = game.joinSecondPlayer(name);
		game.server().m_6846_().op(p.m_36316_(), 2);
		// Each test uses its own x (1500.5, 1520.5, 1560.5), at least 20 blocks apart, so a
		// 3-block search around one player cannot pick up another test's clones.
		p.m_6034_(x, 64.0D, 1500.5D);
		p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCurseTechnique = 100.0D;
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).Clans = clan;
		// Awarding every criterion of sorcerer_grade_special completes that advancement, which
		// makes the player special grade.
		Advancement adv = game.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraft", "sorcerer_grade_special"));
		for (String criterion : p.m_8960_().m_135996_(adv).m_8219_())
			p.m_8960_().m_135988_(adv, criterion);
		return p;
	}

	/** The player picks the wheel's Clone Changer (Wukong page 4). */
	private void cloneChanger(ServerPlayer p) {
		wheel(p, 4);
	}

	/** The player picks a page of Wukong's technique wheel. */
	private void wheel(ServerPlayer p, int page) {
		ServerPlayer before = SimpleChannel.getLocalPlayer();
		// The packet is sent as whichever player is set as local, so p is swapped in and the
		// previous one is put back in finally even if sending throws.
		SimpleChannel.setLocalPlayer(p);
		try {
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageWukong(page));
		} finally {
			SimpleChannel.setLocalPlayer(before);
		}
		// One tick lets the server handle the message before the caller looks for its result.
		game.tick(1);
	}

	@Test
	void theCloneChangerMakesAHairCloneBoundToWukong() {
		ServerPlayer p = wukong("E8Wukong", "", 1500.5D);
		cloneChanger(p);
		List<FakeClonesEntity> clones = game.overworld().m_6443_(FakeClonesEntity.class, p.m_20191_().m_82400_(3.0D), c -> true);
		try {
			// On failure the message shows the player's chat, which can tell why no clone came.
			assertEquals(1, clones.size(), game.chatOf(p).toString());
			assertEquals(p.m_20148_(), clones.get(0).m_21805_());
			assertEquals("E8Wukong", clones.get(0).m_7755_().getString());
		} finally {
			clones.forEach(Entity::m_146870_);
		}
	}

	@Test
	void aMajimaWukongGetsThePurpleClone() {
		ServerPlayer p = wukong("E8Majima", "Majima", 1520.5D);
		cloneChanger(p);
		List<FakePurpleClonesEntity> clones = game.overworld().m_6443_(FakePurpleClonesEntity.class, p.m_20191_().m_82400_(3.0D), c -> true);
		try {
			assertEquals(1, clones.size(), game.chatOf(p).toString());
			assertEquals(p.m_20148_(), clones.get(0).m_21805_());
			// The purple clone comes in place of the plain one, not beside it.
			assertTrue(game.overworld().m_6443_(FakeClonesEntity.class, p.m_20191_().m_82400_(3.0D), c -> true).isEmpty());
			// an animation asked for again after its run has ended plays again
			FakePurpleClonesEntity clone = clones.get(0);
			for (int run = 0; run < 2; run++) {
				// Resetting to "empty" before each request lets the loop see that the second
				// request, made after the first run, sets the animation again.
				clone.animationprocedure = "empty";
				clone.setAnimation("attack");
				game.tick(3);
				assertEquals("attack", clone.animationprocedure);
			}
		} finally {
			clones.forEach(Entity::m_146870_);
		}
	}

	@Test
	void theEarthWallDestroysAProjectileBeforeIt() {
		ServerPlayer p = wukong("E8Earth", "", 1560.5D);
		p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCursePower = 1000.0D;
		DismantleEntity slash = new DismantleEntity(JujutsucraftaddonModEntities.DISMANTLE.get(), game.overworld());
		// The slash sits one block over in x and five blocks along z from the player at 1560.5,
		// 64, 1500.5.
		slash.m_6034_(1561.5D, 65.0D, 1505.5D);
		game.overworld().m_7967_(slash);
		try {
			wheel(p, 5);
			assertTrue(slash.m_213877_(), game.chatOf(p).toString());
		} finally {
			slash.m_146870_();
		}
	}
}
