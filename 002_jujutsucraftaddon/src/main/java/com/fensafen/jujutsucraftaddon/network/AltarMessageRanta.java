package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RadialBarHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Network message handler for Ranta Zenin's Altar techniques.
 * 
 * <p>Handles two techniques:
 * <ul>
 *   <li><b>Page 0 - Evil Eye</b></li>
 *   <li><b>Page 1 - Domain Expansion</b>: Ranta Zenin domain</li>
 * </ul>
 * 
 * Uses RadialBarHelper to select and execute the technique.
 */
public class AltarMessageRanta {

    private final int page;

    public AltarMessageRanta(int page) {
        this.page = page;
    }

    // Encode into packet buffer
    public static void encode(AltarMessageRanta msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    // Decode from packet buffer
    public static AltarMessageRanta decode(FriendlyByteBuf buf) {
        return new AltarMessageRanta(buf.readInt());
    }

    // Handle server-side logic
    public static void handle(AltarMessageRanta msg, Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the server thread. The sender can be null, and without one nothing
        // happens.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null)
                return;

            // Only pages 0 and 1 act, and any other value is ignored. Each page passes its own
            // fixed numbers to RadialBarHelper unchanged.
            switch (msg.page) {
                case 0 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 5, 4610, "Evil Eye", 200);
                case 1 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 20, 4620, "Domain Expansion: Ranta Zenin", 1250);
            }
        });
        // Set outside the task, so the packet counts as handled before the task runs.
        ctx.get().setPacketHandled(true);
    }
}
