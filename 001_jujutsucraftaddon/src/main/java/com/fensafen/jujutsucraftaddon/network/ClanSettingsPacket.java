/*
 * Asks the server to change the sender's clan tag, rules, colour, banner index and friendly-fire
 * flag. buffer and the decoding constructor use the same field order, with rules sent behind a
 * presence flag and capped at 20 entries. The handler requires clan membership, rejects any
 * request that sets territory, then requires EDIT_SETTINGS before applying the fields. Changes are
 * saved through ClanManager.updateSettings and then sent to each online member with
 * ClanSyncPacket.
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
    /**
     * A null list means "leave the rules as they are"; on the wire a boolean flag tells the two
     * cases apart.
     */
    private final List<String> rules;
    /**
     * Colour components and bannerIndex travel as one byte each and are read back unsigned, so
     * only 0 to 255 survives; 300 arrives as 44.
     */
    private final int colorR, colorG, colorB;
    private final int bannerIndex;
    private final boolean friendlyFire;
    private final boolean setTerritory;
    /**
     * Territory centre and radius are sent as four plain ints after the setTerritory flag.
     */
    private final int terX, terY, terZ, terRadius;

    public ClanSettingsPacket(String clanTag, List<String> rules,
                               int r, int g, int b, int bannerIndex, boolean friendlyFire,
                               boolean setTerritory, int terX, int terY, int terZ, int terRadius) {
        this.clanTag = clanTag;
        this.rules = rules;
        this.colorR = r; this.colorG = g; this.colorB = b;
        this.bannerIndex = bannerIndex;
        this.friendlyFire = friendlyFire;
        this.setTerritory = setTerritory;
        this.terX = terX; this.terY = terY; this.terZ = terZ; this.terRadius = terRadius;
    }

    public ClanSettingsPacket(FriendlyByteBuf buf) {
        this.clanTag = buf.m_130136_(8);
        boolean hasRules = buf.readBoolean();
        if (hasRules) {
            // The count is one unsigned byte capped at 20 on read as well, so a larger count reads
            // only 20 strings.
            int ruleCount = Math.min(20, buf.readUnsignedByte());
            List<String> r = new ArrayList<>();
            for (int i = 0; i < ruleCount; i++) r.add(buf.m_130136_(128));
            this.rules = r;
        } else this.rules = null;
        this.colorR = buf.readUnsignedByte();
        this.colorG = buf.readUnsignedByte();
        this.colorB = buf.readUnsignedByte();
        this.bannerIndex = buf.readUnsignedByte();
        this.friendlyFire = buf.readBoolean();
        this.setTerritory = buf.readBoolean();
        this.terX = buf.readInt();
        this.terY = buf.readInt();
        this.terZ = buf.readInt();
        this.terRadius = buf.readInt();
    }

    public static void buffer(ClanSettingsPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.clanTag, 8);
        buf.writeBoolean(msg.rules != null);
        if (msg.rules != null) {
            // Rules past the twentieth are dropped; a list of 25 sends only its first 20.
            int n = Math.min(msg.rules.size(), 20);
            buf.writeByte(n);
            for (int i = 0; i < n; i++) buf.m_130072_(msg.rules.get(i), 128);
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
            var sender = ctx.get().getSender();
            if (sender == null) return;
            ClanData clan = ClanManager.getPlayerClan(sender.m_20148_());
            if (clan == null) return;

            // A request with setTerritory set is turned away whole, before the permission check,
            // so none of its other fields are applied.
            if (msg.setTerritory) {
                sender.m_213846_(Component.m_237113_("[Clan] The radius territory is disabled. Claim chunks in the Land tab or with /clan claim.")
                    .m_130940_(ChatFormatting.YELLOW));
                return;
            }

            if (!clan.hasPermission(sender.m_20148_(), ClanPermission.EDIT_SETTINGS)) {
                sender.m_213846_(Component.m_237113_("[Clan] No permission to edit settings!")
                    .m_130940_(ChatFormatting.RED));
                return;
            }

            clan.setClanTag(msg.clanTag);
            // Rules are replaced only when the packet carried them.
            if (msg.rules != null) clan.setRules(msg.rules);
            clan.setClanColor(msg.colorR, msg.colorG, msg.colorB);
            clan.setBannerIndex(msg.bannerIndex);
            clan.setFriendlyFire(msg.friendlyFire);

            // Saved before the resync loop, so members are sent the clan after the new values are
            // applied.
            ClanManager.updateSettings(clan);
            sender.m_213846_(Component.m_237113_("[Clan] Settings saved!")
                .m_130940_(ChatFormatting.GREEN));

            MinecraftServer server = sender.m_20194_();
            if (server != null)
                for (ClanMember m : clan.getMembers().values()) {
                    ServerPlayer member = server.m_6846_().m_11259_(m.getPlayerId());
                    if (member != null) ClanSyncPacket.sendToPlayer(member);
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
