/*
 * Carries one key event from client to server and, for type 0, runs the damage-display key
 * procedure for the sender. handler queues pressAction onto the main thread. pressAction returns
 * early for a null sender or for one standing in an unloaded chunk.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.DisplayDamageOnKeyPressedProcedure;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class DisplayDamageMessage {
	/**
	 * Two ints go on the wire, type then pressedms; buffer and the buffer constructor must keep
	 * that order.
	 */
	int type, pressedms;

	public DisplayDamageMessage(int type, int pressedms) {
		this.type = type;
		this.pressedms = pressedms;
	}

	public DisplayDamageMessage(FriendlyByteBuf buffer) {
		this.type = buffer.readInt();
		this.pressedms = buffer.readInt();
	}

	public static void buffer(DisplayDamageMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.type);
		buffer.writeInt(message.pressedms);
	}

	/**
	 * The packet is marked handled straight away, before the queued work runs.
	 */
	public static void handler(DisplayDamageMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			pressAction(context.getSender(), message.type, message.pressedms);
		});
		context.setPacketHandled(true);
	}

	public static void pressAction(Player entity, int type, int pressedms) {
		if (entity == null)
			return;
		Level world = entity.m_9236_();
		// security measure to prevent arbitrary chunk generation
		if (!world.m_46805_(entity.m_20183_()))
			return;
		// Type 0 is the only value acted on; any other value falls through with no effect.
		if (type == 0) {
			DisplayDamageOnKeyPressedProcedure.execute(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(DisplayDamageMessage.class, DisplayDamageMessage::buffer, DisplayDamageMessage::new, DisplayDamageMessage::handler);
	}
}
