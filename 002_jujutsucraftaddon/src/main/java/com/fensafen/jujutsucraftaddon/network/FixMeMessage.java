/*
 * Client-to-server request that runs PlayerStateSanitizer on the sending player and sends the
 * outcome back to that player as a message.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.PlayerStateSanitizer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-side handler for the client's fix request. Wraps sanitizer to run server-side.
 */
public class FixMeMessage {
    // No payload required
    private final int unused;

    public FixMeMessage() { this.unused = 0; }

    public FixMeMessage(FriendlyByteBuf buf) { this.unused = buf.readInt(); }

    /**
     * The no-arg constructor always sets unused to 0. It is written here and read back by the
     * buffer constructor, so the two must stay in step.
     */
    public static void encode(FixMeMessage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.unused);
    }

    public static FixMeMessage decode(FriendlyByteBuf buf) {
        return new FixMeMessage(buf);
    }

    public static void handle(FixMeMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender();
            // getSender is null when the packet did not come from a player connection, and then
            // nothing is sanitized.
            if (p == null) return;
            try {
                PlayerStateSanitizer.sanitize(p);
                p.m_5661_(Component.m_237113_("§a§l[JJKU] §aPlayer state repaired. Try rejoining if issues persist."), false);
            } catch (Throwable t) {
                // Any Throwable from the sanitizer, errors included, ends up here instead of
                // escaping the queued task. A null getMessage shows as the text null.
                p.m_5661_(Component.m_237113_("§c[JJKU] Fix failed: " + t.getMessage()), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
