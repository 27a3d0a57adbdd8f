/*
 * Handles a client-to-server message that carries one page index, which picks one of two technique
 * names for the sending player. encode and decode move that index as a single int. handle then, on
 * the server thread, sets the player's data and the selected name in that order, and calls the
 * shared technique-start procedure.
 */
package com.fensafen.jujutsucraftaddon.network;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AltarMessageAngel {
    /**
     * Only 0 and 1 lead to any action in handle; any other value is dropped without touching the
     * player.
     */
    private final int page;

    public AltarMessageAngel(int page) {
        this.page = page;
    }

    /**
     * Writes one int, which decode reads back in the same order, so the two must stay matched.
     */
    public static void encode(AltarMessageAngel msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    public static AltarMessageAngel decode(FriendlyByteBuf buf) {
        return new AltarMessageAngel(buf.readInt());
    }

    public static void handle(AltarMessageAngel msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork runs the body on the server's main thread; the side and sender checks drop
        // packets with no server-side player.
        context.enqueueWork(() -> {
            if (!context.getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = context.getSender();
            if (player == null) return;
            String name;
            // Page 1 selects "Extension: Technique Extinguishment"; page 2 or -1 returns here,
            // before any player state is changed.
            switch (msg.page) {
                case 0 ->
                        name = "Extension: Jacob's Ladder - Execute";
                case 1 ->
                        name = "Extension: Technique Extinguishment";
                default -> { return; }
            }
            player.getPersistentData().m_128347_("skill", 0.0D);
            // If the capability is absent, the name is neither set nor synced, yet the steps below
            // still run.
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                cap.PlayerSelectCurseTechniqueName = name;
                cap.syncPlayerVariables(player);
            });
            player.getPersistentData().m_128379_("PRESS_Z", true);
            KeyStartTechniqueOnKeyPressedProcedure.execute(
                    player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        });
        // Set at once, outside the queued task, so the packet counts as handled while the work
        // waits.
        context.setPacketHandled(true);
    }
}
