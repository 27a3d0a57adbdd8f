/*
 * Asks the server to add, edit, remove or reorder a rank in the sender's clan. The handler runs on
 * the server thread, requires the sender to be in a clan and hold EDIT_RANKS, then dispatches on
 * the action byte. ADD and EDIT also make non-owners hold every permission they grant, while EDIT,
 * REMOVE and MOVE pass through ClanData's own rank-order checks. After a change is saved with
 * updateSettings, every online member is resynced through ClanSyncPacket. Permissions travel as an
 * int built by encodeBits and read back by decodeBits.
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
     * Action codes for the first byte; MOVE reuses permissionBits to carry the direction.
     */
    public static final byte ADD    = 0;
    public static final byte EDIT   = 1;
    public static final byte REMOVE = 2;
    public static final byte MOVE   = 3;

    private final byte action;
    private final String rankId;
    private final String rankName;
    private final int permissionBits;

    public ClanRankUpdatePacket(byte action, String rankId, String rankName, int permissionBits) {
        this.action = action;
        // Null id and name become empty strings so buffer can always write them.
        this.rankId = rankId != null ? rankId : "";
        this.rankName = rankName != null ? rankName : "";
        this.permissionBits = permissionBits;
    }

    public ClanRankUpdatePacket(FriendlyByteBuf buf) {
        // Field order and string limits (id 64, name 32) must match buffer exactly.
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
            var sender = ctx.get().getSender();
            // Only a packet that arrived from a player has a sender; anything else is ignored.
            if (sender == null) return;
            ClanData clan = ClanManager.getPlayerClan(sender.m_20148_());
            // This membership and EDIT_RANKS check covers every action before the switch runs.
            if (clan == null || !clan.hasPermission(sender.m_20148_(), ClanPermission.EDIT_RANKS)) {
                if (sender.m_20194_() != null)
                    sender.m_213846_(Component.m_237113_("[Clan] No permission!")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // Decoded once for all actions, though only ADD and EDIT use the set.
            java.util.Set<ClanPermission> perms = decodeBits(msg.permissionBits);
            switch (msg.action) {
                case ADD: {
                    // Owners skip the subset rule; a non-owner whose rank holds {A, B} may grant
                    // {A} but not {A, C}.
                    if (!clan.isOwner(sender.m_20148_())) {
                        ClanMember selfMember = clan.getMember(sender.m_20148_());
                        ClanRank selfR = selfMember != null ? clan.getRank(selfMember.getRankId()) : null;
                        if (selfR == null || !selfR.getPermissions().containsAll(perms)) {
                            sender.m_213846_(Component.m_237113_("[Clan] You cannot grant permissions you do not have.")
                                .m_130940_(ChatFormatting.RED));
                            return;
                        }
                    }
                    // A null id is reported to the player as the rank limit and nothing is saved.
                    String newId = clan.addCustomRank(msg.rankName, perms);
                    if (newId != null) {
                        ClanManager.updateSettings(clan);
                        sender.m_213846_(Component.m_237113_("[Clan] Rank '" + msg.rankName + "' created!")
                            .m_130940_(ChatFormatting.GREEN));
                    } else {
                        sender.m_213846_(Component.m_237113_("[Clan] Max 12 ranks reached!")
                            .m_130940_(ChatFormatting.RED));
                    }
                    break;
                }
                case EDIT: {
                    // An unknown rank id is rejected before any other check.
                    ClanRank rank = clan.getRankDefinitions().get(msg.rankId);
                    if (rank == null) {
                        sender.m_213846_(Component.m_237113_("[Clan] Rank not found.")
                            .m_130940_(ChatFormatting.RED));
                        return;
                    }
                    // The "leader" and "owner" ids are refused here even for the clan owner.
                    if ("leader".equals(msg.rankId) || "owner".equals(msg.rankId)) {
                        sender.m_213846_(Component.m_237113_("[Clan] Cannot edit owner/leader rank.")
                            .m_130940_(ChatFormatting.RED));
                        return;
                    }
                    if (!clan.canManageRank(sender.m_20148_(), msg.rankId)) {
                        sender.m_213846_(Component.m_237113_("[Clan] You cannot edit a rank equal to or above your own.")
                            .m_130940_(ChatFormatting.RED));
                        return;
                    }
                    if (!clan.isOwner(sender.m_20148_())) {
                        ClanMember selfMember = clan.getMember(sender.m_20148_());
                        ClanRank selfR = selfMember != null ? clan.getRank(selfMember.getRankId()) : null;
                        if (selfR == null || !selfR.getPermissions().containsAll(perms)) {
                            sender.m_213846_(Component.m_237113_("[Clan] You cannot grant permissions you do not have.")
                                .m_130940_(ChatFormatting.RED));
                            return;
                        }
                    }
                    // The existing rank is changed in place; clearing before addAll makes its
                    // permissions exactly the sent set, so bits of 0 remove all of them.
                    rank.setName(msg.rankName);
                    rank.getPermissions().clear();
                    rank.getPermissions().addAll(perms);
                    ClanManager.updateSettings(clan);
                    sender.m_213846_(Component.m_237113_("[Clan] Rank updated!")
                        .m_130940_(ChatFormatting.GREEN));
                    break;
                }
                case REMOVE: {
                    // Ranks the sender cannot manage are refused before removeRank is tried.
                    if (!clan.canManageRank(sender.m_20148_(), msg.rankId)) {
                        sender.m_213846_(Component.m_237113_("[Clan] You cannot remove a rank equal to or above your own.")
                            .m_130940_(ChatFormatting.RED));
                        return;
                    }
                    if (clan.removeRank(msg.rankId)) {
                        ClanManager.updateSettings(clan);
                        sender.m_213846_(Component.m_237113_("[Clan] Rank removed!")
                            .m_130940_(ChatFormatting.YELLOW));
                    } else {
                        sender.m_213846_(Component.m_237113_("[Clan] Cannot remove this rank.")
                            .m_130940_(ChatFormatting.RED));
                    }
                    break;
                }
                case MOVE: {
                    // For MOVE the sign of permissionBits carries the direction.
                    boolean up = msg.permissionBits < 0;
                    if (clan.moveRank(sender.m_20148_(), msg.rankId, up)) {
                        ClanManager.updateSettings(clan);
                    } else {
                        sender.m_213846_(Component.m_237113_("[Clan] Cannot move this rank there.")
                            .m_130940_(ChatFormatting.RED));
                        // Returning here skips the member resync because nothing changed.
                        return;
                    }
                    break;
                }
                // An unknown action code changes nothing but still falls through to the resync
                // below.
                default:
                    break;
            }
            // Each clan member is looked up among online players, and those found receive fresh
            // clan data; a null lookup is skipped.
            MinecraftServer server = sender.m_20194_();
            if (server != null) {
                for (ClanMember m : clan.getMembers().values()) {
                    ServerPlayer member = server.m_6846_().m_11259_(m.getPlayerId());
                    if (member != null) ClanSyncPacket.sendToPlayer(member);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static int encodeBits(java.util.Set<ClanPermission> perms) {
        int bits = 0;
        // Each permission sets the bit at its ordinal; ordinals 0 and 2 give 0b101, which is 5. An
        // int therefore holds at most 32 distinct permissions.
        for (ClanPermission p : perms) bits |= (1 << p.ordinal());
        return bits;
    }

    public static java.util.Set<ClanPermission> decodeBits(int bits) {
        // Bits with no matching ClanPermission are ignored, and the EnumSet keeps permissions in
        // ordinal order.
        java.util.Set<ClanPermission> perms = EnumSet.noneOf(ClanPermission.class);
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
