/*
 * Lets an operator act on any clan from the client: delete a clan, remove a player from whatever
 * clan they are in, rename or retag a clan, or request the full clan list. Packets use the same
 * byte-plus-two-strings layout as ClanActionPacket. handler runs each request on the server thread
 * after checking the sender with m_20310_(2), and sends the "Requires OP" message when that check
 * fails. Results are reported with a "[Clan Admin] " prefix, and affected players are resynced
 * through ClanSyncPacket.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanAdminPacket {

    /**
     * arg1 is the clan id for FORCE_DELETE and FORCE_EDIT and the player UUID text for FORCE_KICK;
     * only FORCE_EDIT reads arg2.
     */
    public static final byte FORCE_DELETE = 0;
    public static final byte FORCE_KICK   = 1;
    public static final byte FORCE_EDIT   = 2;
    public static final byte REQUEST_SYNC = 3;

    private final byte   action;
    private final String arg1;
    private final String arg2;

    public ClanAdminPacket(byte action, String arg1, String arg2) {
        this.action = action;
        this.arg1   = arg1 != null ? arg1 : "";
        this.arg2   = arg2 != null ? arg2 : "";
    }

    /**
     * Must read in the order buffer writes: the action byte first, then arg1 and arg2 with the
     * same 256 limit.
     */
    public ClanAdminPacket(FriendlyByteBuf buf) {
        action = buf.readByte();
        arg1   = buf.m_130136_(256);
        arg2   = buf.m_130136_(256);
    }

    public static void buffer(ClanAdminPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.m_130072_(msg.arg1, 256);
        buf.m_130072_(msg.arg2, 256);
    }

    public static void handler(ClanAdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The check comes before the switch, so no action runs for a sender who fails it, not
            // even REQUEST_SYNC.
            if (!player.m_20310_(2)) {
                player.m_213846_(
                        Component.m_237113_("[Clan Admin] No permission! Requires OP.")
                                .m_130940_(ChatFormatting.RED));
                return;
            }

            switch (msg.action) {
                case FORCE_DELETE -> {
                    if (ClanManager.forceDeleteClan(msg.arg1)) {
                        sendMsg(player, "Clan " + msg.arg1 + " deleted!", ChatFormatting.GREEN);
                        // Tüm oyunculara sync
                        MinecraftServer server = player.m_20194_();
                        if (server != null) {
                            // After a delete, every listed player is resynced, not just the former
                            // members, since the clan's members are not collected beforehand.
                            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                                ClanSyncPacket.sendToPlayer(sp);
                            }
                        }
                    } else {
                        sendMsg(player, "Clan not found!", ChatFormatting.RED);
                    }
                }
                case FORCE_KICK -> {
                    try {
                        // Malformed UUID text throws IllegalArgumentException, which is handled by
                        // the catch below.
                        UUID targetId = UUID.fromString(msg.arg1);
                        if (ClanManager.forceKickPlayer(targetId)) {
                            sendMsg(player, "Player kicked from clan!", ChatFormatting.GREEN);
                            MinecraftServer server = player.m_20194_();
                            if (server != null) {
                                // Only an online target is told and synced; an offline target just
                                // loses the membership.
                                ServerPlayer target = server.m_6846_().m_11259_(targetId);
                                if (target != null) {
                                    target.m_213846_(
                                            Component.m_237113_("[Clan] You were removed from your clan by an admin.")
                                                    .m_130940_(ChatFormatting.RED));
                                    ClanSyncPacket.sendToPlayer(target);
                                }
                            }
                        } else {
                            sendMsg(player, "Player not in any clan!", ChatFormatting.RED);
                        }
                    } catch (IllegalArgumentException e) {
                        sendMsg(player, "Invalid player UUID!", ChatFormatting.RED);
                    }
                }
                case FORCE_EDIT -> {
                    // arg2 holds the name and tag joined at the first '|': "Blades|BLD" gives the
                    // name "Blades" and tag "BLD", "Blades" alone gives a null tag, and "A|B|C"
                    // gives the tag "B|C".
                    String[] parts = msg.arg2.split("\\|", 2);
                    String newName = parts.length > 0 ? parts[0] : "";
                    String newTag  = parts.length > 1 ? parts[1] : null;
                    if (ClanManager.forceEditClan(msg.arg1, newName, newTag)) {
                        sendMsg(player, "Clan updated!", ChatFormatting.GREEN);
                    } else {
                        sendMsg(player, "Clan not found!", ChatFormatting.RED);
                    }
                }
                // Sends the whole clan list back to the requesting admin only.
                case REQUEST_SYNC -> ClanAdminSyncPacket.sendToAdmin(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void sendMsg(ServerPlayer player, String msg, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan Admin] " + msg).m_130940_(color));
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanAdminPacket.class, ClanAdminPacket::buffer,
                ClanAdminPacket::new, ClanAdminPacket::handler);
    }
}
