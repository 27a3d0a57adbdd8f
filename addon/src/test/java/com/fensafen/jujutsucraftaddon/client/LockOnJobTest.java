package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** While the lock-on key is held (MovementLockOn → LockOnHandler), the view turns to the living entity nearest the crosshair. */
class LockOnJobTest {
	@AfterEach
	void closeTheScreen() {
		JobSteps.closeScreen();
	}

	@Test
	void theLockOnKeyTurnsTheViewToTheTarget() {
		StandInGame game = JobSteps.game();
		LocalPlayer me = game.localPlayer();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(me);
		// Zeroed first, so the value asserted after the key press depends only on where the target
		// stands.
		me.m_146922_(0.0F);
		me.m_146926_(0.0F);
		Skeleton target = EntityType.f_20524_.m_20615_(me.m_9236_());
		// Two blocks to the side and six ahead, well inside range.
		target.m_6034_(me.m_20185_() + 2.0D, me.m_20186_(), me.m_20189_() + 6.0D);
		me.m_9236_().standInAdd(target);
		try {
			game.key("z_target_key");
			assertEquals(target.m_19879_(), vars.lockOnCapability.getTargetEntityId());
			// -18.43 is -atan(2/6) in degrees, the turn toward a target 2 across and 6 ahead; the
			// 0.01 tolerance covers float rounding.
			assertEquals(-18.43F, me.m_146908_(), 0.01F);
		} finally {
			me.m_9236_().standInRemove(target);
			// Set back to -1, the value the second test reads as nothing locked, so no lock
			// carries into other tests.
			vars.lockOnCapability.setTargetEntityId(-1);
			me.m_146922_(0.0F);
			me.m_146926_(0.0F);
		}
	}

	@Test
	void nothingBeyond32BlocksIsLocked() {
		StandInGame game = JobSteps.game();
		LocalPlayer me = game.localPlayer();
		JujutsucraftaddonModVariables.PlayerVariables vars = JobSteps.vars(me);
		me.m_146922_(0.0F);
		Skeleton far = EntityType.f_20524_.m_20615_(me.m_9236_());
		// Forty blocks straight ahead, past the range, so the id must stay -1 and the value must
		// stay at the zero set above.
		far.m_6034_(me.m_20185_(), me.m_20186_(), me.m_20189_() + 40.0D);
		me.m_9236_().standInAdd(far);
		try {
			game.key("z_target_key");
			assertEquals(-1, vars.lockOnCapability.getTargetEntityId());
			assertEquals(0.0F, me.m_146908_());
		} finally {
			me.m_9236_().standInRemove(far);
		}
	}
}
