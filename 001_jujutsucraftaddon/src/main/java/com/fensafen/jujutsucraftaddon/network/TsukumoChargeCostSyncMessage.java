/*
 * Delivers a charge-cost factor and an active flag from server to one client, and keeps the last
 * received values in static fields for client code to poll. sendTo builds and sends the message.
 * On the receiving client, handler stores both values with a timestamp. isLive then reports active
 * only while the last packet is younger than FRESH_MS, so the server has to keep resending to hold
 * the state on. factor returns the stored value regardless of its age.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class TsukumoChargeCostSyncMessage {
	private final float factor;
	private final boolean active;

	// Stan po stronie klienta — pisany przez handler (klient), czytany przez isLive()/factor().
	private static volatile float clientFactor = 0f;
	private static volatile boolean clientActive = false;
	private static volatile long clientStampMs = 0L;
	private static final long FRESH_MS = 400L; // tylko świeży pakiet liczy się jako aktywny stan

	public TsukumoChargeCostSyncMessage(float factor, boolean active) {
		this.factor = factor;
		this.active = active;
	}

	public TsukumoChargeCostSyncMessage(FriendlyByteBuf buffer) {
		this.factor = buffer.readFloat();
		this.active = buffer.readBoolean();
	}

	public static void buffer(TsukumoChargeCostSyncMessage message, FriendlyByteBuf buffer) {
		buffer.writeFloat(message.factor);
		buffer.writeBoolean(message.active);
	}

	public static void handler(TsukumoChargeCostSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// Only the receiving client writes the shared static fields; a copy handled on the
			// server changes nothing.
			if (!context.getDirection().getReceptionSide().isServer()) {
				clientActive = message.active;
				clientFactor = message.factor;
				// The timestamp uses wall-clock milliseconds, the same clock isLive compares
				// against.
				clientStampMs = System.currentTimeMillis();
			}
		});
		context.setPacketHandled(true);
	}

	/** Czy po stronie klienta aktualnie aktywny jest świeży stan Tsukumo. */
	public static boolean isLive() {
		// Example: a packet with active=true stored at t=1000 keeps isLive true at t=1399 and
		// false from t=1400; a packet with active=false makes it false at once.
		return clientActive && (System.currentTimeMillis() - clientStampMs) < FRESH_MS;
	}

	/** Ostatnio otrzymany modyfikator kosztu po stronie klienta. */
	public static float factor() {
		// This keeps the last value even after isLive turns false, and is 0 before any packet
		// arrives.
		return clientFactor;
	}

	/** S2C send do podanego gracza. */
	public static void sendTo(ServerPlayer player, float factor, boolean active) {
		// A null player sends nothing.
		if (player == null)
			return;
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new TsukumoChargeCostSyncMessage(factor, active));
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// Unlike most messages here, a registration failure is not caught and propagates out of
		// setup.
		JujutsucraftaddonMod.addNetworkMessage(TsukumoChargeCostSyncMessage.class, TsukumoChargeCostSyncMessage::buffer, TsukumoChargeCostSyncMessage::new, TsukumoChargeCostSyncMessage::handler);
	}
}
