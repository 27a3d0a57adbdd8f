/*
 * Carries a domain's open or closed state from the server to clients. The eight values travel in a
 * fixed order that buffer writes and the buffer constructor reads. On receipt, handler queues a
 * call that runs only on the client distribution and passes every value to
 * DomainClientState.receiveDomainState.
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
 * Domain state: tells the client that the caster's domain is open (centre, radius, barrierless
 * flag and domain type) or, with active false, that it closed.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class DomainStateMessage {

	/**
	 * The caster is identified by an int id rather than an entity reference, so decoding does not
	 * need any object to exist on the client.
	 */
	private final int casterId;
	private final boolean active;
	private final double x, y, z;
	private final double radius;
	private final boolean barrierless;
	private final int domainType;

	public DomainStateMessage(int casterId, boolean active, double x, double y, double z, double radius, boolean barrierless, int domainType) {
		this.casterId = casterId;
		this.active = active;
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
		this.barrierless = barrierless;
		this.domainType = domainType;
	}

	public DomainStateMessage(FriendlyByteBuf buf) {
		// Must read in the order buffer writes.
		this.casterId = buf.readInt();
		this.active = buf.readBoolean();
		this.x = buf.readDouble();
		this.y = buf.readDouble();
		this.z = buf.readDouble();
		this.radius = buf.readDouble();
		this.barrierless = buf.readBoolean();
		this.domainType = buf.readInt();
	}

	/**
	 * Writes int, boolean, four doubles, boolean, int. Changing any field's type or position needs
	 * the same change in the buffer constructor.
	 */
	public static void buffer(DomainStateMessage msg, FriendlyByteBuf buf) {
		buf.writeInt(msg.casterId);
		buf.writeBoolean(msg.active);
		buf.writeDouble(msg.x);
		buf.writeDouble(msg.y);
		buf.writeDouble(msg.z);
		buf.writeDouble(msg.radius);
		buf.writeBoolean(msg.barrierless);
		buf.writeInt(msg.domainType);
	}

	/**
	 * On a dedicated server the client branch never runs, so the message has no effect there. The
	 * nested supplier keeps the client class from being touched until the client side actually
	 * runs it.
	 */
	public static void handler(DomainStateMessage msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> DomainClientState.receiveDomainState(msg.casterId, msg.active, msg.x, msg.y, msg.z, msg.radius, msg.barrierless, msg.domainType)));
		ctx.get().setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(DomainStateMessage.class,
				DomainStateMessage::buffer, DomainStateMessage::new, DomainStateMessage::handler);
	}
}
