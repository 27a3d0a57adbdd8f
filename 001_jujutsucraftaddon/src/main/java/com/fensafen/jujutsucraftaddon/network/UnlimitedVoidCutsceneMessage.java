/*
 * Tells a client to play the Unlimited Void cutscene for a given number of ticks. Both
 * constructors clamp the duration to 1..MAX_DURATION_TICKS, so the value is bounded when built on
 * the server and again when decoded on the client. handler queues a ClientHandler that runs only
 * on a physical client and passes the duration to UnlimitedVoidCutscene.start.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.cutscene.UnlimitedVoidCutscene;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UnlimitedVoidCutsceneMessage {
	/**
	 * This is the upper bound for any duration; 60 ticks is three seconds at Minecraft's standard
	 * 20 ticks per second.
	 */
	private static final int MAX_DURATION_TICKS = 60;

	private final int durationTicks;

	public UnlimitedVoidCutsceneMessage(int durationTicks) {
		this.durationTicks = clampDuration(durationTicks);
	}

	public UnlimitedVoidCutsceneMessage(FriendlyByteBuf buffer) {
		// Decoding goes through the main constructor, which reapplies the clamp to whatever value
		// arrived.
		this(buffer.m_130242_());
	}

	public static void buffer(UnlimitedVoidCutsceneMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.durationTicks);
	}

	public static void handler(UnlimitedVoidCutsceneMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// safeRunWhenOn takes a supplier of SafeRunnable, so ClientHandler is only built and run
		// on the client.
		context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> new ClientHandler(message.durationTicks)));
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(UnlimitedVoidCutsceneMessage.class,
				UnlimitedVoidCutsceneMessage::buffer, UnlimitedVoidCutsceneMessage::new,
				UnlimitedVoidCutsceneMessage::handler);
	}

	private static int clampDuration(int durationTicks) {
		// Examples: 0 or any negative value becomes 1, 200 becomes 60, and 30 stays 30.
		return Math.max(1, Math.min(MAX_DURATION_TICKS, durationTicks));
	}

	/**
	 * A named class is used instead of a lambda because SafeRunnable is Serializable, which is
	 * also why it declares serialVersionUID.
	 */
	private static final class ClientHandler implements DistExecutor.SafeRunnable {
		private static final long serialVersionUID = 1L;

		private final int durationTicks;

		private ClientHandler(int durationTicks) {
			this.durationTicks = durationTicks;
		}

		@Override
		public void run() {
			UnlimitedVoidCutscene.start(durationTicks);
		}
	}
}
