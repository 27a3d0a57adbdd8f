package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: player confirmed they want to Rebirth.
 *
 * <p>The server re-validates everything from scratch (gate via
 * {@link RebirthManager#canRebirth}), then runs the perform sequence
 * ({@link RebirthManager#performRebirth}). The server is authoritative -
 * the client GUI is only a UX affordance, never trusted.
 */
public class JjkuRebirthPerformMessage {

    private final int unused;

    public JjkuRebirthPerformMessage() {
        this.unused = 0;
    }

    public JjkuRebirthPerformMessage(FriendlyByteBuf buf) {
        this.unused = buf.readInt();
    }

    public static void encode(JjkuRebirthPerformMessage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.unused);
    }

    public static JjkuRebirthPerformMessage decode(FriendlyByteBuf buf) {
        return new JjkuRebirthPerformMessage(buf);
    }

    public static void handle(JjkuRebirthPerformMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;

            // Anti-spam: dedupe within 1 second of last attempt.
            long now = sender.m_9236_().m_46467_();
            long last = sender.getPersistentData().m_128454_("jjku_rebirth_perform_cd");
            if (now - last < 20) return;
            sender.getPersistentData().m_128356_("jjku_rebirth_perform_cd", now);

            // Old grade-rebirth mode: direct the player to the Upgrade menu instead.
            if (RebirthManager.isOldRebirthMode(sender.m_9236_())) {
                sender.m_5661_(Component.m_237113_(
                        "§c§l[Rebirth] §cOld grade-rebirth is active - rebirth via the Upgrade menu (Skill Points)."),
                        false);
                return;
            }

            if (!RebirthManager.canRebirth(sender)) {
                sender.m_5661_(Component.m_237113_(
                        "§c§l[Rebirth] §cRequirements not met - missing: "
                                + RebirthManager.missingRequirements(sender)), false);
                return;
            }

            boolean success = RebirthManager.performRebirth(sender);
            if (!success) {
                sender.m_5661_(Component.m_237113_(
                        "§c§l[Rebirth] §cRebirth failed — please contact the server owner."), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
