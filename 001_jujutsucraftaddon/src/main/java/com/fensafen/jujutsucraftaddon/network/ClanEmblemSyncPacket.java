/*
 * Carries a map from player UUID to clan banner pattern from the server to a client, which stores
 * it in ClanEmblemClientCache. sendToPlayer builds the map from every online player whose clan has
 * a non-empty pattern and sends it to one player only. The decoding constructor must read exactly
 * what buffer writes: a count, then that many UUID and pattern pairs, each pattern limited to 80.
 * The handler replaces the whole client map, so a player missing from a later packet loses their
 * emblem on that client.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: player banner pattern strings for clan emblems.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanEmblemSyncPacket {

    private final Map<UUID, String> emblems;

    public ClanEmblemSyncPacket(Map<UUID, String> emblems) {
        // A null map becomes an empty one, so buffer can always take its size and send a count of
        // zero.
        this.emblems = emblems != null ? emblems : Map.of();
    }

    public ClanEmblemSyncPacket(FriendlyByteBuf buf) {
        // The leading count tells how many UUID and pattern pairs follow; the map is presized to
        // it.
        int n = buf.m_130242_();
        this.emblems = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            String pattern = buf.m_130136_(80);
            emblems.put(id, pattern);
        }
    }

    public static void buffer(ClanEmblemSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.emblems.size());
        for (Map.Entry<UUID, String> e : msg.emblems.entrySet()) {
            buf.m_130077_(e.getKey());
            // A null pattern is written as an empty string, so the client stores "" for that
            // player instead of null.
            buf.m_130072_(e.getValue() != null ? e.getValue() : "", 80);
        }
    }

    public static void handler(ClanEmblemSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The work is queued for the main thread, and DistExecutor runs handleClient only on a
            // client, so the client-only cache is never touched on a server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(ClanEmblemSyncPacket msg) {
        ClanEmblemClientCache.setAll(msg.emblems);
    }

    /**
     * Syncs emblems for all online players that belong to a clan with a banner pattern.
     */
    public static void sendToPlayer(ServerPlayer player) {
        // Without a server there is no player list to read, so nothing is sent.
        if (player == null || player.m_20194_() == null) return;
        Map<UUID, String> map = new HashMap<>();
        for (ServerPlayer p : player.m_20194_().m_6846_().m_11314_()) {
            ClanData clan = ClanManager.getPlayerClan(p.m_20148_());
            if (clan == null) continue;
            String pattern = clan.getBannerPattern();
            // Players with no clan or an empty pattern are left out, so getEmblem returns null for
            // them on the client.
            if (pattern == null || pattern.isEmpty()) continue;
            map.put(p.m_20148_(), pattern);
        }
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ClanEmblemSyncPacket(map), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanEmblemSyncPacket.class,
                ClanEmblemSyncPacket::buffer,
                ClanEmblemSyncPacket::new,
                ClanEmblemSyncPacket::handler);
    }
}
