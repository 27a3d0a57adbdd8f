package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.item.LockItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-bound request to unlock the next CT or clan save slot. Drives the
 * same unlock flow as the LockItem ({@link LockItem#unlock}) without needing
 * the item.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SaveSlotUnlockMessage {

	/** {@code true} = unlock a clan slot, {@code false} = unlock a CT slot. */
	private final boolean clan;

	public SaveSlotUnlockMessage(boolean clan) {
		this.clan = clan;
	}

	public SaveSlotUnlockMessage(FriendlyByteBuf buffer) {
		// Reads exactly the single boolean written by buffer().
		this.clan = buffer.readBoolean();
	}

	public static void buffer(SaveSlotUnlockMessage message, FriendlyByteBuf buffer) {
		buffer.writeBoolean(message.clan);
	}

	public static void handler(SaveSlotUnlockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The sender is read before queuing and captured by the lambda.
		ServerPlayer player = context.getSender();
		context.enqueueWork(() -> {
			if (player == null) return;
			// Any cost or cap on unlocking is left to LockItem.unlock.
			LockItem.unlock(player, message.clan);
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(SaveSlotUnlockMessage.class,
			SaveSlotUnlockMessage::buffer,
			SaveSlotUnlockMessage::new,
			SaveSlotUnlockMessage::handler);
	}
}
