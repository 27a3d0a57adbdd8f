package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.cutscene.SixEyesActivationPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tells one player's client to start or cancel the Six Eyes activation presentation. sendStart and
 * sendCancel both go through send, which targets only that player and carries a single int action.
 * The constructor turns any action other than CANCEL into START, and decoding passes through it
 * too. handler ignores packets not bound for a client and otherwise runs ClientHandler on the
 * client, which calls SixEyesActivationPresentation.cancel or start.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdminGojoSixEyesCutsceneMessage {

	/**
	 * These two codes are the only actions a message can hold once it has been constructed.
	 */
	private static final int START = 0;
	private static final int CANCEL = 1;

	private final int action;

	private AdminGojoSixEyesCutsceneMessage(int action) {
		// Any value but CANCEL becomes START, so a received 5 starts the presentation.
		this.action = action == CANCEL ? CANCEL : START;
	}

	private AdminGojoSixEyesCutsceneMessage(FriendlyByteBuf buffer) {
		this(buffer.m_130242_());
	}

	public static void sendStart(ServerPlayer player) {
		send(player, START);
	}

	public static void sendCancel(ServerPlayer player) {
		send(player, CANCEL);
	}

	private static void send(ServerPlayer player, int action) {
		// A null player sends nothing.
		if (player == null) return;
		JujutsucraftaddonMod.PACKET_HANDLER.send(
				PacketDistributor.PLAYER.with(() -> player),
				new AdminGojoSixEyesCutsceneMessage(action)
		);
	}

	private static void buffer(AdminGojoSixEyesCutsceneMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.action);
	}

	private static void handler(AdminGojoSixEyesCutsceneMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// A packet arriving at the server is only marked handled.
		if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
			context.setPacketHandled(true);
			return;
		}
		context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
				() -> new ClientHandler(message.action)));
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AdminGojoSixEyesCutsceneMessage.class,
				AdminGojoSixEyesCutsceneMessage::buffer,
				AdminGojoSixEyesCutsceneMessage::new,
				AdminGojoSixEyesCutsceneMessage::handler);
	}

	private static final class ClientHandler implements DistExecutor.SafeRunnable {
		private static final long serialVersionUID = 1L;
		private final int action;

		private ClientHandler(int action) {
			this.action = action;
		}

		@Override
		public void run() {
			// CANCEL stops the presentation, and every other value starts it.
			if (action == CANCEL) {
				SixEyesActivationPresentation.cancel();
			} else {
				SixEyesActivationPresentation.start();
			}
		}
	}
}
