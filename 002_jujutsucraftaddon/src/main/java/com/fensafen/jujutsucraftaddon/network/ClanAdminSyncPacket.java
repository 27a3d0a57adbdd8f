/*
 * Sends every clan to one admin client as a single JSON string and rebuilds the list there into
 * ClanAdminClientCache. sendToAdmin serializes on the server, buffer and the decoding constructor
 * move the string with a 65536 limit, and handler parses it back on the client's main thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanAdminSyncPacket {

    // ClanRank için özel serializer'lı Gson
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
            .create();

    private final String jsonData;

    public ClanAdminSyncPacket(String jsonData) { this.jsonData = jsonData; }

    public ClanAdminSyncPacket(FriendlyByteBuf buf) {
        this.jsonData = buf.m_130136_(65536);
    }

    public static void buffer(ClanAdminSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.jsonData, 65536);
    }

    public static void handler(ClanAdminSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                // If parsing fails for any reason, the cache is cleared instead of keeping stale
                // data; a null result, as from empty input, also becomes an empty list.
                ClanData[] clans = GSON.fromJson(msg.jsonData, ClanData[].class);
                ClanAdminClientCache.setAllClans(
                        clans != null ? Arrays.asList(clans) : Collections.emptyList());
            } catch (Exception e) {
                ClanAdminClientCache.setAllClans(Collections.emptyList());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void sendToAdmin(ServerPlayer player) {
        Collection<ClanData> allClans = ClanManager.getAllClans();
        // The collection is converted to an array so the JSON matches the ClanData[] type that the
        // handler parses.
        String json = GSON.toJson(allClans.toArray(new ClanData[0]));
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ClanAdminSyncPacket(json));
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanAdminSyncPacket.class, ClanAdminSyncPacket::buffer,
                ClanAdminSyncPacket::new, ClanAdminSyncPacket::handler);
    }
}
