/*
 * Sends every clan from ClanManager to one player as a JSON array and fills ClanAdminClientCache
 * on the receiving client. One shared Gson does both serializing and parsing. It uses
 * ClanRank.Serializer for ranks and leaves out ClanData's claimedChunks field. sendToAdmin checks
 * the JSON size before sending and refuses oversized data with a log entry and a chat notice. The
 * client handler replaces the cache only when parsing succeeds, and keeps the old list on failure.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: Sendet alle Clan-Daten an einen Admin.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanAdminSyncPacket {

    /**
     * Excludes claimedChunks only when it is declared on ClanData. Because the same Gson parses on
     * the client, that field is never filled from the JSON there.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Matches on declaring class and name together, so a field called
                    // claimedChunks on any other class is still serialized.
                    return f.getDeclaringClass() == ClanData.class && "claimedChunks".equals(f.getName());
                }
                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    /** Max chars sent on the wire. */
    private static final int MAX_JSON_CHARS = 64 * 1024;

    private final String jsonData;

    /**
     * Used by sendToAdmin only after the JSON has passed the size check.
     */
    public ClanAdminSyncPacket(String jsonData) {
        this.jsonData = jsonData;
    }

    // ---- Codec ----

    public ClanAdminSyncPacket(FriendlyByteBuf buf) {
        // Reader and writer pass the same MAX_JSON_CHARS (65536) limit, and sendToAdmin keeps to
        // it before anything is written.
        this.jsonData = buf.m_130136_(MAX_JSON_CHARS);
    }

    public static void buffer(ClanAdminSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.jsonData, MAX_JSON_CHARS);
    }

    // ---- Handler (CLIENT only) ----

    public static void handler(ClanAdminSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The parse runs through DistExecutor only on Dist.CLIENT, so on a dedicated server the
        // queued work does nothing.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () -> handleClient(msg)
                )
        );
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClanAdminSyncPacket msg) {
        try {
            // A null result, which Gson returns for empty input, sets the cache to an empty list
            // rather than storing null.
            ClanData[] clans = GSON.fromJson(msg.jsonData, ClanData[].class);
            ClanAdminClientCache.setAllClans(clans != null
                    ? Arrays.asList(clans)
                    : Collections.emptyList());
        } catch (Exception e) {
            // The length is only for the log and the chat notice; a null string is reported as 0
            // chars.
            int len = msg.jsonData != null ? msg.jsonData.length() : 0;
            JujutsucraftaddonMod.LOGGER.error("JJKUR: clan admin sync could not be parsed ({} chars, wire limit {}) — admin list left untouched", len, MAX_JSON_CHARS, e);
            // Don't wipe the admin's list on a bad packet — just tell them receiving failed.
            notifyClient("Clan admin data could not be loaded (" + len + " chars). Check the server log.");
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static void notifyClient(String text) {
        // When no local player exists the notice is dropped, and only the log entry stays.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_213846_(Component.m_237113_("[Clan] " + text)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    // ---- Senden vom Server ----

    public static void sendToAdmin(ServerPlayer player) {
        // The same snapshot is used both for the JSON and for the clan count in the error report.
        var allClans = ClanManager.getAllClans();
        String json = GSON.toJson(allClans.toArray(new ClanData[0]));
        int chars = json.length();
        int bytes = json.getBytes(StandardCharsets.UTF_8).length;
        // Checks characters against 65536 and UTF-8 bytes against 196608 (three times the limit).
        // For example, 70,000 chars is refused even if every character is one byte.
        if (chars > MAX_JSON_CHARS || bytes > MAX_JSON_CHARS * 3) {
            // Too large to transmit intact, so nothing is sent; report it instead.
            JujutsucraftaddonMod.LOGGER.error(
                    "JJKUR: clan admin sync too large — {} clans, {} chars / {} bytes (limit {} chars). Packet NOT sent.",
                    allClans.size(), chars, bytes, MAX_JSON_CHARS);
            player.m_213846_(Component.m_237113_(
                    "[Clan] Too much clan data to send (" + allClans.size() + " clans, " + chars
                    + " chars, limit " + MAX_JSON_CHARS + "). The admin list is NOT complete — see server log.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // Goes only to the given player, not to everyone online.
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ClanAdminSyncPacket(json)
        );
    }

    // ---- Registration ----

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanAdminSyncPacket.class,
                ClanAdminSyncPacket::buffer,
                ClanAdminSyncPacket::new,
                ClanAdminSyncPacket::handler
        );
    }
}
