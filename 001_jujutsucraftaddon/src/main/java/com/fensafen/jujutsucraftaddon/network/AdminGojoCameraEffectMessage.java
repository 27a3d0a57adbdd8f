/*
 * Sends one player a short camera effect trigger, from server to client. send reads an enabled
 * flag, a duration and an amount from GameChangeManager settings keyed per Effect, then sends a
 * message to that player alone. The private constructor bounds every field, and the buffer
 * constructor reads the fields in the order buffer writes them and passes them through that same
 * constructor, so received values are bounded again. On receipt, handler queues work that runs
 * ClientHandler only on the client, which hands the id, duration and amount to
 * AdminGojoCameraEffects.start. registerMessage adds the codec and handler to the mod's channel
 * during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.cutscene.AdminGojoCameraEffects;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-to-client trigger for short Gojo camera effects.
 *
 * The client applies the actual camera/FOV modifications, while
 * this packet only delivers the trigger.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdminGojoCameraEffectMessage {

	/**
	 * Cap used by the constructor, so a configured duration of 20 is sent as 9.
	 */
	private static final int MAX_DURATION_TICKS = 9;

	private final Effect effect;
	private final int durationTicks;
	private final float amount;

	private AdminGojoCameraEffectMessage(Effect effect, int durationTicks, float amount) {
		// A null effect falls back to BLUE_FOV, the same default fromId gives for unknown ids.
		this.effect = effect == null ? Effect.BLUE_FOV : effect;
		// Duration is kept within 1..MAX_DURATION_TICKS: 0 becomes 1 and 15 becomes 9.
		this.durationTicks = Mth.m_14045_(durationTicks, 1, MAX_DURATION_TICKS);
		// NaN or infinite amounts become 0, and finite ones stay within 0..32, so a setting of 40
		// arrives as 32.
		this.amount = Float.isFinite(amount)
				? Mth.m_14036_(amount, 0.0F, 32.0F)
				: 0.0F;
	}

	public AdminGojoCameraEffectMessage(FriendlyByteBuf buffer) {
		// Fields are read as effect id, duration, amount, and an unknown id decodes as BLUE_FOV.
		this(Effect.fromId(buffer.m_130242_()), buffer.m_130242_(), buffer.readFloat());
	}

	public static void send(ServerPlayer player, Effect effect) {
		if (player == null || effect == null) return;
		// The fallback passed is 1, so the effect stays on unless its enabled setting is exactly
		// 0.
		if (GameChangeManager.getValueInt(effect.enabledKey, 1) == 0) return;
		// Settings may hold any value here, because the constructor bounds them before anything is
		// written.
		int durationTicks = GameChangeManager.getValueInt(effect.durationKey, effect.defaultDuration);
		float amount = (float) GameChangeManager.getValue(effect.amountKey, effect.defaultAmount);
		JujutsucraftaddonMod.PACKET_HANDLER.send(
				PacketDistributor.PLAYER.with(() -> player),
				new AdminGojoCameraEffectMessage(effect, durationTicks, amount)
		);
	}

	public static void buffer(AdminGojoCameraEffectMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.effect.id);
		buffer.m_130130_(message.durationTicks);
		buffer.writeFloat(message.amount);
	}

	public static void handler(AdminGojoCameraEffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// ClientHandler carries only plain values, and DistExecutor runs it only on the client
		// dist.
		context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
				() -> new ClientHandler(message.effect.id, message.durationTicks, message.amount)));
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AdminGojoCameraEffectMessage.class,
				AdminGojoCameraEffectMessage::buffer,
				AdminGojoCameraEffectMessage::new,
				AdminGojoCameraEffectMessage::handler);
	}

	/**
	 * Each constant pairs a wire id with three setting keys and a default duration and amount, and
	 * fromId returns the first match, so ids must stay distinct.
	 */
	public enum Effect {
		BLUE_FOV(0, "admin_gojo.blue.camera_enabled", "admin_gojo.blue.camera_duration_ticks",
				"admin_gojo.blue.camera_fov_hub", 4, 8.0F),
		RED_RECOIL(1, "admin_gojo.red.camera_enabled", "admin_gojo.red.camera_duration_ticks",
				"admin_gojo.red.camera_recoil_distance", 4, 0.28F),
		MAXIMUM_BLUE_SIDE(2, "admin_gojo.blue_max.camera_enabled", "admin_gojo.blue_max.camera_duration_ticks",
				"admin_gojo.blue_max.camera_side_distance", 8, 2.4F);

		private final int id;
		private final String enabledKey;
		private final String durationKey;
		private final String amountKey;
		private final int defaultDuration;
		private final float defaultAmount;

		Effect(int id, String enabledKey, String durationKey, String amountKey, int defaultDuration, float defaultAmount) {
			this.id = id;
			this.enabledKey = enabledKey;
			this.durationKey = durationKey;
			this.amountKey = amountKey;
			this.defaultDuration = defaultDuration;
			this.defaultAmount = defaultAmount;
		}

		public int id() {
			return id;
		}

		/**
		 * Linear search over the constants, where an unknown id such as 7 yields BLUE_FOV rather
		 * than an error.
		 */
		public static Effect fromId(int id) {
			for (Effect effect : values()) {
				if (effect.id == id) return effect;
			}
			return BLUE_FOV;
		}
	}

	private static final class ClientHandler implements DistExecutor.SafeRunnable {
		private static final long serialVersionUID = 1L;
		private final int effectId;
		private final int durationTicks;
		private final float amount;

		private ClientHandler(int effectId, int durationTicks, float amount) {
			this.effectId = effectId;
			this.durationTicks = durationTicks;
			this.amount = amount;
		}

		@Override
		public void run() {
			AdminGojoCameraEffects.start(effectId, durationTicks, amount);
		}
	}
}
