/*
 * Pushes a player's clan to that player's client as a JSON string. sendToPlayer looks up the
 * player's clan on the server and serialises it with a Gson instance that uses ClanRank's own
 * serializer. It sends an empty string when the player has no clan. On the client the handler
 * parses the string back into ClanData and stores the result in ClanClientCache.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;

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

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanSyncPacket {
    /**
     * Used both to write and to parse, so the ClanRank adapter shapes the JSON in both directions.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
            .create();

    private final String clanJson;

    public ClanSyncPacket(String clanJson) {
        this.clanJson = clanJson;
    }

    public ClanSyncPacket(FriendlyByteBuf buf) {
        // Reads with the same 32767 cap that buffer writes with.
        this.clanJson = buf.m_130136_(32767);
    }

    public static void buffer(ClanSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.clanJson, 32767);
    }

    public static void handler(ClanSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor limits handleClient to the client side, so a dedicated server never runs
        // it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg)));
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(ClanSyncPacket msg) {
        // An empty string is sendToPlayer's signal for no clan and clears the cache.
        if (msg.clanJson == null || msg.clanJson.isEmpty()) {
            ClanClientCache.setCurrentClan(null);
            return;
        }
        try {
            ClanData clan = GSON.fromJson(msg.clanJson, ClanData.class);
            ClanClientCache.setCurrentClan(clan);
        } catch (Exception e) {
            ClanClientCache.setCurrentClan(null);
        }
    }

    public static void sendToPlayer(ServerPlayer player) {
        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        // The empty string stands for no clan, which handleClient turns back into a null cache
        // entry.
        String json = clan != null ? GSON.toJson(clan) : "";
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ClanSyncPacket(json),
                player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanSyncPacket.class,
                ClanSyncPacket::buffer,
                ClanSyncPacket::new,
                ClanSyncPacket::handler
        );
    }
}
