/*
 * Carries one int page from client to server. On the server thread it hands that page, with the
 * key "Hazenoki", to CtRadialExtras.legacy. It then starts the technique procedure if that call
 * newly set the sender's PRESS_Z flag.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.CtRadialExtras;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class AltarMessageHazenoki {
	/**
	 * The only field; buffer writes it as a 4-byte int and the buffer constructor reads it back.
	 */
	private final int page;

	public AltarMessageHazenoki(int page) {
		this.page = page;
	}

	public AltarMessageHazenoki(FriendlyByteBuf buf) {
		this(buf.readInt());
	}

	public static void buffer(AltarMessageHazenoki message, FriendlyByteBuf buf) {
		buf.writeInt(message.page);
	}

	public static void encode(AltarMessageHazenoki message, FriendlyByteBuf buf) {
		buffer(message, buf);
	}

	public static AltarMessageHazenoki decode(FriendlyByteBuf buf) {
		return new AltarMessageHazenoki(buf);
	}

	public static void handler(AltarMessageHazenoki message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
			context.enqueueWork(() -> {
				ServerPlayer sender = context.getSender();
				// Before value of PRESS_Z. For example, false here and true after legacy starts
				// the procedure, while true here never does. A null sender yields false.
				boolean press = sender != null && sender.getPersistentData().m_128471_("PRESS_Z");
				pressAction(sender, message.page);
				// Start the technique only when this selection newly set PRESS_Z
				if (sender != null && !press && sender.getPersistentData().m_128471_("PRESS_Z")) {
					KeyStartTechniqueOnKeyReleasedProcedure.execute(sender);
				}
			});
		}
		context.setPacketHandled(true);
	}

	public static void handle(AltarMessageHazenoki message, Supplier<NetworkEvent.Context> contextSupplier) {
		handler(message, contextSupplier);
	}

	/**
	 * Acts only for a ServerPlayer; a null or other entity leaves player data untouched.
	 */
	public static void pressAction(Player entity, int page) {
		if (entity instanceof ServerPlayer serverPlayer) {
			CtRadialExtras.legacy(serverPlayer, "Hazenoki", page);
		}
	}
}
