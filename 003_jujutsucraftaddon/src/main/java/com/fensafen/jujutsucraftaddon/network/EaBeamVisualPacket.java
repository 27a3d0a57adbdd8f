/*
 * Server-to-client snapshot of one beam visual. It holds the caster id, an origin with a forward,
 * right and up frame, the start and end distances along the beam, radius, charge, a phase tick and
 * a lifetime in ticks. On the client main thread, the decoded packet is passed whole to
 * EaBeamVisualRenderer.accept, which can read it through the getters. The renderer call sits in a
 * CLIENT-only method, so the shared handler never names it directly.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.client.renderer.EaBeamVisualRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class EaBeamVisualPacket {
	private final UUID casterId;
	private final Vec3 origin;
	private final Vec3 forward;
	private final Vec3 right;
	private final Vec3 up;
	private final double startAlong;
	private final double endAlong;
	private final double radius;
	private final float charge;
	private final int phaseTick;
	private final int ttlTicks;

	/**
	 * Null arguments are replaced by defaults, among them a unit frame with forward along +Z,
	 * right along +X and up along +Y, so encode can write every field without a null check.
	 */
	public EaBeamVisualPacket(UUID casterId, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double startAlong, double endAlong, double radius, float charge, int phaseTick, int ttlTicks) {
		this.casterId = casterId == null ? new UUID(0L, 0L) : casterId;
		this.origin = origin == null ? Vec3.f_82478_ : origin;
		this.forward = forward == null ? new Vec3(0.0D, 0.0D, 1.0D) : forward;
		this.right = right == null ? new Vec3(1.0D, 0.0D, 0.0D) : right;
		this.up = up == null ? new Vec3(0.0D, 1.0D, 0.0D) : up;
		this.startAlong = startAlong;
		this.endAlong = endAlong;
		this.radius = radius;
		this.charge = charge;
		this.phaseTick = phaseTick;
		this.ttlTicks = ttlTicks;
	}

	/**
	 * Reads in exactly the order encode writes: the id, four vectors as x, y and z doubles, three
	 * doubles, a float, then two ints through m_130242_. Reordering either side misaligns every
	 * later field.
	 */
	public EaBeamVisualPacket(FriendlyByteBuf buffer) {
		this.casterId = buffer.m_130259_();
		this.origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		this.forward = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		this.right = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		this.up = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		this.startAlong = buffer.readDouble();
		this.endAlong = buffer.readDouble();
		this.radius = buffer.readDouble();
		this.charge = buffer.readFloat();
		this.phaseTick = buffer.m_130242_();
		this.ttlTicks = buffer.m_130242_();
	}

	public static void encode(EaBeamVisualPacket message, FriendlyByteBuf buffer) {
		// A null message writes nothing at all.
		if (message == null) return;
		buffer.m_130077_(message.casterId);
		buffer.writeDouble(message.origin.f_82479_);
		buffer.writeDouble(message.origin.f_82480_);
		buffer.writeDouble(message.origin.f_82481_);
		buffer.writeDouble(message.forward.f_82479_);
		buffer.writeDouble(message.forward.f_82480_);
		buffer.writeDouble(message.forward.f_82481_);
		buffer.writeDouble(message.right.f_82479_);
		buffer.writeDouble(message.right.f_82480_);
		buffer.writeDouble(message.right.f_82481_);
		buffer.writeDouble(message.up.f_82479_);
		buffer.writeDouble(message.up.f_82480_);
		buffer.writeDouble(message.up.f_82481_);
		buffer.writeDouble(message.startAlong);
		buffer.writeDouble(message.endAlong);
		buffer.writeDouble(message.radius);
		buffer.writeFloat(message.charge);
		buffer.m_130130_(message.phaseTick);
		buffer.m_130130_(message.ttlTicks);
	}

	public static EaBeamVisualPacket decode(FriendlyByteBuf buffer) {
		return new EaBeamVisualPacket(buffer);
	}

	public static void handle(EaBeamVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// A null message and any server-side reception are both ignored; only the client hands
			// the packet on.
			if (message == null || !context.getDirection().getReceptionSide().isClient()) return;
			EaBeamVisualPacket.handleClient(message);
		});
		context.setPacketHandled(true);
	}

	/**
	 * A separate CLIENT-only method, so the renderer class is referenced only from client code.
	 */
	@OnlyIn(Dist.CLIENT)
	private static void handleClient(EaBeamVisualPacket message) {
		EaBeamVisualRenderer.accept(message);
	}

	public UUID getCasterId() { return this.casterId; }
	public Vec3 getOrigin() { return this.origin; }
	public Vec3 getForward() { return this.forward; }
	public Vec3 getRight() { return this.right; }
	public Vec3 getUp() { return this.up; }
	public double getStartAlong() { return this.startAlong; }
	public double getEndAlong() { return this.endAlong; }
	public double getRadius() { return this.radius; }
	public float getCharge() { return this.charge; }
	public int getPhaseTick() { return this.phaseTick; }
	public int getTtlTicks() { return this.ttlTicks; }
}
