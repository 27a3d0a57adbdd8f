/*
 * Checks two behaviours of technique 38. A fall-damage hit must be refused and leave health
 * unchanged. A Thin Ice cast must raise a sky plane and then break it. The cast is replayed
 * without the base procedure: the skill, cnt6 and PRESS_Z keys are set in persistent data, then
 * the mixin's hooks are called by reflection for chosen cnt1 steps. Step 1 creates the plane,
 * found by its owner id. Step 11 moves it to BREAKING.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.mixins.UroThinIceVisualMixin;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Uro (Takako) kit: the sky-manipulation user takes no fall damage; a Thin Ice cast raises its plane and breaks it. */
class UroKitTest {
	@Test
	void anUroUserTakesNoFallDamage() {
		StandInGame game = StandInGame.start();
		ServerPlayer uro = game.player();
		KitTestSupport.technique(game, 38);
		try {
			float health = uro.m_21223_();
			// hurt returning false shows the hit was refused outright. Health is compared too, in
			// case damage was applied anyway.
			assertFalse(uro.m_6469_(uro.m_269291_().m_269079_(DamageTypes.f_268671_), 6.0F));
			assertEquals(health, uro.m_21223_(), 0.001F);
		} finally {
			KitTestSupport.technique(game, 0);
		}
	}

	@Test
	void aThinIceCastRaisesItsPlaneAndBreaksItOnTheStrike() throws ReflectiveOperationException {
		StandInGame game = StandInGame.start();
		ServerPlayer uro = game.player();
		KitTestSupport.technique(game, 38);
		try {
			// These keys are the state the hooks read. skill, cnt6 and PRESS_Z stay fixed while
			// only cnt1 advances.
			uro.getPersistentData().m_128347_("skill", 3810);
			uro.getPersistentData().m_128347_("cnt6", 5);
			uro.getPersistentData().m_128379_("PRESS_Z", true);
			thinIceStep(uro, 1);
			UroSkySurfaceEntity plane = game.overworld().m_6443_(UroSkySurfaceEntity.class, uro.m_20191_().m_82400_(8),
					surface -> surface.ownerId() == uro.m_19879_()).get(0);
			assertEquals(32F, plane.surfaceWidth(), 0.001F);
			// Jumps straight to step 11, where the plane must be BREAKING with 10 hold ticks.
			thinIceStep(uro, 11);
			assertEquals(UroSkySurfaceEntity.BREAKING, plane.phase());
			assertEquals(10, plane.tibHoldTicks());
		} finally {
			// Resets skill to 0 so later ticks do not keep replaying the cast.
			uro.getPersistentData().m_128347_("skill", 0);
			KitTestSupport.technique(game, 0);
		}
	}

	/** One step (cnt1) of the base mod's Thin Ice procedure, with the HEAD and TAIL hooks the applied mixin adds around it. */
	private static void thinIceStep(ServerPlayer uro, double step) throws ReflectiveOperationException {
		// Sets the step counter the hooks read before they run.
		uro.getPersistentData().m_128347_("cnt1", step);
		// Calls begin before track, in the same order the HEAD and TAIL hooks run.
		for (String hook : new String[] {"begin", "track"}) {
			Method m = UroThinIceVisualMixin.class.getDeclaredMethod(hook, LevelAccessor.class, double.class, double.class,
					double.class, Entity.class, CallbackInfo.class);
			// The hooks are not reachable from here, so access is forced. They are static, so
			// invoke takes null as its receiver.
			m.setAccessible(true);
			m.invoke(null, uro.m_9236_(), uro.m_20185_(), uro.m_20186_(), uro.m_20189_(), uro, new CallbackInfo("execute", true));
		}
	}
}
