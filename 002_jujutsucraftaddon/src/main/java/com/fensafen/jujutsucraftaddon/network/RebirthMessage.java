/*
 * Client-to-server request that asks RebirthManager to rebirth the sending player. The server
 * first checks canRebirth and tells the player when the requirements are not met. Only after that
 * does it call performRebirth, and it reports a generic failure when that returns false.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RebirthMessage {
    private final int unused;

    public RebirthMessage() {
        this.unused = 0;
    }

    public RebirthMessage(FriendlyByteBuf buffer) {
        this.unused = buffer.readInt();
    }

    /**
     * Writes the int held in unused. The buffer constructor reads the same int, so both sides
     * agree on a four-byte body.
     */
    public static void encode(RebirthMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.unused);
    }

    public static RebirthMessage decode(FriendlyByteBuf buffer) {
        return new RebirthMessage(buffer);
    }

    public static void handle(RebirthMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Dropped when no player sent it.
            if (player == null) return;

            // Check if player can rebirth
            if (!RebirthManager.canRebirth(player)) {
                // Checked before performRebirth, so a player who fails the requirements gets this
                // specific message and performRebirth is never reached.
                player.m_5661_(Component.m_237113_("§cYou don't meet the rebirth requirements!"), true);
                return;
            }

            // Perform rebirth
            if (!RebirthManager.performRebirth(player)) {
                // A false return is reported only with this generic text. On success, nothing is
                // sent from here.
                player.m_5661_(Component.m_237113_("§cRebirth failed."), true);
            }
        });
        context.setPacketHandled(true);
    }
}
