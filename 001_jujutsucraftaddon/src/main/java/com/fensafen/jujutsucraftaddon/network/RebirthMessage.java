/*
 * Lets a client ask the server to perform a rebirth for the sending player. The message carries
 * one int that encode writes and decode reads back. On the server thread the handler rate-limits
 * attempts per player. It refuses the request in old grade-rebirth mode or when
 * RebirthManager.canRebirth is false, and otherwise calls performRebirth, reporting each refusal
 * or failure with red text.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RebirthMessage {
	private final int unused;

	public RebirthMessage() {
		this.unused = 0;
	}

	public RebirthMessage(FriendlyByteBuf buffer) {
		this.unused = buffer.readInt();
	}

	public static void encode(RebirthMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.unused);
	}

	public static RebirthMessage decode(FriendlyByteBuf buffer) {
		return new RebirthMessage(buffer);
	}

	public static void handle(RebirthMessage message, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null)
				return;

			long now = player.m_9236_().m_46467_();
			long lastTry = player.getPersistentData().m_128454_("jjku_rebirth_perform_cd");
			// Attempts less than 20 apart in m_46467_ time are dropped. With a stored 100, a try
			// at 110 is ignored and one at 125 goes on.
			if ((now - lastTry) < 20L)
				return; // anti-spam (server-side)
			// The timestamp is stored before the mode and requirement checks, so refused attempts
			// also restart the wait.
			player.getPersistentData().m_128356_("jjku_rebirth_perform_cd", now);

			// Refuse this packet while the old grade-rebirth mode is active.
			if (RebirthManager.isOldRebirthMode(player.m_9236_())) {
				player.m_5661_(Component.m_237113_("§cOld grade-rebirth active - use the Upgrade menu (Skill Points)."), true);
				return;
			}

			if (!RebirthManager.canRebirth(player)) {
				player.m_5661_(Component.m_237113_("§cYou don't meet the rebirth requirements!"), true);
				return;
			}

			if (!RebirthManager.performRebirth(player)) {
				player.m_5661_(Component.m_237113_("§cRebirth failed."), true);
			}
		});
		context.setPacketHandled(true);
	}
}
