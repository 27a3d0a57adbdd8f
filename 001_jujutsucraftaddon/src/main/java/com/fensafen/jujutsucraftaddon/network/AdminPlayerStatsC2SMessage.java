/*
 * A request from the admin player-stats client to the server. It carries an action code, an
 * optional target UUID, a key/value pair, a backup id and a slot. The constructor turns null
 * strings into empty ones and trims key to 32 and value to 64 characters, the same limits encode
 * and decode pass to the buffer. The handler runs on the server main thread and passes the message
 * and its sending player to AdminPlayerStats.handle.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.admin.AdminPlayerStats;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AdminPlayerStatsC2SMessage {
    /**
     * Action codes stored in action. encode writes the code as one byte and decode reads it back
     * signed, so codes must stay below 128 to round-trip.
     */
    public static final int LIST = 0;
    public static final int STATS = 1;
    public static final int SET = 2;
    public static final int VIEW_BACKUP = 3;
    public static final int GIVE_ITEM = 4;
    public static final int RESTORE = 5;
    public static final int BACKUP_NOW = 6;
    public final int action;
    @Nullable
    public final UUID target;
    public final String key;
    public final String value;
    public final long backupId;
    public final int slot;

    public AdminPlayerStatsC2SMessage(int action, @Nullable UUID target, String key, String value, long backupId, int slot) {
        this.action = action;
        this.target = target;
        this.key = key == null ? "" : key.length() > 32 ? key.substring(0, 32) : key;
        this.value = value == null ? "" : value.length() > 64 ? value.substring(0, 64) : value;
        this.backupId = backupId;
        this.slot = slot;
    }

    public static void encode(AdminPlayerStatsC2SMessage msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        // A presence flag precedes the UUID, so a null target decodes back as null.
        buf.writeBoolean(msg.target != null);
        if (msg.target != null) buf.m_130077_(msg.target);
        buf.m_130072_(msg.key, 32);
        buf.m_130072_(msg.value, 64);
        buf.writeLong(msg.backupId);
        buf.m_130130_(msg.slot);
    }

    public static AdminPlayerStatsC2SMessage decode(FriendlyByteBuf buf) {
        int action = buf.readByte();
        UUID target = buf.readBoolean() ? buf.m_130259_() : null;
        return new AdminPlayerStatsC2SMessage(action, target, buf.m_130136_(32), buf.m_130136_(64), buf.readLong(), buf.m_130242_());
    }

    public static void handle(AdminPlayerStatsC2SMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer admin = context.getSender();
            // getSender() gives null when no player is behind the packet, and then the request is
            // dropped.
            if (admin != null) AdminPlayerStats.handle(admin, msg);
        });
        context.setPacketHandled(true);
    }
}
