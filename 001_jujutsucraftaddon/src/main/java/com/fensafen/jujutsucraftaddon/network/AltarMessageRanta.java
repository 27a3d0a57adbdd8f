/*
 * Holds one int page that is used on the server. On the server thread the sender and page go under
 * the key "Ranta" to CtRadialExtras.legacy, and the technique procedure runs if that call switched
 * PRESS_Z from false to true. Its static methods form the codec and handler pair for a network
 * channel.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.CtRadialExtras;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class AltarMessageRanta {
    /**
     * The sole payload, carried as a 4-byte int.
     */
    private final int page;

    public AltarMessageRanta(int page) {
        this.page = page;
    }

    public AltarMessageRanta(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageRanta message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle only forward to buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageRanta message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageRanta decode(FriendlyByteBuf buffer) {
        return new AltarMessageRanta(buffer);
    }

    public static void handler(AltarMessageRanta message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Client-to-server packets are the only ones acted on, but every packet is marked handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // The value is taken before pressAction. Only a false-to-true change of PRESS_Z
                // during this packet starts KeyStartTechniqueOnKeyReleasedProcedure.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageRanta message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        // A null sender, or one that is not a ServerPlayer, does nothing.
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Ranta", page);
        }
    }
}
