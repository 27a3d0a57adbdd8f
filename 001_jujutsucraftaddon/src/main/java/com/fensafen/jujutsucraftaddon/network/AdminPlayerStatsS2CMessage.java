/*
 * The server's reply to the admin player-stats screen: a kind code (list, stats or backup) and an
 * NBT compound. encode and decode write and read them in that order, and a missing compound
 * decodes as an empty tag. The handler logs and drops the message if it arrives on the server.
 * Otherwise it passes the kind and data to AdminPlayerStatsScreen.receive on the client main
 * thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.AdminPlayerStatsScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AdminPlayerStatsS2CMessage {
    public static final int LIST = 0;
    public static final int STATS = 1;
    public static final int BACKUP = 2;
    /**
     * Written as one byte and read back signed, so a code above 127 changes: 200 comes back as
     * -56.
     */
    private final int kind;
    private final CompoundTag data;

    public AdminPlayerStatsS2CMessage(int kind, CompoundTag data) {
        this.kind = kind;
        this.data = data;
    }

    public static void encode(AdminPlayerStatsS2CMessage msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.kind);
        buf.m_130079_(msg.data);
    }

    public static AdminPlayerStatsS2CMessage decode(FriendlyByteBuf buf) {
        int kind = buf.readByte();
        CompoundTag data = buf.m_130260_();
        // Substituting an empty tag means the screen never receives null data.
        return new AdminPlayerStatsS2CMessage(kind, data == null ? new CompoundTag() : data);
    }

    public static void handle(AdminPlayerStatsS2CMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (context.getDirection().getReceptionSide().isServer()) {
                JujutsucraftaddonMod.LOGGER.warn("[JJKU] Ignoring AdminPlayerStatsS2CMessage received on the server (server->client only).");
                return;
            }
            // handleClient is client-only, and the nested lambda keeps it from being referenced on
            // a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg));
        });
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(AdminPlayerStatsS2CMessage msg) {
        AdminPlayerStatsScreen.receive(msg.kind, msg.data);
    }
}
