/*
 * Sends one player the clans that have a pending invite for them, as clan id and name, to be
 * stored in ClanClientCache. sendToPlayer reads the invites from ClanManager and fills two lists
 * in the same loop, so index i of each refers to the same clan. buffer writes a count followed by
 * alternating id and name strings of at most 64, and the decoding constructor reads them back in
 * that order. On the client the pairs become InviteEntry records that replace the previous invite
 * list.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Server → Client: send the list of pending clan invites (clan id + name) for the receiving player. */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanInvitesSyncPacket {

    /**
     * Parallel lists: clanIds.get(i) and clanNames.get(i) describe the same invite.
     */
    private final List<String> clanIds;
    private final List<String> clanNames;

    public ClanInvitesSyncPacket(List<String> clanIds, List<String> clanNames) {
        this.clanIds = clanIds;
        this.clanNames = clanNames;
    }

    public ClanInvitesSyncPacket(FriendlyByteBuf buf) {
        // The count comes first; each iteration reads an id and then a name, matching buffer's
        // order.
        int n = buf.m_130242_();
        this.clanIds = new ArrayList<>(n);
        this.clanNames = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            clanIds.add(buf.m_130136_(64));
            clanNames.add(buf.m_130136_(64));
        }
    }

    public static void buffer(ClanInvitesSyncPacket msg, FriendlyByteBuf buf) {
        // Only as many pairs as the shorter list holds are written; with 3 ids and 2 names, 2
        // pairs are sent and the third id is dropped.
        int n = Math.min(msg.clanIds.size(), msg.clanNames.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(msg.clanIds.get(i), 64);
            buf.m_130072_(msg.clanNames.get(i), 64);
        }
    }

    public static void handler(ClanInvitesSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(ClanInvitesSyncPacket msg) {
        List<ClanClientCache.InviteEntry> list = new ArrayList<>();
        // The same shorter-list bound is applied again here before the pairs are turned into
        // entries.
        int n = Math.min(msg.clanIds.size(), msg.clanNames.size());
        for (int i = 0; i < n; i++) {
            list.add(new ClanClientCache.InviteEntry(msg.clanIds.get(i), msg.clanNames.get(i)));
        }
        // The new list replaces the old one, so an empty packet clears every pending invite on the
        // client.
        ClanClientCache.setPendingInvites(list);
    }

    public static void sendToPlayer(ServerPlayer player) {
        List<ClanData> invites = ClanManager.getPendingInvitesFor(player.m_20148_());
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ClanData c : invites) {
            ids.add(c.getClanId());
            names.add(c.getClanName());
        }
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ClanInvitesSyncPacket(ids, names), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanInvitesSyncPacket.class,
                ClanInvitesSyncPacket::buffer,
                ClanInvitesSyncPacket::new,
                ClanInvitesSyncPacket::handler);
    }
}
