/*
 * Tells the server which of two altar pages a player chose. The handler maps the page number to a
 * required tag, a radial slot and a starting cost. It then flags PRESS_Z in the player's
 * persistent data and passes these values to RadialBarHelper.selectAndExecute.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RadialBarHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AltarMessageAngel {

    /**
     * Only 0 and 1 are acted on; any other value makes handle return without changing anything.
     */
    private final int page;

    public AltarMessageAngel(int page) {
        this.page = page;
    }

    public static void encode(AltarMessageAngel msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    public static AltarMessageAngel decode(FriendlyByteBuf buf) {
        return new AltarMessageAngel(buf.readInt());
    }

    public static void handle(AltarMessageAngel msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null)
                return;

            String requiredTag;
            int slot;
            double initialCost;

            // Page 1, for example, yields the Technique Extinguishment tag, slot 6 and cost 600.0;
            // an unknown page returns here, before PRESS_Z is written.
            switch (msg.page) {
                case 0 -> { // Jacob's Ladder - Execute
                    requiredTag = "Extension: Jacob's Ladder - Execute";
                    slot = 5;
                    initialCost = 500.0;
                }
                case 1 -> { // Technique Extinguishment
                    requiredTag = "Extension: Technique Extinguishment";
                    slot = 6;
                    initialCost = 600.0;
                }
                default -> {
                    return;
                }
            }

            // Mark Z as pressed, then run the selected radial slot
            player.getPersistentData().m_128379_("PRESS_Z", true);
            RadialBarHelper.selectAndExecute(player, player.m_9236_(), slot, 0, requiredTag, initialCost);
        });
        // Set right after queueing, so it applies even when the queued work later returns early.
        ctx.get().setPacketHandled(true);
    }
}
