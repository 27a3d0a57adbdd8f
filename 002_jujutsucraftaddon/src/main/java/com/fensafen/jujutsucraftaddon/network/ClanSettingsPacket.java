/*
 * Sends a full set of clan settings from a client to the server: tag, up to ten rules, an RGB
 * colour, a banner index, the friendly-fire flag and an optional territory centre and radius. The
 * handler requires the sender to be in a clan and hold EDIT_SETTINGS, then writes every field into
 * the clan. The territory is applied only when the flag is set and MANAGE_TERRITORY is also held.
 * Changes are saved through ClanManager.updateSettings and ClanSyncPacket is resent to each member
 * found on the server.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;

import java.util.ArrayList;
import java.util.List;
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
public class ClanSettingsPacket {
    private final String clanTag;
    private final List<String> rules;
    private final int colorR, colorG, colorB;
    private final int bannerIndex;
    private final boolean friendlyFire;
    /**
     * When false, the territory ints are still sent but the handler ignores them.
     */
    private final boolean setTerritory;
    private final int terX, terY, terZ, terRadius;

    public ClanSettingsPacket(String clanTag, List<String> rules,
                              int colorR, int colorG, int colorB, int bannerIndex,
                              boolean friendlyFire, boolean setTerritory,
                              int terX, int terY, int terZ, int terRadius) {
        this.clanTag = clanTag;
        // A null rules list becomes empty so buffer can take its size.
        this.rules = rules != null ? rules : new ArrayList<>();
        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.bannerIndex = bannerIndex;
        this.friendlyFire = friendlyFire;
        this.setTerritory = setTerritory;
        this.terX = terX;
        this.terY = terY;
        this.terZ = terZ;
        this.terRadius = terRadius;
    }

    public ClanSettingsPacket(FriendlyByteBuf buf) {
        this.clanTag = buf.m_130136_(8);
        // buffer caps the count at 10, so it fits the signed byte read here.
        int ruleCount = buf.readByte();
        this.rules = new ArrayList<>();
        for (int i = 0; i < ruleCount; i++) {
            this.rules.add(buf.m_130136_(128));
        }
        // Colours travel as single bytes: writeByte keeps only the low 8 bits and readUnsignedByte
        // returns 0–255, so a colour of 300 arrives as 44.
        this.colorR = buf.readUnsignedByte();
        this.colorG = buf.readUnsignedByte();
        this.colorB = buf.readUnsignedByte();
        // Read as a signed byte, so an index of 200 written by buffer arrives as -56.
        this.bannerIndex = buf.readByte();
        this.friendlyFire = buf.readBoolean();
        this.setTerritory = buf.readBoolean();
        this.terX = buf.readInt();
        this.terY = buf.readInt();
        this.terZ = buf.readInt();
        this.terRadius = buf.readInt();
    }

    public static void buffer(ClanSettingsPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.clanTag, 8);
        // Rules past the tenth are dropped; the count and the loop use the same cap so the
        // reader's count matches the strings that follow.
        buf.writeByte(Math.min(msg.rules.size(), 10));
        for (int i = 0; i < Math.min(msg.rules.size(), 10); i++) {
            buf.m_130072_(msg.rules.get(i), 128);
        }
        buf.writeByte(msg.colorR);
        buf.writeByte(msg.colorG);
        buf.writeByte(msg.colorB);
        buf.writeByte(msg.bannerIndex);
        buf.writeBoolean(msg.friendlyFire);
        buf.writeBoolean(msg.setTerritory);
        buf.writeInt(msg.terX);
        buf.writeInt(msg.terY);
        buf.writeInt(msg.terZ);
        buf.writeInt(msg.terRadius);
    }

    public static void handler(ClanSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
            // Players in no clan are ignored without a reply.
            if (clan == null) return;

            if (!clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) {
                player.m_213846_(Component.m_237113_("[Clan] No permission to edit settings!").m_130940_(ChatFormatting.RED));
                return;
            }

            // Every setting except territory is overwritten with the packet's values, so the
            // client must send the full current state, not only changed fields.
            clan.setClanTag(msg.clanTag);
            clan.setRules(msg.rules);
            clan.setClanColor(msg.colorR, msg.colorG, msg.colorB);
            clan.setBannerIndex(msg.bannerIndex);
            clan.setFriendlyFire(msg.friendlyFire);

            // Lacking MANAGE_TERRITORY does not block the rest: the other settings still save and
            // the success message still shows.
            if (msg.setTerritory && clan.hasPermission(player.m_20148_(), ClanPermission.MANAGE_TERRITORY)) {
                // The world name comes from the sending player, not from the packet, so the centre
                // is paired with the sender's world.
                String worldName = player.m_9236_().m_46472_().m_135782_().toString();
                clan.setTerritory(msg.terX, msg.terY, msg.terZ, worldName, msg.terRadius);
            }

            ClanManager.updateSettings(clan);
            player.m_213846_(Component.m_237113_("[Clan] Settings saved!").m_130940_(ChatFormatting.GREEN));

            // Members including the sender get the updated clan; members with no matching player
            // are skipped.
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

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanSettingsPacket.class,
                ClanSettingsPacket::buffer,
                ClanSettingsPacket::new,
                ClanSettingsPacket::handler
        );
    }
}
