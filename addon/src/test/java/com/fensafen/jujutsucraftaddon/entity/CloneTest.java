/*
 * Checks the Cloner's clones in a StandInGame: each test joins its own named owner, places it, has
 * it use the Cloner, and then checks the clone's binding, its following and its choice of target.
 * cloneFor runs the item use and asserts that exactly one clone results, so both tests start from
 * a single clone found through clonesOf. Each test removes what it spawned in a finally block and
 * ticks once, so the removal goes through before the game is used again.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clones (the Cloner item, SpawnCloneProcedure): one clone per owner, bound to it; it follows and defends its owner and never turns on it. */
class CloneTest {
	private final StandInGame game = StandInGame.start();

	private List<CloneEntity> clonesOf(ServerPlayer owner) {
		// Keeps the overworld's CloneEntity instances whose m_21805_ value equals the owner's
		// m_20148_ value, so clones belonging to other players do not count toward the one-clone
		// checks.
		return game.overworld().m_6443_(CloneEntity.class, null, c -> owner.m_20148_().equals(c.m_21805_()));
	}

	/** The owner has right-clicked the Cloner: its one clone. */
	private CloneEntity cloneFor(ServerPlayer owner) {
		game.use(owner, "jujutsucraftaddon:cloner");
		List<CloneEntity> clones = clonesOf(owner);
		// If the use yields zero or several clones, this fails with the game's output as the
		// message rather than with an index error on the next line.
		assertEquals(1, clones.size(), game.output().toString());
		return clones.get(0);
	}

	@Test
	void theClonerGivesItsOwnerOneCloneThatFollowsAndDefendsIt() {
		ServerPlayer owner = game.joinSecondPlayer("E8Cloner");
		// This spot is away from the other test's owner at x 760.5, so each test's clone query and
		// fights stay separate.
		owner.m_6034_(700.5D, 64.0D, 700.5D);
		CloneEntity clone = cloneFor(owner);
		List<Entity> made = List.of(clone);
		try {
			assertTrue(clone.m_21824_());
			assertEquals("E8Cloner", clone.m_7755_().getString());
			// The clone is bound twice over: by its name, which copies the owner's, and by the
			// string stored under "OWNER_UUID" in its persistent data.
			assertEquals(owner.m_20149_(), clone.getPersistentData().m_128461_("OWNER_UUID"));
			// Chat is cleared before the second use, so only the refusal message is compared and
			// the clone count must stay at 1.
			game.clearChat();
			game.use(owner, "jujutsucraftaddon:cloner");
			assertEquals(List.of("Clone already active."), game.chatOf(owner));
			assertEquals(1, clonesOf(owner).size());

			// the owner runs off: the clone comes after it
			owner.m_6034_(730.5D, 64.0D, 700.5D);
			game.tick(2);
			// The bound is 5 * 5, so the value is read as a squared distance: the clone must be
			// within 5 blocks of the owner's new spot, 30 blocks away, after two ticks.
			assertTrue(clone.m_20280_(owner) < 5.0D * 5.0D, "clone at " + clone.m_20182_());

			// a mob hurts the owner: the clone takes it for target and hits it when it stands next to it
			LivingEntity attacker = JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), clone.m_20183_(), MobSpawnType.COMMAND);
			// made is reassigned as soon as the attacker exists, so the finally block removes it
			// too, even if a later assertion fails.
			made = List.of(clone, attacker);
			attacker.m_6034_(clone.m_20185_() + 0.3D, clone.m_20186_(), clone.m_20189_());
			// The owner is hurt by 1.0 through a damage source built from the attacker; this hurt
			// is what the clone must react to by taking the attacker as its target.
			owner.m_6469_(attacker.m_269291_().m_269333_(attacker), 1.0F);
			game.tick(2);
			assertSame(attacker, clone.m_5448_());
			assertTrue(attacker.m_21223_() < attacker.m_21233_(), "attacker health " + attacker.m_21223_());
		} finally {
			made.forEach(Entity::m_146870_);
			game.tick(1);
		}
	}

	@Test
	void aCloneHitByItsOwnerDoesNotTurnOnItButAnyoneElseBecomesItsTarget() {
		ServerPlayer owner = game.joinSecondPlayer("E8Owner");
		ServerPlayer stranger = game.joinSecondPlayer("E8Stranger");
		owner.m_6034_(760.5D, 64.0D, 700.5D);
		CloneEntity clone = cloneFor(owner);
		try {
			stranger.m_6034_(clone.m_20185_() + 0.3D, 64.0D, clone.m_20189_());
			owner.m_6034_(clone.m_20185_() - 0.3D, 64.0D, clone.m_20189_());
			// Health is recorded before the owner's hit, so the later equality proves the clone
			// did not strike back at its owner.
			float ownerHealth = owner.m_21223_();
			game.tick(1);
			game.attack(owner, clone);
			game.tick(3);
			assertNotEquals(owner, clone.m_5448_());
			assertEquals(ownerHealth, owner.m_21223_());

			float strangerHealth = stranger.m_21223_();
			// The same hit from anyone but the owner must make that player the clone's target and
			// cost it health within three ticks.
			game.attack(stranger, clone);
			game.tick(3);
			assertSame(stranger, clone.m_5448_());
			assertTrue(stranger.m_21223_() < strangerHealth);
		} finally {
			clone.m_146870_();
			game.tick(1);
		}
	}
}
