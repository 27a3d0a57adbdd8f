/*
 * Checks that a failed enchain transfer frees Sukuna. A vessel player is made Sukuna's host with
 * cursed power and three fingers and linked to a holder through /enchain. The transfer-rate game
 * rule is set to 0, a transfer is armed by a packet sent as the vessel, and the vessel then hits a
 * mob. Exactly one SukunaNoShirtEntity must stand within 2 blocks, the fingers must be gone, the
 * failure line must be in chat, and the partner must be cleared. Cleanup restores the rule and the
 * Sukuna flag and removes the spawned mobs.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.EnchainTransferArmMessage;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sukuna's breakout (SukunaEnchainManager): an enchain transfer that fails frees Sukuna, who steps out of the vessel as a mob. */
class SukunaBreakoutTest {
	@Test
	void aFailedEnchainTransferLetsSukunaBreakOutOfHisVessel() {
		StandInGame game = StandInGame.start();
		ServerPlayer vessel = game.joinSecondPlayer("E8Vessel");
		ServerPlayer holder = game.joinSecondPlayer("E8Holder");
		vessel.m_6034_(1300.5D, 64.0D, 1300.5D);
		// The base mod's player variables are changed in place; the same object is read again
		// after the breakout, when its BodyItem must be empty.
		JujutsucraftModVariables.PlayerVariables base = vessel.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		base.flag_sukuna = true;
		base.PlayerCursePower = 100.0D;
		// Three fingers are stored, so the later emptiness check shows the failure took them all.
		base.BodyItem = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 3);
		GameRules.IntegerValue rate = game.overworld().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_ENCHAIN_TRANSFER_RATE);
		// The rule's current value is saved so the finally block can put it back for later tests.
		int oldRate = rate.m_46288_();
		LivingEntity target = JujutsucraftaddonModEntities.ADJUCHA.get().m_262496_(game.overworld(), new BlockPos(1303, 64, 1300), MobSpawnType.COMMAND);
		List<SukunaNoShirtEntity> broken = List.of();
		try {
			game.commandAs(vessel, "/enchain propose E8Holder");
			game.commandAs(holder, "/enchain accept");
			// The rate is set only after both enchain commands; at 0 the test expects the armed
			// transfer to fail.
			rate.m_151489_(0, game.server());
			ServerPlayer before = SimpleChannel.getLocalPlayer();
			// The packet goes out with the vessel as SimpleChannel's local player, and the
			// previous player is restored in a finally block so later sends are not attributed to
			// the vessel.
			SimpleChannel.setLocalPlayer(vessel);
			try {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new EnchainTransferArmMessage());
			} finally {
				SimpleChannel.setLocalPlayer(before);
			}
			game.tick(1);
			// Chat is cleared after arming, so the failure message checked below must come from
			// the attack.
			game.clearChat();
			game.attack(vessel, target);

			// The search runs right after the attack with no tick, so the breakout must happen
			// during the hit itself.
			broken = game.overworld().m_6443_(SukunaNoShirtEntity.class, vessel.m_20191_().m_82400_(2.0D), e -> true);
			assertEquals(1, broken.size(), game.chatOf(vessel).toString());
			assertTrue(base.BodyItem.m_41619_());
			assertTrue(game.chatOf(vessel).contains("Transfer FAILED! You lost ALL fingers and Sukuna broke free!"), game.chatOf(vessel).toString());
			// After the failure the addon's capability must hold an empty enchainPartner.
			assertEquals("", vessel.getCapability(com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).enchainPartner);
		} finally {
			rate.m_151489_(oldRate, game.server());
			base.flag_sukuna = false;
			target.m_146870_();
			broken.forEach(LivingEntity::m_146870_);
			game.tick(1);
		}
	}
}
