/*
 * Carries a button press from the race change menu to the server and runs the race procedure
 * chosen by buttonID. The four ints are written by buffer and read by the FriendlyByteBuf
 * constructor in the same order. handler queues handleButtonAction on the main server thread with
 * the sender, and registerMessage registers the codec and handler during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.RaceChangerCursedSpiritProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RaceChangerSorcererProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RaceChangerVesselProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;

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
public class RaceChangeButtonMessage {
	/**
	 * The coordinates come from the client and only gate the action by chunk. The race procedures
	 * receive just the world and the player.
	 */
	private final int buttonID, x, y, z;

	/**
	 * The field order here must match buffer's write order exactly.
	 */
	public RaceChangeButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public RaceChangeButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(RaceChangeButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(RaceChangeButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// A null sender means no player sent the packet, so nothing runs.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// The packet is marked handled immediately. The queued work runs afterwards on the main
		// thread.
		context.setPacketHandled(true);
	}

	/**
	 * 0 makes the player a Cursed Spirit, 1 a Jujutsu Sorcerer and 2 an Incarnated Sorcerer.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = RaceChangeMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// The branches are exclusive and at most one runs. Any id other than 0, 1 or 2, such as 3,
		// passes the chunk check and has no effect.
		if (buttonID == 0) {
			RaceChangerCursedSpiritProcedure.execute(world, entity);
		}
		if (buttonID == 1) {
			RaceChangerSorcererProcedure.execute(world, entity);
		}
		if (buttonID == 2) {
			RaceChangerVesselProcedure.execute(world, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(RaceChangeButtonMessage.class, RaceChangeButtonMessage::buffer, RaceChangeButtonMessage::new, RaceChangeButtonMessage::handler);
	}
}
