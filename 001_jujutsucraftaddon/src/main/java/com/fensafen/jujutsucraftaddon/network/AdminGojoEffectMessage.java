/*
 * Broadcasts a named visual effect, with position, radius, color and duration, from the server to
 * the source player and every client tracking it. sendToTrackers rejects null or blank input, then
 * lets a call through only if AdminGojoPermissions allows the source or the id marks the source's
 * own infinity release. Any other call is reported to AdminPunishmentSystem. The private
 * constructor bounds or replaces each field, and decoding reuses it. handler ignores packets not
 * bound for a client, and on the client passes the fields to AdminGojoClientSync.receiveEffect.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.AdminGojoClientSync;
import com.fensafen.jujutsucraftaddon.procedures.AdminPunishmentSystem;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Broadcasts Gojo visual effects from the server to the source player and
 * every client tracking it.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdminGojoEffectMessage {

	/**
	 * The same limit serves writing, reading and sanitizeEffectId, so a sanitized id always fits
	 * what decoding accepts.
	 */
	private static final int MAX_EFFECT_ID_LENGTH = 64;
	private static final float MAX_RADIUS = 512.0F;
	private static final int MAX_DURATION_TICKS = 12000;

	private final String effectId;
	private final double x;
	private final double y;
	private final double z;
	private final float radius;
	private final int color;
	private final int durationTicks;

	private AdminGojoEffectMessage(String effectId, double x, double y, double z, float radius, int color, int durationTicks) {
		this.effectId = sanitizeEffectId(effectId);
		this.x = finiteOrZero(x);
		this.y = finiteOrZero(y);
		this.z = finiteOrZero(z);
		// A non-finite radius becomes 0, and others are kept within 0..512, so -3 becomes 0 and
		// 600 becomes 512.
		this.radius = Float.isFinite(radius) ? Math.max(0.0F, Math.min(MAX_RADIUS, radius)) : 0.0F;
		this.color = color;
		// Duration is kept within 1..12000, so 0 becomes 1.
		this.durationTicks = Math.max(1, Math.min(MAX_DURATION_TICKS, durationTicks));
	}

	private AdminGojoEffectMessage(FriendlyByteBuf buffer) {
		// The arguments read the fields in the order buffer writes them, and the constructor
		// bounds them again on arrival.
		this(
				buffer.m_130136_(MAX_EFFECT_ID_LENGTH),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readFloat(),
				buffer.readInt(),
				buffer.m_130242_()
		);
	}

	public static void sendToTrackers(ServerPlayer source, String effectId, Vec3 position, float radius, int color, int durationTicks) {
		if (source == null || position == null || effectId == null || effectId.isBlank()) return;
		// If the source's m_19879_ value is 42, an id such as "infinity_release:42:a" passes
		// without canUse, while "infinity_release:7:a" does not.
		boolean ownedInfinityEffect = effectId.startsWith("infinity_release:" + source.m_19879_() + ":");
		// A call that fails both checks triggers reportAndPunish on the source and sends nothing.
		if (!AdminGojoPermissions.canUse(source) && !ownedInfinityEffect) {
			AdminPunishmentSystem.reportAndPunish(source);
			return;
		}
		// A non-finite coordinate drops the call here, before the constructor would turn it into
		// 0.
		if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)) return;
		JujutsucraftaddonMod.PACKET_HANDLER.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source),
				new AdminGojoEffectMessage(effectId, position.f_82479_, position.f_82480_, position.f_82481_, radius, color, durationTicks)
		);
	}

	public static void buffer(AdminGojoEffectMessage message, FriendlyByteBuf buffer) {
		buffer.m_130072_(message.effectId, MAX_EFFECT_ID_LENGTH);
		buffer.writeDouble(message.x);
		buffer.writeDouble(message.y);
		buffer.writeDouble(message.z);
		buffer.writeFloat(message.radius);
		buffer.writeInt(message.color);
		buffer.m_130130_(message.durationTicks);
	}

	public static void handler(AdminGojoEffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// A packet arriving at the server is marked handled and does nothing.
		if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
			context.setPacketHandled(true);
			return;
		}
		context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
				() -> new ClientHandler(
						message.effectId, message.x, message.y, message.z,
						message.radius, message.color, message.durationTicks
				)));
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AdminGojoEffectMessage.class,
				AdminGojoEffectMessage::buffer,
				AdminGojoEffectMessage::new,
				AdminGojoEffectMessage::handler);
	}

	/**
	 * Null becomes empty, and the id is stripped before it is measured, so a 70-character id keeps
	 * its first 64 characters.
	 */
	private static String sanitizeEffectId(String effectId) {
		if (effectId == null) return "";
		String trimmed = effectId.strip();
		if (trimmed.length() <= MAX_EFFECT_ID_LENGTH) return trimmed;
		return trimmed.substring(0, MAX_EFFECT_ID_LENGTH);
	}

	private static double finiteOrZero(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}

	private static final class ClientHandler implements DistExecutor.SafeRunnable {
		private static final long serialVersionUID = 1L;
		private final String effectId;
		private final double x;
		private final double y;
		private final double z;
		private final float radius;
		private final int color;
		private final int durationTicks;

		private ClientHandler(String effectId, double x, double y, double z, float radius, int color, int durationTicks) {
			this.effectId = effectId;
			this.x = x;
			this.y = y;
			this.z = z;
			this.radius = radius;
			this.color = color;
			this.durationTicks = durationTicks;
		}

		@Override
		public void run() {
			AdminGojoClientSync.receiveEffect(effectId, x, y, z, radius, color, durationTicks);
		}
	}
}
