/*
 * Calls world-side mixin handlers on real players and spawned entities from the shared test game.
 * Each test then checks cancel flags, return values, effects, inventory, chat and advancements.
 * run mirrors the key-handler form (world, x, y, z, entity, ci) and reports a cancel. Spawned
 * entities get a distinct x per test and are passed to a cleanup call in finally blocks. Game
 * rules, the world's Sukuna marker and system properties are restored the same way.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.advancement;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.call;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.callOn;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.ci;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.cir;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.has;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.jjc;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.player;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mixins on the world: spawning, mobs and bosses, the Sukuna vessel, deaths, connections and the dev mixin gate. */
class WorldMixinsTest {
	private static <T extends Entity> T spawn(Supplier<EntityType<T>> type, int x) {
		ServerLevel level = game().overworld();
		// Entities spawn at y 64, z 5000, with the caller's x kept distinct per test so they do
		// not share a spot.
		return type.get().m_262496_(level, new BlockPos(x, 64, 5000), MobSpawnType.COMMAND);
	}

	private static boolean run(Class<?> mixin, String handler, Entity e) {
		CallbackInfo ci = ci();
		call(mixin, handler, e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e, ci);
		return ci.isCancelled();
	}

	@Test
	void theBaseSpawnChanceIsHalved() {
		// A chance of 1.0 comes back as 0.5.
		assertEquals(0.5, (Double) call(MobSpawning1Mixin.class, "modifyMobSpawnChance", 1.0));
	}

	@Test
	void withOnlyOneSukunaTheFirstVesselMarksTheWorldAndTheNextFirstFingerIsGivenBack() {
		ServerPlayer first = player("MxVesselOne");
		ServerPlayer second = player("MxVesselTwo");
		jjc(first).PlayerCurseTechnique = 21;
		jjc(second).PlayerCurseTechnique = 21;
		JujutsucraftaddonModVariables.MapVariables map = JujutsucraftaddonModVariables.MapVariables.get(first.m_9236_());
		// The saved marker is written back in the finally block, because MapVariables is shared
		// world state.
		double marker = map.Sukuna;
		boolean old = rule(JujutsucraftaddonModGameRules.JJKU_ONLY_ONE_SUKUNA, true);
		try {
			map.Sukuna = 0.0;
			// With the marker at 0, the first eater passes through and sets it to 1.0.
			assertFalse(run(SukunaFingerFoodEatenProcedureMixin.class, "execute", first));
			assertEquals(1.0, map.Sukuna);
			// The second eater is cancelled, gets the finger back (one in inventory) and is told
			// "You can't do this".
			assertTrue(run(SukunaFingerFoodEatenProcedureMixin.class, "execute", second));
			assertEquals(1, second.m_150109_().m_18947_(JujutsucraftModItems.SUKUNA_FINGER.get()));
			assertTrue(game().chatOf(second).contains("You can't do this"), game().chatOf(second).toString());
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_ONLY_ONE_SUKUNA, old);
			map.Sukuna = marker;
		}
	}

	@Test
	void aGetoUserKeepsTheSpiritBallsOnDeathWhileTheRuleIsOn() {
		ServerPlayer geto = player("MxGeto");
		ServerPlayer other = player("MxNotGeto");
		jjc(geto).PlayerCurseTechnique = 18;
		String clear = "clear @s jujutsucraft:cursed_spirit_ball";
		boolean old = rule(JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS, true);
		try {
			// The chat size is taken first, so an unchanged count shows that the clear command
			// produced no output.
			int getoLines = game().chatOf(geto).size();
			// For the Geto user, the handler returns 1 in place of running the command.
			assertEquals(1, (Integer) call(EntityDieClearCommandMixin.class, "jjku$skipGetoSpiritClearOnDeath", game().server().m_129892_(), geto.m_20203_(), clear));
			assertEquals(getoLines, game().chatOf(geto).size(), "the clear command did not run for Geto");
			int before = game().chatOf(other).size();
			// For the other player the command does run, and its output adds chat lines.
			call(EntityDieClearCommandMixin.class, "jjku$skipGetoSpiritClearOnDeath", game().server().m_129892_(), other.m_20203_(), clear);
			assertTrue(game().chatOf(other).size() > before, "the clear command ran for the other player");
		} finally {
			rule(JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS, old);
		}
	}

	@Test
	void gojosAiIsFrozenUnderTheBindingVowCooldown() {
		Mob frozen = spawn(JujutsucraftModEntities.GOJO_SATORU, 10);
		Mob free = spawn(JujutsucraftModEntities.GOJO_SATORU, 20);
		try {
			frozen.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get(), 200, 0));
			// Both calls cancel; they differ only in the effect each handler applies afterwards.
			assertTrue(run(AISatoruGojoProcedureMixin.class, "execute", frozen));
			assertTrue(run(AISatoruGojoProcedureMixin.class, "execute", free));
			assertFalse(frozen.m_21023_(MobEffects.f_19600_));
			// The unfrozen Gojo is expected to receive the effect at amplifier 29, while the
			// frozen one gets none.
			assertEquals(29, free.m_21124_(MobEffects.f_19600_).m_19564_());
		} finally {
			frozen.m_146870_();
			free.m_146870_();
		}
	}

	@Test
	void aStoppedAdminGojoBeamSkipsItsFlightTick() {
		Entity carrier = spawn(JujutsucraftModEntities.PURPLE, 30);
		try {
			CallbackInfo flying = ci();
			// Arguments are world, x, y, z, a null fourth argument, the carrier and ci.
			call(AdminGojoInfinityBeamCarrierTickMixin.class, "jjku$suppressHeldBeamTick", carrier.m_9236_(), 0.0, 64.0, 0.0, null, carrier, flying);
			assertFalse(flying.isCancelled());
			// This persistent flag alone switches the handler to cancelling.
			carrier.getPersistentData().m_128379_("jjku_admin_gojo_infinity_stopped", true);
			CallbackInfo stopped = ci();
			call(AdminGojoInfinityBeamCarrierTickMixin.class, "jjku$suppressHeldBeamTick", carrier.m_9236_(), 0.0, 64.0, 0.0, null, carrier, stopped);
			assertTrue(stopped.isCancelled());
		} finally {
			carrier.m_146870_();
		}
	}

	@Test
	void theInfinityTickIsSkippedWithoutAnEntity() {
		ServerPlayer p = player("MxInfinity");
		CallbackInfo none = ci();
		// A null entity cancels the tick; a real player lets it run.
		call(InfinityActiveTickProcedureMixin.class, "jjku$guardNullPVars", p.m_9236_(), null, none);
		assertTrue(none.isCancelled());
		CallbackInfo player = ci();
		call(InfinityActiveTickProcedureMixin.class, "jjku$guardNullPVars", p.m_9236_(), p, player);
		assertFalse(player.isCancelled());
	}

	@Test
	void aBossDomainExpiryIsLeftToTheBoss() {
		Mob boss = spawn(JujutsucraftaddonModEntities.VOID_DEVOURER_BOSS, 40);
		Mob gojo = spawn(JujutsucraftModEntities.GOJO_SATORU, 50);
		try {
			assertTrue(run(BossDomainExpiryBridgeMixin.class, "bossArena", boss));
			// Only the addon boss takes the expiry call; a base-mod Gojo passes through.
			assertFalse(run(BossDomainExpiryBridgeMixin.class, "bossArena", gojo));
		} finally {
			boss.m_146870_();
			gojo.m_146870_();
		}
	}

	@Test
	void aBlackFlashLoadedFromDiskIsDiscardedOnItsFirstTick() {
		Entity fresh = spawn(JujutsucraftModEntities.ENTITY_BLACK_FLASH, 60);
		Entity loaded = spawn(JujutsucraftModEntities.ENTITY_BLACK_FLASH, 70);
		try {
			// A cnt1 value already set is what marks this black flash as loaded from disk; the
			// fresh one has none.
			loaded.getPersistentData().m_128347_("cnt1", 5.0);
			CallbackInfo freshTick = ci();
			callOn(EntityBlackFlashEntityMixin.class, "jjku$discardLoadedTemporaryBlackFlash", fresh, freshTick);
			CallbackInfo loadedTick = ci();
			callOn(EntityBlackFlashEntityMixin.class, "jjku$discardLoadedTemporaryBlackFlash", loaded, loadedTick);
			assertFalse(freshTick.isCancelled());
			// The fresh entity stays in the world, and the loaded one is taken out on its first
			// tick.
			assertFalse(fresh.m_213877_());
			assertTrue(loadedTick.isCancelled());
			assertTrue(loaded.m_213877_());
		} finally {
			fresh.m_146870_();
			loaded.m_146870_();
		}
	}

	@Test
	void gamePacketsAreDroppedWhileTheConnectionIsStillLoggingIn() {
		ServerPlayer p = player("MxLogin");
		ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl() {
		};
		// Overriding this one Connection method to return the login listener is what makes the
		// connection look as if it is still logging in.
		Connection loggingIn = new Connection() {
			@Override
			public Object m_129538_() {
				return login;
			}
		};
		CallbackInfo duringLogin = ci();
		callOn(JjkuFixConnectionSendGuardMixin.class, "jjkurfix$dropGamePacketsDuringLogin", loggingIn, new ClientboundSetEntityMotionPacket(p), duringLogin);
		assertTrue(duringLogin.isCancelled());
		CallbackInfo inGame = ci();
		// A plain Connection passes the same packet through.
		callOn(JjkuFixConnectionSendGuardMixin.class, "jjkurfix$dropGamePacketsDuringLogin", new Connection(), new ClientboundSetEntityMotionPacket(p), inGame);
		assertFalse(inGame.isCancelled());
	}

	@Test
	void summoningMahoragaWithAFullyAdaptedWheelAfterTheBathRitualGrantsSaveMeMahoraga() {
		ServerPlayer ready = player("MxRitualDone");
		ServerPlayer early = player("MxRitualEarly");
		// The advancement is registered first, so awarding it can succeed.
		advancement("jujutsucraftaddon:save_me_mahoraga");
		for (ServerPlayer p : new ServerPlayer[] {ready, early}) {
			award(p, "jujutsucraftaddon:bath_ritual");
			ItemStack wheel = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
			// Only a wheel at exactly 100 for skill205 counts; 99 must not grant the advancement.
			wheel.m_41784_().m_128347_("skill205", p == ready ? 100.0 : 99.0);
			p.m_8061_(EquipmentSlot.HEAD, wheel);
			call(SummonMahoragaProcedureMixin.class, "checkAdvancement", p.m_9236_(), 0.0, 64.0, 0.0, p, ci());
		}
		assertTrue(has(ready, "jujutsucraftaddon:save_me_mahoraga"));
		assertFalse(has(early, "jujutsucraftaddon:save_me_mahoraga"));
	}

	@Test
	void aStunnedPlanksSteveCannotStartAnAction() {
		Mob steve = spawn(JujutsucraftaddonModEntities.PLANKS_STEVE, 80);
		try {
			steve.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 40, 0));
			CallbackInfoReturnable<Boolean> start = cir();
			// The gate returns false, cancelled, while STUN is on the entity.
			call(PlanksSteveLogicStartMixin.class, "jjkur$planksStevePhysicalGate", steve, start);
			assertTrue(start.isCancelled());
			assertFalse(start.getReturnValue());
		} finally {
			steve.m_146870_();
		}
	}

	@Test
	void theDevGateLoadsTheCaptureMixinsOnlyWhenTheirPropertiesAreSet() {
		// Both properties are saved up front, and restored through restore in the finally block.
		String capture = System.getProperty("jjkur.autocapture");
		String hidden = System.getProperty("jjkur.a144hiddenCapture");
		WoodDevMixinGate gate = new WoodDevMixinGate();
		String pkg = "com.fensafen.jujutsucraftaddon.mixins.";
		try {
			System.clearProperty("jjkur.autocapture");
			System.clearProperty("jjkur.a144hiddenCapture");
			// With both properties cleared, the probe mixin applies and the capture mixins do not.
			assertTrue(gate.shouldApplyMixin("net.minecraft.world.entity.Entity", pkg + "NanRotationProbeMixin"));
			assertFalse(gate.shouldApplyMixin("x", pkg + "WoodDevRenderMixin"));
			assertFalse(gate.shouldApplyMixin("x", pkg + "UroHiddenCaptureWindowMixin"));
			CallbackInfo layers = ci();
			call(WoodDevRenderMixin.class, "wood$skipTestRig", null, layers);
			assertFalse(layers.isCancelled());

			System.setProperty("jjkur.a144hiddenCapture", "true");
			// The hidden-capture property enables only the Uro capture window mixin.
			assertTrue(gate.shouldApplyMixin("x", pkg + "UroHiddenCaptureWindowMixin"));

			// An autocapture value enables the wood render, tick and domain-started mixins and
			// disables the probe.
			System.setProperty("jjkur.autocapture", "wood:domain");
			assertTrue(gate.shouldApplyMixin("x", pkg + "WoodDevRenderMixin"));
			assertTrue(gate.shouldApplyMixin("x", pkg + "WoodTickMixin"));
			assertTrue(gate.shouldApplyMixin("x", pkg + "DomainExpansionEffectStartedMixin"));
			assertFalse(gate.shouldApplyMixin("x", pkg + "NanRotationProbeMixin"));
			CallbackInfo capturing = ci();
			call(WoodDevRenderMixin.class, "wood$skipTestRig", null, capturing);
			// While capturing, the render handler cancels the test rig.
			assertTrue(capturing.isCancelled());
		} finally {
			restore("jjkur.autocapture", capture);
			restore("jjkur.a144hiddenCapture", hidden);
		}
	}

	/**
	 * A null original means the property was unset, so it is cleared rather than set.
	 */
	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
