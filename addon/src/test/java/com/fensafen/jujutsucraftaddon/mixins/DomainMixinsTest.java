/*
 * Checks the domain-expansion mixin handlers by calling them directly on players: the mastery
 * gate, the protected-region and Jackpot refusals, the barrierless counter, the compressed-domain
 * radius and the effect granted with a domain. A refused start shows in three ways: the
 * CallbackInfo is cancelled, DOMAIN_EXPANSION is gone from the player, and a chat line or
 * audit-log entry records why. The protected region a test adds is removed in a finally block.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.addon;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.award;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.call;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.ci;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.game;
import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.has;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.jjc;
import static com.fensafen.jujutsucraftaddon.mixins.MixinCall.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The domain mixins: who may open a domain, where, and what a domain start counts. */
class DomainMixinsTest {
	/**
	 * Builds a fresh 600-tick (30-second) DOMAIN_EXPANSION at amplifier 0. Tests add it again
	 * after each refusal because a refusal strips it.
	 */
	private static MobEffectInstance domain() {
		return new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 600, 0);
	}

	@Test
	void withoutDomainMasteryTheDomainIsStrippedAndLogged() {
		ServerPlayer p = player("MxNoMastery");
		p.m_7292_(domain());
		CallbackInfo started = ci();
		// Without mastery, both the effect-start handler and the ChimeraShadowGarden gate cancel.
		// The effect is stripped, and each refusal leaves its own audit-log action under this
		// player's name.
		call(DomainExpansionEffectStartedMixin.class, "execute", p, started);
		assertTrue(started.isCancelled());
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
		CallbackInfo chimera = ci();
		call(ChimeraShadowGardenMixin.class, "jjku$gate", p.m_9236_(), 0.0, 64.0, 0.0, p, chimera);
		assertTrue(chimera.isCancelled());
		assertTrue(JjkuAuditLog.forPlayer("MxNoMastery").stream().anyMatch(e -> "DE_EFFECT_STRIPPED".equals(e.action)));
		assertTrue(JjkuAuditLog.forPlayer("MxNoMastery").stream().anyMatch(e -> "MEGUMI_DE_DENIED".equals(e.action)));

		// After the mastery advancement is awarded, the same calls pass and the effect stays.
		award(p, "jujutsucraft:mastery_domain_expansion");
		p.m_7292_(domain());
		CallbackInfo allowed = ci();
		call(DomainExpansionEffectStartedMixin.class, "execute", p, allowed);
		CallbackInfo chimeraAllowed = ci();
		call(ChimeraShadowGardenMixin.class, "jjku$gate", p.m_9236_(), 0.0, 64.0, 0.0, p, chimeraAllowed);
		assertFalse(allowed.isCancelled());
		assertFalse(chimeraAllowed.isCancelled());
		assertTrue(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
	}

	@Test
	void noDomainOpensInsideAProtectedRegion() {
		ServerPlayer p = player("MxSafeZone");
		// The region spans x and z 2990 to 3010 and y 0 to 255, so the position 3000.5, 64, 3000.5
		// lies inside. The region is named after the player and removed by that name in finally.
		p.m_6034_(3000.5, 64.0, 3000.5);
		ProtectedRegionRegistry.add(new ProtectedRegionRegistry.ProtectedRegion("MxSafeZone",
				p.m_9236_().m_46472_().m_135782_(), new BlockPos(2990, 0, 2990), new BlockPos(3010, 255, 3010)));
		try {
			p.m_7292_(domain());
			CallbackInfo barrier = ci();
			// The barrier handler refuses here and strips the effect. The effect is added again
			// before the effect-start handler so its check is meaningful too.
			call(DomainExpansionCreateBarrierProcedureMixin.class, "execute", p.m_9236_(), 3000.5, 64.0, 3000.5, p, barrier);
			assertTrue(barrier.isCancelled());
			assertFalse(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

			p.m_7292_(domain());
			CallbackInfo started = ci();
			call(DomainExpansionEffectStartedappliedProcedureMixin.class, "execute", p, started);
			assertTrue(started.isCancelled());
			assertFalse(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			assertTrue(game().chatOf(p).contains("⚠ Domains are disabled inside safe zones."), game().chatOf(p).toString());
		} finally {
			ProtectedRegionRegistry.remove("MxSafeZone");
		}
	}

	@Test
	void hakariCannotOpenADomainDuringJackpot() {
		ServerPlayer p = player("MxHakari");
		JujutsucraftModVariables.PlayerVariables vars = jjc(p);
		// PlayerCurseTechnique 29 together with JACKPOT is refused with its own chat message.
		vars.PlayerCurseTechnique = 29;
		p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.JACKPOT.get(), 200, 0));
		p.m_7292_(domain());
		CallbackInfo started = ci();
		call(DomainExpansionEffectStartedappliedProcedureMixin.class, "execute", p, started);
		assertTrue(started.isCancelled());
		assertFalse(p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
		assertTrue(game().chatOf(p).contains("You cannot use Domain Expansion during Jackpot."), game().chatOf(p).toString());
	}

	@Test
	void domainStartsCountUpTo200ThenGrantTheBarrierlessAdvancement() {
		ServerPlayer p = player("MxBarrierless");
		// Starting at 199, one start reaches 200 without the advancement. The next start leaves
		// the count at 200 and grants barrierless_domain_perfected, so the count stops at 200 and
		// the grant comes on the start after reaching it.
		addon(p).BarrierlessCount = 199;
		call(DomainExpansionEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		assertEquals(200.0, addon(p).BarrierlessCount);
		assertFalse(has(p, "jujutsucraftaddon:barrierless_domain_perfected"));
		call(DomainExpansionEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		assertEquals(200.0, addon(p).BarrierlessCount);
		assertTrue(has(p, "jujutsucraftaddon:barrierless_domain_perfected"));
	}

	@Test
	void aCompressedDomainShrinksTheRadiusTo12OnlyWhileItsBarrierIsBuilt() {
		ServerPlayer p = player("MxCompressed");
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(p.m_9236_());
		// Keeps the radius from before the call, to check that the restore handler brings it back.
		double radius = map.DomainExpansionRadius;
		// With DomainType 1, the barrier handler sets the shared radius to 12 without cancelling.
		addon(p).DomainType = 1;
		CallbackInfo barrier = ci();
		call(DomainExpansionCreateBarrierProcedureMixin.class, "execute", p.m_9236_(), 0.5, 64.0, 0.5, p, barrier);
		assertFalse(barrier.isCancelled());
		assertEquals(12.0, map.DomainExpansionRadius);
		// The restore handler, reusing the same CallbackInfo, puts the saved radius back and
		// removes the jjkuRadiusBackup key from persistent data.
		call(DomainExpansionCreateBarrierProcedureMixin.class, "jjkur$restoreCompressRadius", p.m_9236_(), 0.5, 64.0, 0.5, p, barrier);
		assertEquals(radius, map.DomainExpansionRadius);
		assertFalse(p.getPersistentData().m_128441_("jjkuRadiusBackup"));
	}

	@Test
	void hourCinderellaComesWithTheDomainOfTheSecondTechnique20() {
		ServerPlayer p = player("MxCinderella");
		// With PlayerCurseTechnique2 at 20, a domain start gives HOUR_CINDERELLA for 100 ticks (5
		// seconds).
		jjc(p).PlayerCurseTechnique2 = 20;
		call(DomainExpansionEffectStartedappliedProcedureMixin.class, "execute", p, ci());
		assertEquals(100, p.m_21124_(JujutsucraftaddonModMobEffects.HOUR_CINDERELLA.get()).m_19557_());
	}
}
