/*
 * Forwards a player's vow request from client to server: SYNC asks for the current status, PROPOSE
 * names another player, and END ends the vow. buffer writes the action ordinal and a name limited
 * to 16, and the buffer constructor reads them back in that order. handler runs the action on the
 * server's main thread through SwapWithYourVowManager. Unlike the point action message, it sends
 * no reply itself.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.SwapWithYourVowManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TodoVowActionMessage {
	public enum Action { SYNC, PROPOSE, END }

	private final Action action;
	private final String playerName;

	public TodoVowActionMessage(Action action, String playerName) {
		this.action = action;
		// A null name is stored as empty so buffer always writes a string; SYNC and END still
		// carry this empty name.
		this.playerName = playerName == null ? "" : playerName;
	}

	public TodoVowActionMessage(FriendlyByteBuf buffer) {
		int index = buffer.m_130242_();
		// An out-of-range ordinal falls back to SYNC, so a malformed message becomes a status
		// request.
		this.action = index >= 0 && index < Action.values().length ? Action.values()[index] : Action.SYNC;
		this.playerName = buffer.m_130136_(16);
	}

	public static void buffer(TodoVowActionMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.action.ordinal());
		buffer.m_130072_(message.playerName, 16);
	}

	public static void handler(TodoVowActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// Messages with no sending player are ignored.
			if (player == null)
				return;
			switch (message.action) {
				case SYNC -> SwapWithYourVowManager.sendStatus(player);
				case PROPOSE -> SwapWithYourVowManager.propose(player, message.playerName);
				case END -> SwapWithYourVowManager.end(player);
			}
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		try {
			// A registration error is logged and swallowed, so setup continues without this
			// message.
			JujutsucraftaddonMod.addNetworkMessage(TodoVowActionMessage.class, TodoVowActionMessage::buffer,
					TodoVowActionMessage::new, TodoVowActionMessage::handler);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR: TodoVowActionMessage registration failed", throwable);
		}
	}
}
