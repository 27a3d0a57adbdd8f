/*
 * Turns a page index sent by the client into a skill number and technique name for the sending
 * player. It then starts that technique on the server thread. The int page is carried by encode
 * and decode. handle maps three pages to fixed pairs, writes the pair into the player's persistent
 * data and capability, and calls the shared technique-start procedure.
 */
package com.fensafen.jujutsucraftaddon.network;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AltarMessageHazenoki {
    /**
     * Valid pages are 0, 1 and 2; every other value makes handle return without changes.
     */
    private final int page;

    public AltarMessageHazenoki(int page) {
        this.page = page;
    }

    /**
     * The single int written here must match the single int read in decode.
     */
    public static void encode(AltarMessageHazenoki msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    public static AltarMessageHazenoki decode(FriendlyByteBuf buf) {
        return new AltarMessageHazenoki(buf.readInt());
    }

    public static void handle(AltarMessageHazenoki msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Work is queued to the server thread; packets received client-side or lacking a sender
        // player stop here.
        context.enqueueWork(() -> {
            if (!context.getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = context.getSender();
            if (player == null) return;
            double skill;
            String name;
            // Both locals are set in each non-returning branch, so they are definitely assigned
            // below. For example, page 2 gives skill 4520.0 and name "Domain Expansion: Iori
            // Hazenoki", while page 3 returns.
            switch (msg.page) {
                case 0 -> {
                    skill = 4505.0D;
                    name = "Tooth";
                }
                case 1 -> {
                    skill = 4510.0D;
                    name = "Eye";
                }
                case 2 -> {
                    skill = 4520.0D;
                    name = "Domain Expansion: Iori Hazenoki";
                }
                default -> {
                    return;
                }
            }
            // The chosen skill number and "skill" key go to m_128347_ before the name is synced.
            player.getPersistentData().m_128347_("skill", skill);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                cap.PlayerSelectCurseTechniqueName = name;
                cap.syncPlayerVariables(player);
            });
            player.getPersistentData().m_128379_("PRESS_Z", true);
            // Called only after skill, name and the PRESS_Z key are set, passing the player's
            // level and position from the player itself.
            KeyStartTechniqueOnKeyPressedProcedure.execute(
                    player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        });
        // Marked handled immediately rather than inside the queued task.
        context.setPacketHandled(true);
    }
}
