/*
 * Carries Admin Gojo state from the server to clients. Each message holds a snapshot flag and an
 * immutable list of PlayerState records. The server-side send methods read AdminGojoStateManager
 * snapshots, convert them with toPlayerState and pick the recipients. buffer and readStates must
 * keep the same field order. On arrival, the handler drops anything not travelling to the client
 * and defers the rest to the main thread, where ClientHandler uses the flag to choose which
 * AdminGojoClientSync method gets the list.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.AdminGojoClientSync;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoInfinityMode;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/*
 * Server-to-client sync of Admin Gojo state: a message carries either a full
 * snapshot of all known players or a list of individual state updates.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdminGojoStateSyncMessage {

    /**
     * Shared cap on the number of entries: sendTo truncates to it and readStates rejects counts
     * above it, so both sides agree on the limit.
     */
    private static final int MAX_STATES = 1024;
    /**
     * True means the list is meant as the whole roster. False means the list holds individual
     * updates.
     */
    private final boolean fullSnapshot;
    private final List<PlayerState> states;

    /**
     * One player's state on the wire. The compact constructor rejects a null id or mode, so
     * neither encode nor decode has to handle them.
     */
    public record PlayerState(UUID playerId, boolean adminGojoEnabled,
                              boolean sixEyesActive, AdminGojoInfinityMode infinityMode, boolean activationSequenceRunning) {
        public PlayerState {
            if (playerId == null) {
                throw new IllegalArgumentException("Admin Gojo player ID is required");
            }
            if (infinityMode == null) {
                throw new IllegalArgumentException("Admin Gojo Infinity mode is required");
            }
        }

        /**
         * True only when both flags and the activation flag are off and the mode is DISABLED.
         */
        public boolean isDisabled() {
            return !adminGojoEnabled && !sixEyesActive && infinityMode == AdminGojoInfinityMode.DISABLED
                    && !activationSequenceRunning;
        }
    }

    private AdminGojoStateSyncMessage(boolean fullSnapshot, List<PlayerState> states) {
        this.fullSnapshot = fullSnapshot;
        // List.copyOf makes the list immutable and throws on null elements, so the message cannot
        // change after it is built.
        this.states = List.copyOf(states);
    }

    private AdminGojoStateSyncMessage(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the flag is read before the entries, which is
        // the order buffer writes them.
        this(buffer.readBoolean(), readStates(buffer));
    }

    /**
     * Wire layout is the flag, then the entry count, then for each entry the UUID, enabled, six
     * eyes, the mode's network id and the activation flag. readStates must read in exactly this
     * order.
     */
    public static void buffer(AdminGojoStateSyncMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.fullSnapshot);
        buffer.m_130130_(message.states.size());
        for (PlayerState state : message.states) {
            buffer.m_130077_(state.playerId());
            buffer.writeBoolean(state.adminGojoEnabled());
            buffer.writeBoolean(state.sixEyesActive());
            buffer.m_130130_(state.infinityMode().networkId());
            buffer.writeBoolean(state.activationSequenceRunning());
        }
    }

    public static void handler(AdminGojoStateSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A packet arriving on the server is marked handled and ignored, so this channel cannot
        // change state in that direction.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        // enqueueWork moves the apply step onto the main thread. DistExecutor runs ClientHandler
        // only on the client dist.
        context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> new ClientHandler(message.fullSnapshot, message.states)));
        context.setPacketHandled(true);
    }

    /** Sends the complete current Admin Gojo roster to one player. */
    public static void sendTo(ServerPlayer recipient) {
        if (recipient == null) {
            return;
        }
        // Without a server there is no state manager to read, so nothing is sent.
        MinecraftServer server = recipient.m_20194_();
        if (server == null) {
            return;
        }
        // Entries beyond MAX_STATES are cut here, because readStates would reject a larger count
        // and fail the whole packet.
        List<PlayerState> snapshot = AdminGojoStateManager.snapshots(server).stream()
                .map(AdminGojoStateSyncMessage::toPlayerState)
                .limit(MAX_STATES)
                .toList();
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> recipient),
                new AdminGojoStateSyncMessage(true, snapshot));
    }

    /** Sends one player's state to that player and the clients tracking them. */
    public static void sendStateToTrackers(ServerPlayer source) {
        if (source == null) {
            return;
        }
        // Sent with the flag false, as a single update to the source player and every client
        // tracking them.
        PlayerState state = toPlayerState(AdminGojoStateManager.snapshot(source.m_20148_()));
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source),
                new AdminGojoStateSyncMessage(false, List.of(state)));
    }

    /** Sends one player's current state to every client. */
    public static void sendRemovalToAll(ServerPlayer source) {
        if (source == null || source.m_20194_() == null) {
            return;
        }
        // Holds the manager's current snapshot for the player, broadcast to all clients as a
        // one-entry update.
        PlayerState disabled = toPlayerState(AdminGojoStateManager.snapshot(source.m_20148_()));
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.ALL.noArg(),
                new AdminGojoStateSyncMessage(false, List.of(disabled)));
    }

    /** Sends one source player's state to one recipient. */
    public static void sendStateTo(ServerPlayer recipient, ServerPlayer source) {
        if (recipient == null || source == null) {
            return;
        }
        AdminGojoStateManager.Snapshot snapshot = AdminGojoStateManager.snapshot(source.m_20148_());
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> recipient),
                new AdminGojoStateSyncMessage(false, List.of(toPlayerState(snapshot))));
    }

    /**
     * Runs on the mod bus during common setup. It registers buffer as the encoder, the buffer
     * constructor as the decoder, and handler with the shared channel.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AdminGojoStateSyncMessage.class,
                AdminGojoStateSyncMessage::buffer, AdminGojoStateSyncMessage::new, AdminGojoStateSyncMessage::handler);
    }

    private static PlayerState toPlayerState(AdminGojoStateManager.Snapshot snapshot) {
        return new PlayerState(snapshot.playerId(), snapshot.adminGojoEnabled(),
                snapshot.sixEyesActive(), snapshot.infinityMode(), snapshot.activationSequenceRunning());
    }

    private static List<PlayerState> readStates(FriendlyByteBuf buffer) {
        // A negative count or one above MAX_STATES throws, which fails the packet instead of
        // allocating an oversized list.
        int size = buffer.m_130242_();
        if (size < 0 || size > MAX_STATES) {
            throw new IllegalArgumentException("Invalid Admin Gojo state count: " + size);
        }
        List<PlayerState> decoded = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, matching the field order in buffer.
            // fromNetworkId turns the wire id back into a mode.
            decoded.add(new PlayerState(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(),
                    AdminGojoInfinityMode.fromNetworkId(buffer.m_130242_()), buffer.readBoolean()));
        }
        return decoded;
    }

    /**
     * Only built inside the client-only lambda. It takes its own immutable copy of the list.
     */
    private static final class ClientHandler implements DistExecutor.SafeRunnable {
        private static final long serialVersionUID = 1L;
        private final boolean fullSnapshot;
        private final List<PlayerState> states;

        private ClientHandler(boolean fullSnapshot, List<PlayerState> states) {
            this.fullSnapshot = fullSnapshot;
            this.states = List.copyOf(states);
        }

        @Override
        public void run() {
            // The message flag decides which AdminGojoClientSync entry point receives the list.
            if (fullSnapshot) {
                AdminGojoClientSync.applyStateSnapshot(states);
            } else {
                AdminGojoClientSync.applyStateUpdates(states);
            }
        }
    }
}
