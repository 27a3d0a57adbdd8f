/*
 * Calls the technique-key mixin handlers directly, by name, with players from the MixinCall
 * helpers. Each test sets base-mod and addon player variables, game rules, effects or persistent
 * tags, then calls a handler with a fresh CallbackInfo. It asserts on the cancel flag, the changed
 * variables, audit log entries and captured chat. Each test uses its own player name, which the
 * audit-log checks query by. Tests that change game rules, server config entries or the
 * SukunaExecGuard flag put the old value back in a finally block.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;
import com.fensafen.jujutsucraftaddon.util.SukunaExecGuard;

import java.util.HashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.addon;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.call;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.ci;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.game;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.jjc;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.player;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The technique key mixins: which key presses the addon takes over, and the gates, costs and cooldowns it puts on them. */
class TechniqueKeyMixinsTest {
	/** Runs a key handler of the form (world, x, y, z, entity, ci); true when it cancelled the base procedure. */
	private static boolean press(Class<?> mixin, String handler, ServerPlayer p) {
		// A new CallbackInfo per press keeps a cancel from an earlier call out of this result.
		CallbackInfo ci = ci();
		// The player's own world and coordinates are passed in the order the handler declares.
		call(mixin, handler, p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p, ci);
		return ci.isCancelled();
	}

	@Test
	void theExtensionSelectionNeedsTheExtensionAdvancement() {
		ServerPlayer p = player("MxSukunaExt");
		jjc(p).PlayerCurseTechnique = 1;
		addon(p).InfusedDomain = true;
		// The same player state is used before and after the advancement, so only the award
		// decides the outcome.
		assertFalse(press(KeyChangeTechniqueOnKeyPressedProcedureMixin.class, "jjku$sukunaExtensionSelection", p));
		award(p, "jujutsucraftaddon:extension_technique");
		assertTrue(press(KeyChangeTechniqueOnKeyPressedProcedureMixin.class, "jjku$sukunaExtensionSelection", p));
	}

	@Test
	void underTheSukunaEffectTheSelectedCostIsScaledByTheSukunaLevelRule() {
		ServerPlayer p = player("MxSukunaCost");
		// rule returns the value it replaced, which the finally block writes back.
		int old = rule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_LEVEL, 15);
		try {
			jjc(p).PlayerSelectCurseTechniqueCost = 200;
			call(KeyChangeTechniqueOnKeyPressedProcedureMixin.class, "modifyCurseTechniqueCost", p.m_9236_(), 0.0, 64.0, 0.0, p, ci());
			// Without the effect the handler leaves the selected cost at 200.
			assertEquals(200.0, jjc(p).PlayerSelectCurseTechniqueCost);
			p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 200, 0));
			call(KeyChangeTechniqueOnKeyPressedProcedureMixin.class, "modifyCurseTechniqueCost", p.m_9236_(), 0.0, 64.0, 0.0, p, ci());
			// With the effect and the rule at 15, the cost of 200 is expected to become 300, a
			// factor of 1.5.
			assertEquals(300.0, jjc(p).PlayerSelectCurseTechniqueCost);
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_LEVEL, old);
		}
	}

	@Test
	void adminGojoWithoutPermissionIsReportedInsteadOfSelectingOrCasting() {
		ServerPlayer p = player("MxFakeAdmin");
		jjc(p).PlayerCurseTechnique = 777;
		assertTrue(press(KeyChangeTechniqueOnKeyPressedProcedureMixin.class, "jjku$adminGojoSelection", p));
		// Set again so the second handler sees 777 whatever the first handler changed.
		jjc(p).PlayerCurseTechnique = 777;
		assertTrue(press(StartCursedTechniqueProcedureMixin.class, "jjku$traitMovesOnlyOnAttack2", p));
		// Exactly two denial entries are expected, one from each handler.
		assertEquals(2, JjkuAuditLog.forPlayer("MxFakeAdmin").stream().filter(e -> "ADMIN_GOJO_DENIED".equals(e.action)).count());
		assertTrue(game().chatOf(p).contains("You are not allowed to use Admin Gojo. This was reported."), game().chatOf(p).toString());
	}

	@Test
	void theVesselLockKeepsSukunaVesselsFromAmplificationAndRctWithoutMastery() {
		ServerPlayer p = player("MxVessel");
		jjc(p).flag_sukuna = true;
		// The lock rule is switched on for this player with flag_sukuna set; the old value is
		// restored afterwards.
		boolean old = rule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES, true);
		try {
			CallbackInfo amplification = ci();
			call(KeyDomainAmplificationMixin.class, "execute", p, amplification);
			assertTrue(amplification.isCancelled());
			CallbackInfo rct = ci();
			call(ReverseKeyMixin.class, "execute", p, rct);
			assertTrue(rct.isCancelled());
			assertTrue(JjkuAuditLog.forPlayer("MxVessel").stream().anyMatch(e -> "DA_DENIED".equals(e.action)));
			assertTrue(JjkuAuditLog.forPlayer("MxVessel").stream().anyMatch(e -> "VESSEL_RCT_DENIED".equals(e.action)));

			// Turning only the rule off shows that the rule, not the vessel flag alone, decides
			// the cancel.
			rule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES, false);
			CallbackInfo unlocked = ci();
			call(KeyDomainAmplificationMixin.class, "execute", p, unlocked);
			assertFalse(unlocked.isCancelled());
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES, old);
		}
	}

	@Test
	void theRctKeyGivesRctWithItsOutputCappedByTheLevelCapRule() {
		ServerPlayer p = player("MxRctCap");
		JujutsucraftModVariables.PlayerVariables vars = jjc(p);
		// Former power 200 and current 100, with an RCT count of 20000, which would otherwise
		// allow a higher output than the cap of 2.
		vars.PlayerCursePowerFormer = 200;
		vars.PlayerCursePower = 100;
		award(p, "jujutsucraft:reverse_cursed_technique_2");
		addon(p).RCTCount = 20000;
		int old = rule(JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP, 2);
		try {
			CallbackInfo ci = ci();
			call(ReverseKeyMixin.class, "execute", p, ci);
			assertTrue(ci.isCancelled());
			// The handler marks the key press with the PRESS_M persistent flag.
			assertTrue(p.getPersistentData().m_128471_("PRESS_M"));
			// The effect's amplifier is expected to equal the cap of 2.
			assertEquals(2, p.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()).m_19564_());
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP, old);
			// The effect is removed so the player does not keep it beyond this test.
			p.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		}
	}

	@Test
	void theSukunaExtensionKeysStandAsideWhileSukunaExecGuardIsSet() {
		ServerPlayer p = player("MxSukunaGuard");
		jjc(p).PlayerCurseTechnique = 1;
		jjc(p).PlayerSelectCurseTechniqueName = "§c§lClose-Range Dismantle";
		addon(p).InfusedDomain = true;
		// An active dismantle charge plus a cooldown effect is the state in which, outside the
		// guard, presses and releases get swallowed.
		p.getPersistentData().m_128379_("sukuna_dismantle_charge_active", true);
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0));
		CallbackInfo released = ci();
		// While the guard is set, both handlers must let the base procedures run.
		SukunaExecGuard.set(true);
		try {
			assertFalse(press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "jjku$sukunaExtensionBar", p));
			call(KeyStartTechniqueOnKeyReleasedProcedureMixin.class, "jjku$sukunaExtensionRelease", p, released);
			assertFalse(released.isCancelled());
		} finally {
			SukunaExecGuard.set(false);
		}
		// Outside the guard, a press or release on cooldown is swallowed (the charge is dropped).
		assertTrue(press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "jjku$sukunaExtensionBar", p));
		CallbackInfo onCooldown = ci();
		call(KeyStartTechniqueOnKeyReleasedProcedureMixin.class, "jjku$sukunaExtensionRelease", p, onCooldown);
		assertTrue(onCooldown.isCancelled());
	}

	@Test
	void aCloneCosts1500CursedEnergyAndWaitsForTheCloneTick() {
		ServerPlayer p = player("MxCloner");
		jjc(p).PlayerCursePower = 2000;
		jjc(p).PlayerSelectCurseTechniqueName = "Mahito Clone";
		press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "execute", p);
		// 2000 minus the 1500 clone cost leaves 500.
		assertEquals(500.0, jjc(p).PlayerCursePower);
		assertTrue(p.m_21023_(JujutsucraftaddonModMobEffects.CLONE_TICKED.get()));
		assertTrue(game().chatOf(p).contains("Clone Spawned"), game().chatOf(p).toString());
		jjc(p).PlayerCursePower = 2000;
		// The second press comes while CLONE_TICKED is still on the player, so no cursed energy is
		// spent.
		press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "execute", p);
		assertEquals(2000.0, jjc(p).PlayerCursePower);
	}

	@Test
	void yujisVesselSkillsWithNoTargetAheadCostNoCursedEnergy() {
		ServerPlayer p = player("MxYujiMiss");
		// The player is placed at a fixed spot away from the other tests' spawn positions, and
		// each skill must leave the 500 cursed energy untouched.
		p.m_6034_(6400.5D, 64.0D, 6400.5D);
		jjc(p).PlayerCurseTechnique = 21;
		jjc(p).PlayerCursePower = 500;
		addon(p).InfusedDomain = true;
		for (String skill : new String[] { "Vessel Dismantle", "Vessel Cleave", "Fuga Strike" }) {
			jjc(p).PlayerSelectCurseTechniqueName = skill;
			// Each skill's press is still cancelled; only the cost is withheld.
			assertTrue(press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "jjku$yujiExtensionBar", p));
			assertEquals(500.0, jjc(p).PlayerCursePower, skill);
		}
	}

	@Test
	void todosFakeClapWaitsForItsOwnCooldown() {
		ServerPlayer p = player("MxTodoClap");
		jjc(p).PlayerCurseTechnique = 20;
		jjc(p).PlayerSelectCurseTechnique = 31;
		jjc(p).PlayerCursePower = 500;
		addon(p).InfusedDomain = true;
		// The cooldown end is stored as the current game time plus 100, so it still lies in the
		// future at the press.
		p.getPersistentData().m_128356_("jjku_todo_fakeclap_cd_until", p.m_9236_().m_46467_() + 100);
		assertTrue(press(KeyStartTechniqueOnKeyPressedProcedureMixin.class, "jjku$todoExtensionBar", p));
		assertEquals(500.0, jjc(p).PlayerCursePower);
		// A press blocked by its own cooldown neither spends energy nor adds the shared
		// COOLDOWN_TIME effect.
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
	}

	@Test
	void uroSkyTakesOverTheKeysOnlyWithItsExtension() {
		ServerPlayer p = player("MxUro");
		jjc(p).PlayerCurseTechnique = 38;
		addon(p).InfusedDomain = true;
		// Technique 38 with InfusedDomain alone does not let the selection handler take the key.
		assertFalse(press(UroSkySelectionMixin.class, "select", p));
		award(p, "jujutsucraftaddon:extension_technique");
		assertTrue(press(UroSkySelectionMixin.class, "select", p));

		jjc(p).PlayerSelectCurseTechnique = 1;
		// With the extension, the start handler takes only selected technique 30, not 1.
		assertFalse(press(UroSkyStartMixin.class, "start", p));
		jjc(p).PlayerSelectCurseTechnique = 30;
		assertTrue(press(UroSkyStartMixin.class, "start", p));
		// The taken start reports a chat line ending in ": WIP".
		assertTrue(game().chatOf(p).stream().anyMatch(line -> line.endsWith(": WIP")), game().chatOf(p).toString());
	}

	@Test
	void woodTakesOverSelectionTicksAndTheDomainKeyOnlyWhileWoodIsTheTechnique() {
		ServerPlayer p = player("MxWood");
		p.getPersistentData().m_128347_("skill", 94803);
		// While the technique is not 948, all three handlers pass through, even with skill set.
		assertFalse(press(WoodSelectionMixin.class, "wood$select", p));
		assertFalse(press(WoodTickMixin.class, "wood$tick", p));
		assertFalse(press(WoodDomainKeyMixin.class, "wood$key", p));
		jjc(p).PlayerCurseTechnique = 948;
		assertTrue(press(WoodSelectionMixin.class, "wood$select", p));
		assertTrue(press(WoodTickMixin.class, "wood$tick", p));
		// The domain-cast handler ignores skill 94803 and takes the call only for 94820.
		assertFalse(press(WoodDomainCastMixin.class, "wood$domain", p));
		p.getPersistentData().m_128347_("skill", 94820);
		assertTrue(press(WoodDomainCastMixin.class, "wood$domain", p));
		// Without domain mastery the key is swallowed and no domain starts.
		assertTrue(press(WoodDomainKeyMixin.class, "wood$key", p));
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
	}

	@Test
	void aTechniqueTurnedOffInCtTuningCannotBeChosen() {
		ServerPlayer p = player("MxCtTuning");
		ServerConfigRegistry.set("CT Tuning.gojo_enabled", false);
		ServerConfigRegistry.set("CT Tuning.dabura_enabled", false);
		try {
			CallbackInfo gojo = ci();
			// Arguments are player, button index, x, y, z, the guistate map and ci; the test pairs
			// button 1 with the gojo key and button 2 with fushiguro.
			call(SelectTechniqueButtonMessageMixin.class, "jjku$blockDisabledCt", p, 1, 0, 64, 0, new HashMap<String, String>(), gojo);
			assertTrue(gojo.isCancelled());
			CallbackInfo fushiguro = ci();
			call(SelectTechniqueButtonMessageMixin.class, "jjku$blockDisabledCt", p, 2, 0, 64, 0, new HashMap<String, String>(), fushiguro);
			assertFalse(fushiguro.isCancelled());
			CallbackInfo dabura = ci();
			// The second button message has its own handler; its button 4 is paired with the
			// dabura key.
			call(SelectTechnique2ButtonMessageMixin.class, "jjku$blockDisabledCt", p, 4, 0, 64, 0, new HashMap<String, String>(), dabura);
			assertTrue(dabura.isCancelled());
			assertTrue(game().chatOf(p).contains("This cursed technique is disabled on this server."), game().chatOf(p).toString());
		} finally {
			ServerConfigRegistry.set("CT Tuning.gojo_enabled", true);
			ServerConfigRegistry.set("CT Tuning.dabura_enabled", true);
		}
	}

	@Test
	void theTechniqueChangerOpensTheUnifiedTechniqueLibrary() {
		ServerPlayer p = player("MxLibrary");
		try {
			// The second argument is null here, and the handler is expected to leave a
			// CTChangerMenu open for the player.
			call(ChangeCursedTechniqueRightClickedInAirProcedureMixin.class, "jjku$openUnifiedTechniqueScreen", p, null, p.m_20183_());
			assertInstanceOf(CTChangerMenu.class, p.f_36096_);
		} finally {
			p.m_6915_();
		}
	}

	@Test
	void everySixthTickTheSukunaEffectSwitchesTheSecondTechniqueToSukuna() {
		ServerPlayer p = player("MxSecondCt");
		jjc(p).PlayerCurseTechnique = 21;
		jjc(p).PlayerCurseTechnique2 = 21;
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 200, 0));
		// With value 13 the handler still cancels but leaves the second technique at 21.
		p.f_19797_ = 13;
		assertTrue(press(PlayerSecondTechniqueMixin.class, "execute", p));
		assertEquals(21.0, jjc(p).PlayerCurseTechnique2);
		p.f_19797_ = 12;
		// With value 12 the second technique becomes 1, and both SecondTechnique and
		// noChangeTechnique are set.
		assertTrue(press(PlayerSecondTechniqueMixin.class, "execute", p));
		assertEquals(1.0, jjc(p).PlayerCurseTechnique2);
		assertTrue(jjc(p).SecondTechnique);
		assertTrue(jjc(p).noChangeTechnique);
	}

	@Test
	void theBaseKeyMappingsSendNothingWithoutAConnection() {
		CallbackInfo connected = ci();
		// With the client's LocalPlayer present, the send goes ahead.
		call(JujutsucraftModKeyMappings6Mixin.class, "jjku$guardSendToServer", connected);
		assertFalse(connected.isCancelled());
		LocalPlayer local = game().minecraft().f_91074_;
		// The LocalPlayer field is cleared to stand for no connection, and put back in the finally
		// block.
		game().minecraft().f_91074_ = null;
		try {
			CallbackInfo six = ci();
			call(JujutsucraftModKeyMappings6Mixin.class, "jjku$guardSendToServer", six);
			CallbackInfo nine = ci();
			call(JujutsucraftModKeyMappings9Mixin.class, "jjku$guardSendToServer", nine);
			assertTrue(six.isCancelled());
			assertTrue(nine.isCancelled());
		} finally {
			game().minecraft().f_91074_ = local;
		}
	}
}
