/*
 * Maps a button action id sent by the client to one quest procedure on the server. handler queues
 * the work on the server thread and skips it when the sender is null, then handleButtonAction
 * picks the procedure by id. Unlike the altar messages, this class has no setup subscriber and
 * does not register itself.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.events.SixEyesQuestEvents;
import com.fensafen.jujutsucraftaddon.events.YujiQuestEvents;
import com.fensafen.jujutsucraftaddon.procedures.AwakeningQuestSpawnProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionQuestButtonProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RejectedZeninQuestProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SpawnJogoatProcedure;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class AwakeningQuestSpawnMessage {
	/**
	 * Action ids 0 to 5 each select one quest; any other id is ignored without feedback.
	 */
	private final int actionId;

	public AwakeningQuestSpawnMessage(FriendlyByteBuf buffer) {
		this.actionId = buffer.readInt();
	}

	public AwakeningQuestSpawnMessage(int actionId) {
		this.actionId = actionId;
	}

	public static void buffer(AwakeningQuestSpawnMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.actionId);
	}

	public static void handler(AwakeningQuestSpawnMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			if (entity != null) {
				handleButtonAction(entity, message.actionId);
			}
		});
		context.setPacketHandled(true);
	}

	public static void handleButtonAction(Player entity, int actionId) {
		if (actionId == 0) {
			AwakeningQuestSpawnProcedure.execute(entity.m_9236_(), entity);
		} else if (actionId == 1) {
			// Id 1 is the only branch that also passes the player's coordinates to its procedure.
			SpawnJogoatProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		} else if (actionId == 2) {
			ExtensionQuestButtonProcedure.execute(entity.m_9236_(), entity);
		} else if (actionId == 3) {
			RejectedZeninQuestProcedure.execute(entity.m_9236_(), entity);
		} else if (actionId == 4) {
			SixEyesQuestEvents.handleButtonAction(entity);
		} else if (actionId == 5) {
			YujiQuestEvents.handleButtonAction(entity);
		}
	}
}
