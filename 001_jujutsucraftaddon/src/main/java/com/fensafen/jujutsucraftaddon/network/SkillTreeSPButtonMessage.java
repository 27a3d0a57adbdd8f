/*
 * Carries a button press from the skill point menu to the server and runs the upgrade, quest,
 * page, meditation or rebirth action picked by buttonID. The four ints go through buffer and the
 * FriendlyByteBuf constructor in the same order. handler runs handleButtonAction on the main
 * server thread with the sending player, and registerMessage registers the codec and handler
 * during common setup. The ids are not contiguous: 7 has no branch, and 9 and 10 follow 8.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ArmorUpgradeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CursedEnergyUpgradeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DamageUpgradeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.HealthUpgradeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MeditationOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RCTMasteryQuestProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SecondPageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SpeedUpgradeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.StartTrainProcedure;
import com.fensafen.jujutsucraftaddon.rebirth.RebirthSystemManager;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeSPMenu;

import java.util.HashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class SkillTreeSPButtonMessage {
	/**
	 * x, y and z come from the client. They gate every action by chunk and are passed as the
	 * position to every procedure except StartTrainProcedure and the rebirth call.
	 */
	private final int buttonID, x, y, z;

	/**
	 * The read order must match buffer's write order.
	 */
	public SkillTreeSPButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public SkillTreeSPButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(SkillTreeSPButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(SkillTreeSPButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// Queued so the procedures and rebirth run on the main server thread.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// With no sending player there is nobody to upgrade, so the press is dropped.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// Marked handled immediately, on the network thread.
		context.setPacketHandled(true);
	}

	/**
	 * Ids 0 to 2, 9 and 10 buy Health, Cursed Energy, Speed, Armor and Damage. 3 starts the spirit
	 * fight, 4 the RCT mastery quest, 5 opens the second page, 6 asks for a rebirth and 8 toggles
	 * meditation. Id 7 (binding vows) opens a client screen and has no server action.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = SkillTreeSPMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// Every branch is a plain if with a distinct id, so at most one action runs per press. Id
		// 7, or any id above 10, passes the chunk check and matches nothing.
		if (buttonID == 0) {
			HealthUpgradeProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 1) {
			CursedEnergyUpgradeProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 2) {
			SpeedUpgradeProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 3) {
			// Unlike its neighbours, this procedure gets only the player, with no world or
			// position.
			StartTrainProcedure.execute(entity);
		}
		if (buttonID == 4) {
			RCTMasteryQuestProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 5) {
			SecondPageProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 6) {
			// handleButtonAction accepts any Player, so the pattern narrows it to ServerPlayer for
			// the rebirth manager. A player of another type makes id 6 do nothing.
			if (entity instanceof ServerPlayer _player)
				RebirthSystemManager.tryPerformRebirth(_player);
		}
		if (buttonID == 8) {
			MeditationOnKeyPressedProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 9) {
			ArmorUpgradeProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 10) {
			DamageUpgradeProcedure.execute(world, x, y, z, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(SkillTreeSPButtonMessage.class, SkillTreeSPButtonMessage::buffer, SkillTreeSPButtonMessage::new, SkillTreeSPButtonMessage::handler);
	}
}
