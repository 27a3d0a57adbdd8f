/*
 * Carries a button press from the skill tree menu to the server, where buttonID picks one of three
 * quest procedures. buffer and the FriendlyByteBuf constructor write and read buttonID, x, y and z
 * in the same order. handler queues handleButtonAction on the main server thread with the sending
 * player, and registerMessage registers all three during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.Level1QuestProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level2QuestProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level3QuestProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeMenu;

import java.util.HashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class SkillTreeButtonMessage {
	/**
	 * The coordinates come from the client and serve only as a chunk gate. The quest procedures
	 * take just the player.
	 */
	private final int buttonID, x, y, z;

	/**
	 * Reads must mirror buffer's writes one for one, or every later value shifts.
	 */
	public SkillTreeButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public SkillTreeButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(SkillTreeButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(SkillTreeButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The work runs later on the main server thread, not on the network thread that decoded
		// the packet.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// A null sender means there is no player to apply the quest to, so the press is
			// ignored.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// Handled is set right away, before the queued work runs.
		context.setPacketHandled(true);
	}

	/**
	 * Ids 0 to 2 unlock the Warrior fist levels 1 to 3.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = SkillTreeMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// The ids are exclusive, so one press runs at most one procedure. Ids outside 0 to 2, such
		// as 3, pass the chunk check and do nothing.
		if (buttonID == 0) {
			Level1QuestProcedure.execute(entity);
		}
		if (buttonID == 1) {
			Level2QuestProcedure.execute(entity);
		}
		if (buttonID == 2) {
			Level3QuestProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(SkillTreeButtonMessage.class, SkillTreeButtonMessage::buffer, SkillTreeButtonMessage::new, SkillTreeButtonMessage::handler);
	}
}
