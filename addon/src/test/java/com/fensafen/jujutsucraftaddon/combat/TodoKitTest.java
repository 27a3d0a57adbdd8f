/*
 * Checks that a Vibraslap use by a technique-20 player swaps his z position with that of the mob
 * in front of him, then restores technique, hand, position and mob.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Todo kit: Boogie Woogie, a Vibraslap clap of a technique-20 user swaps him with the mob he looks at. */
class TodoKitTest {
	@Test
	void aVibraslapClapSwapsTodoWithTheMobHeLooksAt() {
		StandInGame game = StandInGame.start();
		ServerPlayer todo = game.player();
		KitTestSupport.technique(game, 20);
		// Yaw 0 faces +z, so the mob spawned at z 25 is straight ahead of the player at z 20.5.
		todo.m_7678_(20.5D, 64.0D, 20.5D, 0.0F, 0.0F);
		LivingEntity mob = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 20, 25);
		try {
			game.use("jujutsucraftaddon:vibraslap");
			// After the swap the player has the mob's z of 25.5, and the mob has the player's old
			// 20.5.
			assertEquals(25.5D, todo.m_20189_(), 0.001D);
			assertEquals(20.5D, mob.m_20189_(), 0.001D);
		} finally {
			KitTestSupport.technique(game, 0);
			todo.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			todo.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
			mob.m_146870_();
		}
	}
}
