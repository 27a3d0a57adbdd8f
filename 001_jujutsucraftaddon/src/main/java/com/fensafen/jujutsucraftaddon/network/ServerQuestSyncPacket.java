package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pushed by the server to clients so quest edits apply live.
 * The payload is a JSON array of quest rows, applied on the client side only.
 *
 * Size cap: the payload read is capped via {@link #MAX_BYTES}.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ServerQuestSyncPacket {

    /**
     * 256 KiB (262,144 bytes) is the most this side reads from the buffer.
     */
    private static final int MAX_BYTES = 256 * 1024;

    public final String json; // JSON array of quest rows

    /**
     * A null argument becomes an empty array, so encode never calls getBytes on null.
     */
    public ServerQuestSyncPacket(String json) { this.json = json == null ? "[]" : json; }

    public ServerQuestSyncPacket(FriendlyByteBuf buf) {
        // Decodes the byte array as UTF-8, the same charset encode uses.
        this.json = new String(buf.m_130101_(MAX_BYTES), StandardCharsets.UTF_8);
    }

    public static void encode(ServerQuestSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130087_(pkt.json.getBytes(StandardCharsets.UTF_8));
    }

    public static void handle(ServerQuestSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Applied only on the receiving client. Elsewhere the packet is still marked handled but
        // ignored.
        if (c.getDirection().getReceptionSide().isClient()) {
            c.enqueueWork(() -> com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.applyServerQuestsFromJson(pkt.json));
        }
        c.setPacketHandled(true);
    }

    /**
     * Registers this message on the channel during common setup on the mod-event bus.
     */
    @SubscribeEvent
    public static void register(FMLCommonSetupEvent event) {
        // The constructor that takes a buffer serves as the decoder.
        JujutsucraftaddonMod.addNetworkMessage(ServerQuestSyncPacket.class,
                ServerQuestSyncPacket::encode, ServerQuestSyncPacket::new,
                ServerQuestSyncPacket::handle);
    }
}
