/*
 * Transports a Quest7Menu button press as an id and a block position, serialised as four ints in a
 * fixed order. handler runs the press on the server thread for the player who sent it, and only id
 * 1 leads to an action. registerMessage hooks the encoder, decoder and handler into the mod's
 * channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ResetHistoryProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest7Menu;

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
public class Quest7ButtonMessage {
	/**
	 * x, y and z serve only the loaded-chunk check before the action.
	 */
	private final int buttonID, x, y, z;

	public Quest7ButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	/**
	 * Builds a message to send; buffer then writes these four values in this order.
	 */
	public Quest7ButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(Quest7ButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(Quest7ButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// With no sending player, the press is discarded.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// The packet is marked handled at once; the queued work still runs later on the server
		// thread.
		context.setPacketHandled(true);
	}

	/**
	 * 1 resets the story progress. Id 0 (Continue) has no server action: nothing in the mod says
	 * what it does.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = Quest7Menu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// Id 0 and any unknown id end here without effect.
		if (buttonID == 1) {
			ResetHistoryProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(Quest7ButtonMessage.class, Quest7ButtonMessage::buffer, Quest7ButtonMessage::new, Quest7ButtonMessage::handler);
	}
}
