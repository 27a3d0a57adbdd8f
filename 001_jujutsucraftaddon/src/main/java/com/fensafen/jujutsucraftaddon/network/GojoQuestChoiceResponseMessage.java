/*
 * Sends the player's answer, from client to server, to the offer shown after the first trial,
 * naming the trainer by its entity id. Only an accepted answer has any effect: the server resolves
 * the id in the sender's level to a TrainerGojoEntity, checks that the duel stored on it belongs
 * to the sender and that the trainer is close enough, and then calls
 * GojoTrainingManager.acceptFirstTrial.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cliente → servidor: elección del jugador tras terminar el primer trial.
 *
 * accept = true  → Iniciar el siguiente desafío.
 * accept = false → El servidor no hace nada.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class GojoQuestChoiceResponseMessage {

	/**
	 * Network entity id, only meaningful within the sender's current level.
	 */
	private final int gojoId;
	private final boolean accept;

	public GojoQuestChoiceResponseMessage(int gojoId, boolean accept) {
		this.gojoId = gojoId;
		this.accept = accept;
	}

	public GojoQuestChoiceResponseMessage(FriendlyByteBuf buf) {
		this.gojoId = buf.readInt();
		this.accept = buf.readBoolean();
	}

	public static void buffer(GojoQuestChoiceResponseMessage msg, FriendlyByteBuf buf) {
		buf.writeInt(msg.gojoId);
		buf.writeBoolean(msg.accept);
	}

	public static void handler(GojoQuestChoiceResponseMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer sp = ctx.getSender();
			if (sp == null)
				return;
			
			if (msg.accept) {
				// If the entity is missing or is not a trainer, the pattern match fails and the
				// message is dropped silently.
				Entity e = sp.m_284548_().m_6815_(msg.gojoId);
				if (e instanceof TrainerGojoEntity gojo) {
					// Validaciones mínimas: el duelo es de este jugador y está cerca (20 bloques)
					if (!sp.m_20149_().equals(gojo.getPersistentData().m_128461_("TrainerDuelUUID")))
						return;
					// This is a squared distance, so 400 corresponds to 20 blocks: a trainer 19
					// blocks away gives 361 and passes.
					if (sp.m_20280_(gojo) > 400)
						return;

					com.fensafen.jujutsucraftaddon.util.GojoTrainingManager.acceptFirstTrial(sp, gojo);
				}
			}
		});
		// Marked handled immediately, before the queued work runs.
		ctx.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(GojoQuestChoiceResponseMessage.class, GojoQuestChoiceResponseMessage::buffer,
				GojoQuestChoiceResponseMessage::new, GojoQuestChoiceResponseMessage::handler);
	}
}
