package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.AdminSetAbilities;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoInfinityMode;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Admin Gojo (CT 777): an allow-listed operator turns it on with /admingojo; any other operator is refused. Once on, the
 * state manager (ticked with the player) ends the activation sequence by itself and its passive Infinity blocks hits.
 */
class AdminGojoKitTest {
	@Test
	void anAllowListedOperatorBecomesAdminGojo() {
		StandInGame game = StandInGame.start();
		ServerPlayer admin = game.joinSecondPlayer("T35Admin", UUID.fromString("00000000-0000-4000-8000-000000000001"));
		game.server().m_6846_().op(admin.m_36316_(), 2);
		try {
			assertEquals(1, game.commandAs(admin, "/admingojo activate"), game.chatOf(admin).toString());
			assertEquals(777.0D, KitTestSupport.jjc(admin).PlayerCurseTechnique, 0.001D);
			assertTrue(admin.getPersistentData().m_128471_("adminGojoActive"));
			game.commandAs(admin, "/admingojo status");
			assertTrue(game.chatOf(admin).stream().anyMatch(l -> l.startsWith("Admin Gojo status: active=true")), game.chatOf(admin).toString());
		} finally {
			game.commandAs(admin, "/admingojo deactivate");
		}
	}

	@Test
	void theActivationEndsByItselfAndPassiveInfinityBlocksAHit() {
		StandInGame game = StandInGame.start();
		ServerPlayer admin = game.joinSecondPlayer("T35Infinity", UUID.fromString("00000000-0000-4000-8000-000000000002"));
		game.server().m_6846_().op(admin.m_36316_(), 2);
		LivingEntity mob = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 3, 0);
		try {
			// what /admingojo activate does once its allowlist check has passed
			KitTestSupport.jjc(admin).PlayerCurseTechnique = AdminGojoCommand.ADMIN_GOJO_CT;
			assertEquals(AdminGojoStateManager.ActivationResult.ACTIVATED, AdminGojoStateManager.activate(admin));
			assertTrue(AdminGojoStateManager.snapshot(admin.m_20148_()).activationSequenceRunning());

			game.tick(31);
			assertFalse(AdminGojoStateManager.snapshot(admin.m_20148_()).activationSequenceRunning());
			assertEquals(AdminGojoInfinityMode.PASSIVE, AdminGojoStateManager.snapshot(admin.m_20148_()).infinityMode());

			admin.m_21153_(20.0F);
			admin.m_6469_(mob.m_269291_().m_269333_(mob), 4.0F);
			assertEquals(20.0F, admin.m_21223_(), 0.001F);
			assertEquals(1L, AdminGojoStateManager.blockedMeleeTechniqueHitCount(admin));
		} finally {
			game.commandAs(admin, "/admingojo deactivate");
			mob.m_146870_();
		}
	}

	@Test
	void voidSlashHitsAMobOnItsLineOnce() {
		StandInGame game = StandInGame.start();
		ServerPlayer admin = game.joinSecondPlayer("T35Slash", UUID.fromString("00000000-0000-4000-8000-000000000003"));
		// away from spawn, looking south at the mob 10 blocks ahead
		admin.m_7678_(200.5D, 64.0D, 0.5D, 0.0F, 0.0F);
		LivingEntity mob = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 200, 10);
		try {
			float before = mob.m_21223_();
			AdminSetAbilities.executeVoidSlash(game.overworld(), admin);
			// one hit of 35, not one for each beam step within 3 blocks of it
			assertEquals(35.0F, before - mob.m_21223_(), 0.001F);
		} finally {
			mob.m_146870_();
		}
	}
}
