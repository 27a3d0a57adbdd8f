// Stand-in for Forge: SimpleChannel, a mod's message channel; here both ends are in this process, so a sent message is encoded, decoded and handed to its handler at once.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivery: the message is written with its encoder into a new FriendlyByteBuf, read back with its decoder, and the
 * decoded copy goes to the handler with a Context for the direction. Server-bound messages come from the local
 * player (setLocalPlayer); client-bound ones reach the local client when the target takes in the local player
 * (PLAYER with that player, ALL, DIMENSION, NEAR, TRACKING_ENTITY_AND_SELF, TRACKING_ENTITY of another entity;
 * sendTo with the local player's connection). With no local player set, every client-bound message reaches the client.
 * Every send is kept in a small log (log()), delivered or not.
 */
public class SimpleChannel {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
	private static final int LOG_SIZE = 1000;
	private static final Deque<Delivery> LOG = new ArrayDeque<>();
	private static volatile ServerPlayer localPlayer;
	private static volatile Connection localConnection;

	private final ResourceLocation name;
	private final Map<Class<?>, Codec<?>> byType = new LinkedHashMap<>();
	private final Map<Integer, Codec<?>> byIndex = new LinkedHashMap<>();

	public SimpleChannel(ResourceLocation name) {
		this.name = name;
	}

	public ResourceLocation getName() {
		return name;
	}

	// ---- stand-in hooks ----

	/** Stand-in hook: the player whose client runs in this process (the sender of server-bound messages), and its connection. */
	public static void setLocalPlayer(ServerPlayer player) {
		localPlayer = player;
		localConnection = player == null || player.f_8906_ == null ? null : player.f_8906_.f_9742_;
	}

	public static ServerPlayer getLocalPlayer() {
		return localPlayer;
	}

	/** One send: the channel, direction, message (decoded copy when delivered), whether a handler got it, and what the handler threw. */
	public record Delivery(ResourceLocation channel, NetworkDirection direction, Class<?> messageType, Object message, boolean delivered, Throwable failure) {
	}

	/** Stand-in hook: the last sends, oldest first. */
	public static List<Delivery> log() {
		synchronized (LOG) {
			return new ArrayList<>(LOG);
		}
	}

	public static void clearLog() {
		synchronized (LOG) {
			LOG.clear();
		}
	}

	private static void record(Delivery d) {
		synchronized (LOG) {
			if (LOG.size() >= LOG_SIZE)
				LOG.removeFirst();
			LOG.addLast(d);
		}
	}

	// ---- registration ----

	private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
	}

	public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
		registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
	}

	public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> networkDirection) {
		if (byIndex.containsKey(index))
			throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name + " for " + messageType.getName());
		Codec<MSG> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
		byIndex.put(index, codec);
		byType.putIfAbsent(messageType, codec);
	}

	// ---- sending ----

	public <MSG> void sendToServer(MSG message) {
		deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer, localConnection, true);
	}

	public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
		ServerPlayer local = localPlayer;
		if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER)
			deliver(message, NetworkDirection.PLAY_TO_SERVER, local, localConnection, true);
		else
			deliver(message, target.getDirection(), null, localConnection, target.reaches(local));
	}

	public <MSG> void sendTo(MSG message, Connection manager, NetworkDirection direction) {
		Connection local = localConnection;
		if (direction == NetworkDirection.PLAY_TO_SERVER || direction == NetworkDirection.LOGIN_TO_SERVER)
			deliver(message, direction, localPlayer, manager, true);
		else
			deliver(message, direction, null, manager, local == null || local == manager);
	}

	/** Sends back the other way: to the sender's client for a server-bound message, to the server for a client-bound one. */
	public <MSG> void reply(MSG msgToReply, NetworkEvent.Context context) {
		NetworkDirection back = context.getDirection().reply();
		if (back == NetworkDirection.PLAY_TO_CLIENT || back == NetworkDirection.LOGIN_TO_CLIENT) {
			ServerPlayer local = localPlayer;
			deliver(msgToReply, back, null, context.getNetworkManager(), local == null || context.getSender() == local);
		} else {
			deliver(msgToReply, back, localPlayer, context.getNetworkManager(), true);
		}
	}

	@SuppressWarnings("unchecked")
	private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender, Connection connection, boolean reachesLocal) {
		Codec<MSG> codec;
		synchronized (this) {
			codec = (Codec<MSG>) byType.get(message.getClass());
		}
		if (codec == null)
			throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
		if (codec.direction().isPresent() && codec.direction().get() != direction) {
			LOGGER.warn("Message {} on channel {} is registered for {} but was sent {}; dropped", message.getClass().getName(), name, codec.direction().get(), direction);
			record(new Delivery(name, direction, message.getClass(), message, false, null));
			return;
		}
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		codec.encoder().accept(message, buf);
		if (!reachesLocal) {
			record(new Delivery(name, direction, message.getClass(), message, false, null));
			return;
		}
		MSG copy = codec.decoder().apply(buf);
		NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, connection);
		LogicalSide before = EffectiveSide.set(direction.getReceptionSide());
		Throwable failure = null;
		try {
			codec.handler().accept(copy, () -> context);
		} catch (Throwable t) {
			LOGGER.error("Error handling message {} on channel {}", message.getClass().getName(), name, t);
			failure = t;
		} finally {
			EffectiveSide.set(before);
		}
		if (failure == null)
			failure = context.getFailure();
		record(new Delivery(name, direction, message.getClass(), copy, true, failure));
	}

	@Override
	public String toString() {
		return "SimpleChannel[" + name + "]";
	}

	public static class MessageBuilder<MSG> {
		private final SimpleChannel channel;
		private final Class<MSG> type;
		private final int id;
		private final Optional<NetworkDirection> direction;
		private BiConsumer<MSG, FriendlyByteBuf> encoder;
		private Function<FriendlyByteBuf, MSG> decoder;
		private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

		MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, Optional<NetworkDirection> direction) {
			this.channel = channel;
			this.type = type;
			this.id = id;
			this.direction = direction;
		}

		public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
			this.encoder = encoder;
			return this;
		}

		public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
			this.decoder = decoder;
			return this;
		}

		public void add() {
			BiConsumer<MSG, FriendlyByteBuf> enc = encoder != null ? encoder : (m, b) -> {
			};
			Function<FriendlyByteBuf, MSG> dec = decoder != null ? decoder : b -> null;
			BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler = consumer != null ? consumer : (m, c) -> {
			};
			channel.registerMessage(id, type, enc, dec, handler, direction);
		}
	}
}
