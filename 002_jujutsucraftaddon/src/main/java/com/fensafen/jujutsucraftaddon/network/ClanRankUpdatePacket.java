/*
 * Carries a clan rank change from a client to the server as an action code, a rank id, a rank name
 * and the rank's permissions packed into an int. The server handler checks the sender's EDIT_RANKS
 * permission and rebuilds the permission set with decodeBits. It then applies the add, edit or
 * remove to the sender's clan and saves it through ClanManager.updateSettings. Last, it sends a
 * fresh ClanSyncPacket to each member the server finds. encodeBits and decodeBits key every
 * permission by its enum ordinal, so both sides must agree on the enum order.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;

import java.util.EnumSet;
import java.util.Set;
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
public class ClanRankUpdatePacket {
    /**
     * Action codes sent as the first byte; the handler's switch matches only these three values.
     */
    public static final byte ADD = 0;
    public static final byte EDIT = 1;
    public static final byte REMOVE = 2;

    private final byte action;
    private final String rankId;
    private final String rankName;
    private final int permissionBits;

    /**
     * Null id or name become empty strings so buffer always has a string to write; ADD ignores the
     * id and takes the one the clan assigns.
     */
    public ClanRankUpdatePacket(byte action, String rankId, String rankName, int permissionBits) {
        this.action = action;
        this.rankId = rankId != null ? rankId : "";
        this.rankName = rankName != null ? rankName : "";
        this.permissionBits = permissionBits;
    }

    /**
     * Reads fields in the same order and with the same length caps that buffer writes them, so a
     * change on one side must be mirrored on the other.
     */
    public ClanRankUpdatePacket(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.rankId = buf.m_130136_(64);
        this.rankName = buf.m_130136_(32);
        this.permissionBits = buf.readInt();
    }

    public static void buffer(ClanRankUpdatePacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.m_130072_(msg.rankId, 64);
        buf.m_130072_(msg.rankName, 32);
        buf.writeInt(msg.permissionBits);
    }

    public static void handler(ClanRankUpdatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
            // Players in no clan get the same refusal as members lacking EDIT_RANKS.
            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_RANKS)) {
                if (player.m_20194_() != null) {
                    player.m_213846_(Component.m_237113_("[Clan] No permission!").m_130940_(ChatFormatting.RED));
                }
                return;
            }

            Set<ClanPermission> perms = decodeBits(msg.permissionBits);

            switch (msg.action) {
                case ADD -> {
                    // A null id means the clan rejected the new rank, and the reply then reports
                    // the twelve-rank cap.
                    String newId = clan.addCustomRank(msg.rankName, perms);
                    if (newId != null) {
                        ClanManager.updateSettings(clan);
                        player.m_213846_(Component.m_237113_("[Clan] Rank '" + msg.rankName + "' created!").m_130940_(ChatFormatting.GREEN));
                    } else {
                        player.m_213846_(Component.m_237113_("[Clan] Max 12 ranks reached!").m_130940_(ChatFormatting.RED));
                    }
                }
                case EDIT -> {
                    ClanRank rank = clan.getRankDefinitions().get(msg.rankId);
                    // The leader and owner ids are never edited through this packet; a missing or
                    // protected rank is skipped with no reply.
                    if (rank != null && !"leader".equals(msg.rankId) && !"owner".equals(msg.rankId)) {
                        rank.setName(msg.rankName);
                        // Clearing before adding replaces the whole set, so any permission whose
                        // bit is absent is revoked.
                        rank.getPermissions().clear();
                        rank.getPermissions().addAll(perms);
                        ClanManager.updateSettings(clan);
                        player.m_213846_(Component.m_237113_("[Clan] Rank updated!").m_130940_(ChatFormatting.GREEN));
                    }
                }
                case REMOVE -> {
                    if (clan.removeRank(msg.rankId)) {
                        ClanManager.updateSettings(clan);
                        player.m_213846_(Component.m_237113_("[Clan] Rank removed!").m_130940_(ChatFormatting.YELLOW));
                    } else {
                        player.m_213846_(Component.m_237113_("[Clan] Cannot remove this rank.").m_130940_(ChatFormatting.RED));
                    }
                }
            }

            // Runs after every action, even an unknown action byte or a skipped edit, so members
            // always receive the clan's current state; members with no matching player are
            // skipped.
            MinecraftServer server = player.m_20194_();
            if (server != null) {
                for (ClanMember m : clan.getMembers().values()) {
                    ServerPlayer mp = server.m_6846_().m_11259_(m.getPlayerId());
                    if (mp != null) ClanSyncPacket.sendToPlayer(mp);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sets one bit per permission at its ordinal, e.g. ordinals 0 and 2 give 1 | 4 = 5. Ordinals
     * must stay below 32, since Java masks int shift distances to five bits.
     */
    public static int encodeBits(Set<ClanPermission> perms) {
        int bits = 0;
        for (ClanPermission p : perms) {
            bits |= (1 << p.ordinal());
        }
        return bits;
    }

    /**
     * Inverse of encodeBits: 5 yields the permissions at ordinals 0 and 2, and bits with no
     * matching permission are ignored.
     */
    public static Set<ClanPermission> decodeBits(int bits) {
        Set<ClanPermission> perms = EnumSet.noneOf(ClanPermission.class);
        for (ClanPermission p : ClanPermission.values()) {
            if ((bits & (1 << p.ordinal())) != 0) perms.add(p);
        }
        return perms;
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanRankUpdatePacket.class,
                ClanRankUpdatePacket::buffer,
                ClanRankUpdatePacket::new,
                ClanRankUpdatePacket::handler
        );
    }
}
