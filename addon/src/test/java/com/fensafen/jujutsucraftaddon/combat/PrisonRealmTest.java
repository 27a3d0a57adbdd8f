package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.entity.PrisonRealmSealEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.PrisonRealmSeal;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Prison Realm: used on a mob or a player, the cube grabs it and, when the seal closes, holds it (a player in their room of the prison_realm dimension). */
class PrisonRealmTest {
	@Test
	void thePrisonRealmSealsAPlayerInTheRealmAndSneakUsingTheCubeFreesThem() {
		StandInGame game = StandInGame.start();
		ServerPlayer holder = game.player();
		ServerPlayer target = game.joinSecondPlayer("R17Sealed");
		holder.m_6034_(5200.5D, 64.0D, 5200.5D);
		target.m_6034_(5202.5D, 64.0D, 5200.5D);
		holder.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.PRISON_REALM.get()));
		try {
			// CONSUME means the use was accepted. The 275 ticks give the seal time to close.
			// assertSame checks that the target's level is the prison dimension's level instance
			// itself, not just an equal one.
			assertEquals(InteractionResult.CONSUME, game.useOn(holder, target));
			game.tick(275);
			assertSame(game.server().m_129880_(PrisonRealmSeal.DIMENSION), target.m_9236_());
			assertTrue(game.chatOf(target).contains("You have been sealed in the Prison Realm."), game.chatOf(target).toString());

			// the cube lies where the target stood: the holder walks there and picks it up, which frees no one
			holder.m_6034_(5202.5D, 64.0D, 5200.5D);
			// The pickup goes through the game's command handler, and one tick lets the collection
			// happen. The asserts below show that holding the cube again does not release anyone.
			game.handle("pickup jujutsucraftaddon:prison_realm");
			game.tick(1);
			assertSame(game.server().m_129880_(PrisonRealmSeal.DIMENSION), target.m_9236_());
			assertTrue(holder.m_21205_().m_150930_(JujutsucraftaddonModItems.PRISON_REALM.get()), holder.m_21205_().toString());
			// The release path is using the held cube while sneaking. The check is that the
			// target's level is the overworld instance again.
			holder.m_20260_(true);
			game.useHeld();
			assertSame(game.overworld(), target.m_9236_());
		} finally {
			holder.m_20260_(false);
			holder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			holder.m_6034_(0.5D, 64.0D, 0.5D);
		}
	}

	@Test
	void aTypedKillStillKillsASealedPlayer() {
		StandInGame game = StandInGame.start();
		ServerPlayer target = game.joinSecondPlayer("R27Killed");
		// Op level 2 lets the sealed player run /kill as the sender. The test shows that the seal
		// does not block that death.
		game.server().m_6846_().op(target.m_36316_(), 2);
		// Seals at once, with no cube and no 275-tick wait. The crater test passes true and
		// expects a hole; here false is passed.
		PrisonRealmSeal.finishQuestSeal(target, false);
		try {
			assertTrue(PrisonRealmSeal.isSealed(target));
			game.handle("as R27Killed /kill");
			assertTrue(target.m_21224_());
		} finally {
			// respawn returns the new player object, so that object, not the dead one, is released
			// to 0.5, 64, 0.5 in the overworld.
			PrisonRealmSeal.releaseQuest(game.respawn(target), game.overworld(), new Vec3(0.5D, 64.0D, 0.5D));
		}
	}

	@Test
	void aQuestSealOnGojoLeavesACraterWhereHeStood() {
		StandInGame game = StandInGame.start();
		ServerPlayer target = game.joinSecondPlayer("R34Crater");
		target.m_6034_(5300.5D, 64.0D, 5300.5D);
		// The block just under the target's feet: y 63 under a player standing at y 64.
		BlockPos below = new BlockPos(5300, 63, 5300);
		PrisonRealmSeal.finishQuestSeal(target, true);
		try {
			// The block under where he stood must now be air.
			assertTrue(game.overworld().m_8055_(below).m_60795_());
		} finally {
			PrisonRealmSeal.releaseQuest(target, game.overworld(), new Vec3(0.5D, 64.0D, 0.5D));
			// Refills every block of the box from -3 to 3 in x and z and from -2 to 0 in y around
			// below, which is 7 × 7 × 3 = 147 blocks.
			for (BlockPos p : BlockPos.m_121940_(below.m_7918_(-3, -2, -3), below.m_7918_(3, 0, 3)))
				game.overworld().m_46597_(p, Blocks.f_50069_.m_49966_());
		}
	}

	@Test
	void thePrisonRealmSealsAMob() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		LivingEntity mob = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), 1, 3);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftaddonModItems.PRISON_REALM.get()));
		try {
			assertEquals(InteractionResult.CONSUME, game.useOn(player, mob));
			// An empty main hand shows that the cube left the player on use.
			assertTrue(player.m_21205_().m_41619_());
			// Exactly one seal entity must exist within 8 blocks of the mob's box while the seal
			// is closing.
			assertEquals(1, game.overworld().m_6443_(PrisonRealmSealEntity.class, mob.m_20191_().m_82400_(8.0D), e -> true).size());
			game.tick(275);
			assertTrue(mob.m_213877_());
			// Looks within 3 blocks of the mob's last box for dropped stacks of the cube item
			// only.
			List<ItemEntity> cubes = game.overworld().m_6443_(ItemEntity.class, mob.m_20191_().m_82400_(3.0D),
					e -> e.m_32055_().m_41720_() == JujutsucraftaddonModItems.PRISON_REALM.get());
			assertEquals(1, cubes.size());
			// The dropped cube records which entity it holds, as a UUID under SealedUUID.
			assertEquals(mob.m_20148_(), cubes.get(0).m_32055_().m_41783_().m_128342_("SealedUUID"));
			// Removes the dropped cube so it does not linger after the test.
			cubes.get(0).m_146870_();
		} finally {
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			mob.m_146870_();
		}
	}
}
