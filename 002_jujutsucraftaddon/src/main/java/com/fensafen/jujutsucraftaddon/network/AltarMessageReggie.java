package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RadialBarHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Network message handler for Reggie Star cursed tool techniques.
 * 
 * <p>Handles six techniques:
 * <ul>
 *   <li><b>Page 0 - Kitchen Knife</b></li>
 *   <li><b>Page 1 - Car</b></li>
 *   <li><b>Page 2 - Truck</b></li>
 *   <li><b>Page 3 - House</b></li>
 *   <li><b>Page 4 - Reggie Star Domain</b>: Domain expansion</li>
 *   <li><b>Page 5 - Bayer Knife</b></li>
 * </ul>
 * 
 * Uses RadialBarHelper to select and execute the technique.
 */
public class AltarMessageReggie {

    /**
     * This is the only field sent. encode and decode each handle one int and must stay in step.
     */
    private final int page;

    public AltarMessageReggie(int page) {
        this.page = page;
    }

    // Encode into packet buffer
    public static void encode(AltarMessageReggie msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    // Decode from packet buffer
    public static AltarMessageReggie decode(FriendlyByteBuf buf) {
        return new AltarMessageReggie(buf.readInt());
    }

    // Handle server-side logic
    public static void handle(AltarMessageReggie msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender there is nothing to act on, so the task ends.
            if (player == null)
                return;

            // Page numbers follow the class list, 0 to 5, from Kitchen Knife through Bayer Knife.
            // Values outside that range fall through without effect.
            switch (msg.page) {
                case 0 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 5, 4405, "Kitchen Knife", 100);
                case 1 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 6, 4410, "Car", 200);
                case 2 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 7, 4411, "Truck", 300);
                case 3 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 8, 4415, "House", 400);
                case 4 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 20, 4420, "Domain Expansion: Reggie Star", 1250);
                case 5 -> RadialBarHelper.selectAndExecute(player, player.m_9236_(), 9, 4430, "Bayer Knife", 150);
            }
        });
        // Marked handled immediately, and the queued task runs later.
        ctx.get().setPacketHandled(true);
    }
}
