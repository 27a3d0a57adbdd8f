/*
 * Toggles a player's profession special state on the server and reports the result back as text.
 * The client sends an int action, written by buffer and read by the buffer constructor, but the
 * handler does not consult it. Work runs on the server thread. It ignores messages without a
 * sender and is skipped when m_46749_ is false for the player's position.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ProfessionSpecial;
import com.fensafen.jujutsucraftaddon.util.ProfessionSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ProfessionSpecialMessage {

	int action;

	public ProfessionSpecialMessage(int action) {
		this.action = action;
	}

	public ProfessionSpecialMessage(FriendlyByteBuf buffer) {
		this.action = buffer.readInt();
	}

	public static void buffer(ProfessionSpecialMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.action);
	}

	public static void handler(ProfessionSpecialMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null)
				return;
			Level world = player.m_9236_();
			if (!world.m_46749_(player.m_20183_()))
				return;

			// The state is read after toggling, so the reply shows the new value: a player who was
			// OFF sees "<profession> - Special: ON".
			ProfessionSpecial.toggle(player);

			String prof = ProfessionSystem.displayName(ProfessionSystem.professionOf(player));
			String state = ProfessionSpecial.isActive(player) ? "ON" : "OFF";
			player.m_5661_(Component.m_237113_(prof + " - Special: " + state), false);
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(ProfessionSpecialMessage.class, ProfessionSpecialMessage::buffer, ProfessionSpecialMessage::new,
				ProfessionSpecialMessage::handler);
	}
}
