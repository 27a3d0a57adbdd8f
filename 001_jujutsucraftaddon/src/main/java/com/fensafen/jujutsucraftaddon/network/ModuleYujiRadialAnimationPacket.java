/*
 * Keeps a Radial Release player animation in step across clients. The server calls start or stop,
 * which send the player's entity id, a startedAt stamp and a stop flag to that player and to every
 * client tracking them. Each receiving client finds the player in its level and records one
 * playback per player in a weak map keyed by startedAt. Older or repeated starts are ignored, and
 * a stop ends only the playback it names. A new start begins the animation part way through,
 * according to how long ago startedAt was, so late receivers stay in sync.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModuleYujiRadialAnimationPacket {
	/**
	 * Id of the animated player, which each receiving client looks up in its own level.
	 */
	private final int entityId;
	/**
	 * Identifies one playback. Stops are matched against it and newer starts replace older ones.
	 */
	private final long startedAt;
	private final boolean stopping;

	private ModuleYujiRadialAnimationPacket(int entityId, long startedAt, boolean stopping) {
		this.entityId = entityId;
		this.startedAt = startedAt;
		this.stopping = stopping;
	}

	public ModuleYujiRadialAnimationPacket(FriendlyByteBuf buffer) {
		// Reads in the same order encode writes: var-int id, long stamp, boolean flag.
		this(buffer.m_130242_(), buffer.readLong(), buffer.readBoolean());
	}

	public static void encode(ModuleYujiRadialAnimationPacket message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.entityId);
		buffer.writeLong(message.startedAt);
		buffer.writeBoolean(message.stopping);
	}

	public static void start(ServerPlayer player, long startedAt) {
		send(player, startedAt, false);
	}

	public static void stop(ServerPlayer player, long startedAt) {
		send(player, startedAt, true);
	}

	private static void send(ServerPlayer player, long startedAt, boolean stopping) {
		// Goes to the player and to every client tracking them, so both the player and anyone
		// watching see the animation.
		JujutsucraftaddonMod.PACKET_HANDLER.send(
				PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
				new ModuleYujiRadialAnimationPacket(player.m_19879_(), startedAt, stopping));
	}

	public static void handle(ModuleYujiRadialAnimationPacket message, Supplier<NetworkEvent.Context> context) {
		// Only a client reception does anything, but the packet is marked handled on either side.
		if (context.get().getDirection().getReceptionSide().isClient()) {
			// DistExecutor keeps the client-only handler from running, or loading, outside the
			// client.
			context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(message)));
		}
		context.get().setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void handleClient(ModuleYujiRadialAnimationPacket message) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null || !(level.m_6815_(message.entityId) instanceof AbstractClientPlayer player))
			return;
		ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
		if (layer == null) return;
		ClientState.Playback existing = ClientState.PLAYBACKS.get(player);
		if (message.stopping) {
			// A stop for an older playback is ignored. If the stored playback started at 100, a
			// stop stamped 80 leaves it running.
			if (existing != null && existing.startedAt == message.startedAt) {
				// The layer is cleared only if our animation is still on it, so an animation set
				// there since is left alone.
				if (layer.getAnimation() == existing.animation) layer.setAnimation(null);
				ClientState.PLAYBACKS.remove(player);
			}
			return;
		}
		// A start stamped at or before the stored one is dropped. With 100 stored, a second start
		// at 100 or one at 90 does nothing.
		if (existing != null && existing.startedAt >= message.startedAt) return;

		KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(ClientState.ANIMATION);
		if (animation == null) {
			// Logs the missing animation only once per client session, not on every packet.
			if (!ClientState.missingLogged) {
				ClientState.missingLogged = true;
				JujutsucraftaddonMod.LOGGER.error(
						"Radial Release animation missing: {}. No unrelated fallback is played.",
						ClientState.ANIMATION);
			}
			return;
		}
		// Clamped at zero. With startedAt 100 and m_46467_() giving 105, age is 5 and playback
		// begins at tick 5.
		long age = Math.max(0L, level.m_46467_() - message.startedAt);
		// A start that arrives after the animation would already have ended plays nothing and
		// records no entry.
		if (age >= animation.stopTick) return;
		KeyframeAnimationPlayer playback = new KeyframeAnimationPlayer(animation, (int) age);
		layer.setAnimation(playback);
		ClientState.PLAYBACKS.put(player, new ClientState.Playback(message.startedAt, playback));
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientState {
		private static final ResourceLocation ANIMATION = new ResourceLocation("jujutsucraftaddon", "modulo_radial_release");
		/**
		 * Weak keys let player objects be collected once the client drops them, without any
		 * explicit cleanup.
		 */
		private static final Map<AbstractClientPlayer, Playback> PLAYBACKS = new WeakHashMap<>();
		private static boolean missingLogged;

		private record Playback(long startedAt, KeyframeAnimationPlayer animation) { }
	}

	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		// Registers the codec and handler once, during common setup.
		JujutsucraftaddonMod.addNetworkMessage(ModuleYujiRadialAnimationPacket.class,
				ModuleYujiRadialAnimationPacket::encode, ModuleYujiRadialAnimationPacket::new,
				ModuleYujiRadialAnimationPacket::handle);
	}
}
