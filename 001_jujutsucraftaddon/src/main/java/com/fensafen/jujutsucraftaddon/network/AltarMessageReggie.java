/*
 * Carries one int page that is used on the server. On the server thread the sender and page are
 * passed with the key "Reggie" to CtRadialExtras.legacy. The technique procedure is then called
 * only if that call set PRESS_Z when it was false before. The static methods serve as codec and
 * handler for a network channel.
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

public final class AltarMessageReggie {
    /**
     * The only payload, written and read as a single int.
     */
    private final int page;

    public AltarMessageReggie(int page) {
        this.page = page;
    }

    public AltarMessageReggie(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageReggie message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle are aliases of buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageReggie message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageReggie decode(FriendlyByteBuf buffer) {
        return new AltarMessageReggie(buffer);
    }

    public static void handler(AltarMessageReggie message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets do any work, and setPacketHandled runs in all cases.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Read before pressAction. For example, false before and true after starts the
                // technique, while true before leaves it alone.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageReggie message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        // Nothing happens for a null sender or one that is not a ServerPlayer.
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Reggie", page);
        }
    }
}
