/*
 * Sends one caster entity id from server to client so the client can show that caster's domain
 * cut-in. buffer and the buffer constructor write and read this single int. handler passes the id
 * to DomainClientState.receiveCutin, queued on the main thread and run on the client side only.
 * registerMessage adds all three to the mod network during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.DomainClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Domain cut-in: tells the client to show the cut-in for the given caster entity id.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class DomainCutinMessage {

	private final int casterId;

	public DomainCutinMessage(int casterId) {
		this.casterId = casterId;
	}

	public DomainCutinMessage(net.minecraft.network.FriendlyByteBuf buf) {
		// The id is read as a plain four-byte int, matching writeInt in buffer.
		this.casterId = buf.readInt();
	}

	public static void buffer(DomainCutinMessage msg, net.minecraft.network.FriendlyByteBuf buf) {
		buf.writeInt(msg.casterId);
	}

	public static void handler(DomainCutinMessage msg, Supplier<NetworkEvent.Context> ctx) {
		// On a server, DistExecutor skips the lambda, so the message has no effect there.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> DomainClientState.receiveCutin(msg.casterId)));
		ctx.get().setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(DomainCutinMessage.class,
				DomainCutinMessage::buffer, DomainCutinMessage::new, DomainCutinMessage::handler);
	}
}
