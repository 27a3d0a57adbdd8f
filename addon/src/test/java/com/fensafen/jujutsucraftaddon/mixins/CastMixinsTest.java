/*
 * Exercises the casting mixin handlers by calling them directly through MixinCall against players
 * and mobs from StandInGame. Each test then asserts on cursed energy, effect durations,
 * persistent-data keys, chat lines and whether the CallbackInfo was cancelled. Every test uses a
 * player name no other test in these files uses. Game rules, GameChangeManager multipliers, the
 * effective side and spawned mobs are restored or cleaned up in finally blocks, so an assertion
 * failure does not leave them changed for later tests.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.addon;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.call;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.ci;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.cir;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.game;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.jjc;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.player;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mixins on casting: what a technique costs, the cooldowns it leaves, and the gates in front of it. */
class CastMixinsTest {
	/**
	 * Runs a handler whose parameters are the entity's four accessor results, the entity itself
	 * and a CallbackInfo, and reports whether the handler cancelled. A fresh CallbackInfo per call
	 * keeps one call's cancellation from leaking into the next.
	 */
	private static boolean run(Class<?> mixin, String handler, net.minecraft.world.entity.Entity e) {
		CallbackInfo ci = ci();
		call(mixin, handler, e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e, ci);
		return ci.isCancelled();
	}

	/**
	 * Spawns a CHOSO entity by command in the overworld at the given x. Each test passes its own x
	 * (10, 20, 30) so its mob stands apart from the others, and the caller owns the cleanup.
	 */
	private static Mob mob(int x) {
		net.minecraft.server.level.ServerLevel level = game().overworld();
		return JujutsucraftModEntities.CHOSO.get().m_262496_(level, new BlockPos(x, 64, 4000), MobSpawnType.COMMAND);
	}

	/**
	 * Returns the remaining ticks of an effect, or 0 when the entity lacks it, so assertions can
	 * treat an absent effect as a plain number.
	 */
	private static int duration(net.minecraft.world.entity.LivingEntity e, net.minecraft.world.effect.MobEffect effect) {
		MobEffectInstance i = e.m_21124_(effect);
		return i == null ? 0 : i.m_19557_();
	}

	@Test
	void takabasFantaSplashCosts150CursedEnergyAndAn8SecondCooldown() {
		ServerPlayer p = player("MxTakaba");
		jjc(p).PlayerCurseTechnique = 17;
		jjc(p).PlayerSelectCurseTechniqueName = "§bExtension: Fanta Splash";
		addon(p).InfusedDomain = true;
		// With 100 cursed energy the cast is refused: the handler still cancels, but the energy
		// stays at 100 and no cooldown is applied.
		jjc(p).PlayerCursePower = 100;
		// Both runs cancel, so cancellation alone does not tell an accepted cast from a refused
		// one; the energy and cooldown checks do.
		assertTrue(run(StartCursedTechniqueProcedureMixin.class, "jjku$traitMovesOnlyOnAttack2", p));
		assertEquals(100.0, jjc(p).PlayerCursePower);
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		// With 200 the cast goes through: 200 − 150 leaves 50, the cooldown is 160 ticks (8
		// seconds at 20 ticks per second) and the combat cooldown is 100 ticks.
		jjc(p).PlayerCursePower = 200;
		assertTrue(run(StartCursedTechniqueProcedureMixin.class, "jjku$traitMovesOnlyOnAttack2", p));
		assertEquals(50.0, jjc(p).PlayerCursePower);
		assertEquals(160, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		assertEquals(100, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
	}

	@Test
	void anAcceptedJacobsLadderBlocksTheNextOneForItsCooldown() {
		ServerPlayer p = player("MxAngel");
		jjc(p).PlayerCurseTechnique = 28;
		jjc(p).PlayerSelectCurseTechniqueName = "§eJacob's Ladder";
		// Before any use the gate lets the cast through and does not cancel.
		assertFalse(run(StartCursedTechniqueProcedureMixin.class, "jjku$traitMovesOnlyOnAttack2", p));
		// These two persistent-data values are the state the after-use handler runs against.
		p.getPersistentData().m_128379_("jjku_cast_accepted", true);
		p.getPersistentData().m_128347_("skill", 2815.0);
		run(StartCursedTechniqueProcedureMixin.class, "jjku$angelJacobCooldownAfterUse", p);
		// The expected cooldown comes from the same ExtensionBalance call with a base of 100, so
		// the test follows balance changes instead of pinning a number.
		int cooldown = ExtensionBalance.cooldownTicks("angel_jacobs_ladder", 100);
		// The cooldown is recorded twice: under jjku_angel_jacob_base_cd and as the COOLDOWN_TIME
		// duration.
		assertEquals(cooldown, p.getPersistentData().m_128451_("jjku_angel_jacob_base_cd"));
		assertEquals(cooldown, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		// With that cooldown running, the same gate now cancels the next cast.
		assertTrue(run(StartCursedTechniqueProcedureMixin.class, "jjku$traitMovesOnlyOnAttack2", p));
	}

	@Test
	void theGameChangeMultipliersScaleACastsCostAndCooldown() {
		ServerPlayer p = player("MxBalance");
		JujutsucraftModVariables.PlayerVariables vars = jjc(p);
		vars.PlayerCurseTechnique = 1;
		vars.PlayerSelectCurseTechnique = 5;
		// This is a base cost of 50; below, the base cooldown effect lasts 40 ticks.
		vars.PlayerSelectCurseTechniqueCost = 50;
		p.getPersistentData().m_128347_("skill", 105);
		// The side returned by set is put back in the finally block.
		LogicalSide side = EffectiveSide.set(LogicalSide.SERVER);
		// The multipliers are set under sukuna_dismantle, the key this technique setup is expected
		// to resolve to. The scaled results are 50 × 2.0 = 100 cursed energy and 40 × 0.5 = 20
		// ticks.
		GameChangeManager.setCECostMult("sukuna_dismantle", 2.0f);
		GameChangeManager.setCooldownMult("sukuna_dismantle", 0.5f);
		try {
			assertEquals(100.0, (Double) call(StartCursedTechniqueBalanceMixin.class, "jjku$scaleCeCost", vars));
			// scaleCooldown receives the player and the unscaled effect instance. The scaled
			// effect ends up on the player, where duration reads it.
			call(StartCursedTechniqueBalanceMixin.class, "jjku$scaleCooldown", p, new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0));
			assertEquals(20, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		} finally {
			// Resets both multipliers to 1.0 even when an assertion fails, so the values set above
			// do not reach later tests.
			GameChangeManager.setCECostMult("sukuna_dismantle", 1.0f);
			GameChangeManager.setCooldownMult("sukuna_dismantle", 1.0f);
			EffectiveSide.set(side);
		}
	}

	@Test
	void kaorisReversalLeavesA4SecondCombatCooldownUnlessOneRuns() {
		ServerPlayer p = player("MxKaori");
		// A reversal with no combat cooldown running leaves one of 80 ticks (4 seconds).
		call(KaoriReversalCombatCooldownMixin.class, "jjku$applyCombatCooldownAfterReversal", p.m_9236_(), p, ci());
		assertEquals(80, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
		p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		// A shorter 10-tick combat cooldown put in its place survives the next reversal, so a
		// running one is left as it is rather than reset to 80.
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 10, 0));
		call(KaoriReversalCombatCooldownMixin.class, "jjku$applyCombatCooldownAfterReversal", p.m_9236_(), p, ci());
		assertEquals(10, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
	}

	@Test
	void inumakisCursedSpeechCooldownGrowsWithBrainDamageAndNeverShortens() {
		ServerPlayer p = player("MxInumaki");
		p.getPersistentData().m_128347_("skill", 305);
		// This is BRAIN_DAMAGE at amplifier 2 for 600 ticks. With it the handler gives 300 ticks
		// of COOLDOWN_TIME and 100 of COOLDOWN_TIME_COMBAT, and stores 200.0 under COOLDOWN_TICKS.
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 600, 2));
		call(InumakiCursedSpeechCooldownMixin.class, "jjku$ensureInumakiCooldown", p.m_9236_(), p, ci());
		assertEquals(300, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		assertEquals(100, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
		assertEquals(200.0, p.getPersistentData().m_128459_("COOLDOWN_TICKS"));
		p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		// A longer 400-tick cooldown already running is left unchanged by the next call, so the
		// handler only lengthens a cooldown and never shortens it.
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 400, 0));
		call(InumakiCursedSpeechCooldownMixin.class, "jjku$ensureInumakiCooldown", p.m_9236_(), p, ci());
		assertEquals(400, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
	}

	@Test
	void cooldownUsesCountTo2500AndTellThePlayerOnce() {
		ServerPlayer p = player("MxBurnout");
		// Starting one below 2500, a single call reaches 2500.
		addon(p).CooldownExp = 2499;
		call(CooldownTimeEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		assertEquals(2500.0, addon(p).CooldownExp);
		// Two more calls together add only one, ending at 2501, and the unlock message is sent
		// exactly once over all three calls.
		call(CooldownTimeEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		call(CooldownTimeEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		assertEquals(2501.0, addon(p).CooldownExp);
		assertEquals(1, game().chatOf(p).stream().filter("Now You Can Fully Unlock Burnout, Talk With Gojo"::equals).count());
	}

	@Test
	void aCopiedTechniqueNeedsYutaAndWithTheExtensionBecomesTheTechniqueFor5Minutes() {
		ServerPlayer p = player("MxYutaCopy");
		// A stack of two lets the test see whether a use consumes an item.
		ItemStack copy = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get(), 2);
		copy.m_41784_().m_128347_("skill", 1505);
		// Without the required technique and InfusedDomain the use is refused: the dont_use
		// message appears and the stack keeps both items.
		call(CopiedCursedTechniqueMixin.class, "execute", p.m_9236_(), 0.0, 64.0, 0.0, p, copy, ci());
		// The chat is compared with the string of the component built from the dont_use key. The
		// chat log doubles as the failure message.
		assertTrue(game().chatOf(p).contains(Component.m_237115_("jujutsu.message.dont_use").getString()), game().chatOf(p).toString());
		assertEquals(2, copy.m_41613_());

		// With PlayerCurseTechnique 5 and InfusedDomain set, the copy is used. The handler
		// cancels, sets both technique slots to 15, and starts a 6000-tick TimeLeft and
		// MANIFESTATION effect; 6000 / 20 = 300 seconds, the five minutes in the chat line.
		jjc(p).PlayerCurseTechnique = 5;
		addon(p).InfusedDomain = true;
		CallbackInfo ci = ci();
		call(CopiedCursedTechniqueMixin.class, "execute", p.m_9236_(), 0.0, 64.0, 0.0, p, copy, ci);
		assertTrue(ci.isCancelled());
		assertEquals(15.0, jjc(p).PlayerCurseTechnique);
		assertEquals(15.0, jjc(p).PlayerCurseTechnique2);
		assertEquals(6000.0, addon(p).TimeLeft);
		assertEquals(6000, duration(p, JujutsucraftaddonModMobEffects.MANIFESTATION.get()));
		// Only one item is consumed per use.
		assertEquals(1, copy.m_41613_());
		assertTrue(game().chatOf(p).stream().anyMatch(l -> l.startsWith("You are ") && l.endsWith(" for 5 minutes.")), game().chatOf(p).toString());
	}

	@Test
	void guardingGivesAGuardAndA2SecondGuardCooldownButNotDuringATechnique() {
		ServerPlayer p = player("MxGuard");
		// While CURSED_TECHNIQUE runs, guarding is cancelled and neither GUARD nor its cooldown is
		// applied.
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 100, 0));
		CallbackInfo busy = ci();
		call(GuardEffectStartedappliedProcedureMixin.class, "execute", p.m_9236_(), p, busy);
		assertTrue(busy.isCancelled());
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.GUARD.get()));
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()));
		p.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		// Once the technique effect is removed, guarding gives GUARD and a 40-tick (2-second)
		// guard cooldown.
		call(GuardEffectStartedappliedProcedureMixin.class, "execute", p.m_9236_(), p, ci());
		assertTrue(p.m_21023_(JujutsucraftModMobEffects.GUARD.get()));
		assertEquals(40, duration(p, JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()));
	}

	@Test
	void kusakabeWithoutTheExtensionIsCappedAtLevel2() {
		ServerPlayer p = player("MxKusakabe");
		jjc(p).PlayerCurseTechnique = 31;
		// For PlayerCurseTechnique 31 without InfusedDomain, levelGate maps the requested level 3
		// to 2. Once InfusedDomain is set, it passes 3 through.
		assertEquals(2.0, (Double) call(KusakabeExtensionTeleportMixin.class, "jjku$levelGate", 3.0, p.m_9236_(), 0.0, 64.0, 0.0, p));
		addon(p).InfusedDomain = true;
		assertEquals(3.0, (Double) call(KusakabeExtensionTeleportMixin.class, "jjku$levelGate", 3.0, p.m_9236_(), 0.0, 64.0, 0.0, p));
	}

	@Test
	void aMobDropsItsSimpleDomainWhenItSeesNoTarget() {
		Mob mob = mob(10);
		try {
			// The mob has a skill value, a cnt1 counter and SIMPLE_DOMAIN running, but no target.
			// The handler cancels, removes SIMPLE_DOMAIN and resets skill to 0.
			mob.getPersistentData().m_128347_("skill", 3107);
			mob.getPersistentData().m_128347_("cnt1", 21);
			mob.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 100, 1));
			assertTrue(run(KusakabeLineOfSightMixin.class, "jjku$stopWithoutSight", mob));
			assertFalse(mob.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
			assertEquals(0.0, mob.getPersistentData().m_128459_("skill"));
		} finally {
			// The cleanup call runs even when an assertion fails, so the mob does not stay in the
			// overworld for later tests.
			mob.m_146870_();
		}
	}

	@Test
	void rctFatigueFollowsItsRuleAndTheEnduranceNodeHalvesIt() {
		ServerPlayer p = player("MxFatigue");
		// rule returns the previous value, which the outer finally restores.
		int old = rule(JujutsucraftaddonModGameRules.JJKU_FATIGUE_RATE, 30);
		try {
			// With the rate at 30, a base fatigue of 20 becomes 30, and the rct_endurance node
			// halves that to 15.
			assertEquals(30, (Integer) call(RCTActiveMixin.class, "scaledFatigue", 20, p.m_9236_(), 0.0, 64.0, 0.0, p));
			addon(p).skillTreeNodes = "rct_endurance";
			assertEquals(15, (Integer) call(RCTActiveMixin.class, "scaledFatigue", 20, p.m_9236_(), 0.0, 64.0, 0.0, p));
			// With JJKU_DISABLE_RCT on, the base 20 comes back unscaled. The nested finally
			// restores that rule before the outer one restores the rate.
			boolean disabled = rule(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT, true);
			try {
				assertEquals(20, (Integer) call(RCTActiveMixin.class, "scaledFatigue", 20, p.m_9236_(), 0.0, 64.0, 0.0, p));
			} finally {
				rule(JujutsucraftaddonModGameRules.JJKU_DISABLE_RCT, disabled);
			}
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_FATIGUE_RATE, old);
		}
	}

	@Test
	void aPlayersBlackFlashChanceTriggersTheBlackFlashUnlessFatigued() {
		ServerPlayer p = player("MxBlackFlash");
		// With BFChance 1000 and the reworked rule off, the handler turns the incoming 0.998 into
		// 0.001.
		addon(p).BFChance = 1000;
		boolean old = rule(JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED, false);
		try {
			assertEquals(0.001, (Double) call(RangeAttackProcedureMixin.class, "injection", 0.998, p.m_9236_(), 0.0, 64.0, 0.0, p));
			// With FATIGUE_BLACK_FLASH running, the handler returns the incoming value unchanged.
			p.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.FATIGUE_BLACK_FLASH.get(), 100, 0));
			assertEquals(0.998, (Double) call(RangeAttackProcedureMixin.class, "injection", 0.998, p.m_9236_(), 0.0, 64.0, 0.0, p));
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_BLACK_FLASH_REWORKED, old);
		}
	}

	@Test
	void aWeakSimpleDomainEndsWhenItsTickConditionFailsAndCostsCursedEnergy() {
		ServerPlayer strong = player("MxSimpleStrong");
		// The strong player has SimpleDomainLevel 5 and a 101-tick domain. The handler cancels,
		// keeps the domain and lowers PlayerCursePowerChange by exactly 1 from the value read
		// before the call.
		addon(strong).SimpleDomainLevel = 5;
		strong.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 101, 1));
		double change = jjc(strong).PlayerCursePowerChange;
		assertTrue(run(SimpleDomainLogicMixin.class, "execute", strong));
		assertTrue(strong.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
		assertEquals(change - 1, jjc(strong).PlayerCursePowerChange);

		ServerPlayer weak = player("MxSimpleWeak");
		// The weak player keeps the default level and a 100-tick domain. The handler still
		// cancels, but removes SIMPLE_DOMAIN.
		weak.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 100, 1));
		assertTrue(run(SimpleDomainLogicMixin.class, "execute", weak));
		assertFalse(weak.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
	}

	@Test
	void jackpotKeepsAFastRctRunning() {
		ServerPlayer p = player("MxJackpot");
		// With PRESS_M set, the handler cancels the base tick, gives REVERSE_CURSED_TECHNIQUE at
		// amplifier 9 and clears PRESS_M.
		p.getPersistentData().m_128379_("PRESS_M", true);
		CallbackInfo ci = ci();
		call(JackpotEffectActiveTickMixin.class, "execute", p.m_9236_(), p, ci);
		assertTrue(ci.isCancelled());
		assertEquals(9, p.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()).m_19564_());
		assertFalse(p.getPersistentData().m_128471_("PRESS_M"));
		// Removes the effect this test added.
		p.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
	}

	@Test
	void theRoundDeerHeals2EveryTwentiethTickUnderRct() {
		Mob deer = mob(20);
		try {
			deer.m_21153_(10.0F);
			// The mob starts at 10 health under REVERSE_CURSED_TECHNIQUE.
			deer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 1000, 0));
			// Nineteen calls each cancel without healing; the twentieth call raises health from
			// 10.0 to 12.0.
			for (int i = 0; i < 19; i++)
				assertTrue(run(RoundDeerAIMixin.class, "execute", deer));
			assertEquals(10.0F, deer.m_21223_());
			run(RoundDeerAIMixin.class, "execute", deer);
			assertEquals(12.0F, deer.m_21223_());
		} finally {
			deer.m_146870_();
		}
	}

	@Test
	void wombProfusionLeavesNoUpwardKnockbackBehind() {
		ServerPlayer p = player("MxWomb");
		// A y_knockback of 3.0 is reset to 0.0 by the handler.
		p.getPersistentData().m_128347_("y_knockback", 3.0);
		call(WombProfusionActiveProcedureMixin.class, "jjkur$resetYKnockback", p.m_9236_(), p, ci());
		assertEquals(0.0, p.getPersistentData().m_128459_("y_knockback"));
	}

	@Test
	void traitSlotsAndAngelSlotsAreRefusedWhileOtherSlotsAreLeftToTheBaseTest() {
		ServerPlayer p = player("MxSlots");
		CallbackInfoReturnable<Boolean> free = cir();
		// With no trait set, slot 18 is not cancelled, which leaves the answer to the base test.
		call(ChangeTechniqueTestProcedureMixin.class, "jjku$allowTraitMoves", p.m_9236_(), 0.0, 64.0, 0.0, p, 1.0, 18.0, free);
		assertFalse(free.isCancelled());
		// With TraitCursedQueen set, the same slot is cancelled and answered false.
		addon(p).TraitCursedQueen = true;
		CallbackInfoReturnable<Boolean> queen = cir();
		call(ChangeTechniqueTestProcedureMixin.class, "jjku$allowTraitMoves", p.m_9236_(), 0.0, 64.0, 0.0, p, 1.0, 18.0, queen);
		assertFalse(queen.getReturnValue());
		assertTrue(queen.isCancelled());
		// With PlayerCurseTechnique 28, slot 15 is also cancelled and answered false.
		jjc(p).PlayerCurseTechnique = 28;
		CallbackInfoReturnable<Boolean> angel = cir();
		call(ChangeTechniqueTestProcedureMixin.class, "jjku$allowTraitMoves", p.m_9236_(), 0.0, 64.0, 0.0, p, 1.0, 15.0, angel);
		assertTrue(angel.isCancelled());
		assertFalse(angel.getReturnValue());
	}

	@Test
	void theInvertedSpearChainCountsAsAntiInfinity() {
		ServerPlayer p = player("MxChain");
		CallbackInfoReturnable<Boolean> bare = cir();
		// Empty-handed, the handler does not cancel, so the base answer stands.
		call(AntiInfinityProcedureMixin.class, "jujutsucraftaddon$recognizeInvertedSpearChain", p, bare);
		assertFalse(bare.isCancelled());
		// With an INVERTED_SPEAR_CHAIN in the main hand, the handler returns true.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.INVERTED_SPEAR_CHAIN.get()));
		CallbackInfoReturnable<Boolean> chain = cir();
		call(AntiInfinityProcedureMixin.class, "jujutsucraftaddon$recognizeInvertedSpearChain", p, chain);
		assertTrue(chain.getReturnValue());
		// Empties the main hand again afterwards.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
	}

	@Test
	void curseUsersOwnedByAPlayerMayBeAttacked() {
		ServerPlayer p = player("MxCurseUser");
		Mob mob = mob(30);
		try {
			// Both keys are set true, so the results below depend on the key and the argument
			// order, not on a missing tag value.
			CompoundTag tag = new CompoundTag();
			tag.m_128379_("CurseUser", true);
			tag.m_128379_("Other", true);
			// The same tag and key give false with the player passed before the mob and true with
			// the order swapped. Any other key, here Other, gives true.
			assertFalse((Boolean) call(CurseUserPvpLogicAttackMixin.class, "jjku$curseUserPlayersMayFight", tag, "CurseUser", p.m_9236_(), p, mob));
			assertTrue((Boolean) call(CurseUserPvpLogicAttackMixin.class, "jjku$curseUserPlayersMayFight", tag, "CurseUser", p.m_9236_(), mob, p));
			assertTrue((Boolean) call(CurseUserPvpLogicAttackMixin.class, "jjku$curseUserPlayersMayFight", tag, "Other", p.m_9236_(), p, mob));
		} finally {
			mob.m_146870_();
		}
	}

	@Test
	void anAddonAnimationTakesTheAttackAnimationOverFromTheBaseMod() {
		ServerPlayer p = player("MxAnim");
		CallbackInfo plain = ci();
		// Without ANIM_1 the attack event passes through; with ANIM_1 running, the handler cancels
		// it.
		call(PlayAnimationMixin.class, "onEntityAttackedMixin", new LivingAttackEvent(p, p.m_269291_().m_269264_(), 1.0F), plain);
		assertFalse(plain.isCancelled());
		p.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANIM_1.get(), 40, 0));
		CallbackInfo animated = ci();
		call(PlayAnimationMixin.class, "onEntityAttackedMixin", new LivingAttackEvent(p, p.m_269291_().m_269264_(), 1.0F), animated);
		assertTrue(animated.isCancelled());
	}

	@Test
	void withGojoOnlySixEyesOthersLoseTheirSixEyes() {
		ServerPlayer other = player("MxSixEyes");
		ServerPlayer gojo = player("MxGojo");
		jjc(gojo).PlayerCurseTechnique = 2;
		// Turns the rule on; the previous value is restored in finally.
		boolean old = rule(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES, true);
		try {
			// Each player gets SIX_EYES for 1000 ticks and one handler tick. Afterwards only the
			// player with PlayerCurseTechnique 2 still has it.
			for (ServerPlayer p : new ServerPlayer[] {other, gojo}) {
				p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), 1000, 0));
				call(SixEyesOnEffectActiveTickProcedureMixin.class, "execute", p.m_9236_(), 0.0, 64.0, 0.0, p, ci());
			}
			assertFalse(other.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()));
			assertTrue(gojo.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()));
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES, old);
		}
	}

	@Test
	void anUnroutedSkillEndsTheTechniqueInsteadOfRunningTheBaseTick() {
		ServerPlayer p = player("MxUnrouted");
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 100, 0));
		// With skill 1000, the handler cancels the base tick and removes CURSED_TECHNIQUE. Both
		// the has-check and the null lookup confirm the effect is gone.
		p.getPersistentData().m_128347_("skill", 1000);
		assertTrue(run(CursedTechniqueOnPotionActiveTick3ProcedureMixin.class, "execute", p));
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
		assertNull(p.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
	}
}
