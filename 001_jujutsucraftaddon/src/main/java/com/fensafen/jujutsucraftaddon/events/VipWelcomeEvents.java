package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side VIP login event pipeline.
 *
 * <p>For every player who joins the world, this handler checks the VIP
 * table. If the joining UUID matches, we run a one-shot ladder:</p>
 * <ol>
 *   <li>After {@link #LOGIN_BROADCAST_DELAY_TICKS} server ticks (~2 seconds),
 *       build a {@link Component} title + subtitle and broadcast it as a
 *       {@link ClientboundSetTitleTextPacket} to ALL online players. This
 *       gives the join moment a global "VIP entered" splash.</li>
 *   <li>If the player has never received first-join gifts (detected via a
 *       flag in the player's persistent data), after
 *       {@link #FIRST_JOIN_GIFT_DELAY_TICKS} ticks, flip the flag and inject the configured
 *       {@link ItemStack}s into their inventory. If the inventory is full,
 *       the items are dropped at the player's feet so the gift cannot be
 *       lost.</li>
 * </ol>
 *
 * <p>Both steps are scheduled via {@code JujutsucraftaddonMod#queueServerWork}
 * instead of running inside {@code PlayerLoggedInEvent} itself.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class VipWelcomeEvents {

    /**
     * Static VIP table keyed by Minecraft UUID.
     *
     * Each entry holds three things: a chat-prefix string used by
     * {@link VipChatPrefixEvents}, the title + subtitle text for the global
     * login splash, and a one-shot list of items to hand to the player on
     * their FIRST join (subsequent joins skip the gift block).
     *
     * Right now there is exactly one VIP. To grant VIP to a particular
     * player, add another entry below; NEVER trust playerName for matching
     * (spoofable).
     */
    static final Map<UUID, VipConfig> VIP_TABLE = Collections.unmodifiableMap(new LinkedHashMap<UUID, VipConfig>() {{
        // The key must be a well-formed UUID string. UUID.fromString throws on a malformed one,
        // which fails this class's static initialization, and VipChatPrefixEvents reads VIP_TABLE
        // too. The map is unmodifiable once built, so entries can only be added inside this
        // initializer.
        put(UUID.fromString("5e1f2a3b-4c5d-4e6f-8a7b-9c0d1e2f3a4b"), new VipConfig(
                // chat prefix — section-sign colored left edge of every chat line
                "§d[VIP]§r ",
                /* login title — appears top center when VIP joins; styled gold bold */
                "The King Returns",
                /* login subtitle — smaller text below the title */
                "Birch Rover has joined the server",
                /* first-join gifts — one-shot ItemStacks delivered the very first time
                 * the player ever connects. The flag lives in the player's persistent
                 * data, so a re-join does NOT re-grant.
                 *
                 * A single stack of 16. */
                java.util.List.of(
                        new ItemStack(Items.f_41837_, 16)
                )
        ));
    }});

    /**
     * This runs on every login of a VIP UUID. The title broadcast is queued each time, but the
     * gift is queued only while the persistent flag is still unset.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        VipConfig vip = VIP_TABLE.get(player.m_20148_());
        if (vip == null) return;

        // Capture the server and UUID rather than the player, so the
        // scheduled tasks re-resolve the player when they run — the
        // null-guards below handle a disconnect in between.
        final MinecraftServer server = player.f_8924_;
        final UUID targetUuid = player.m_20148_();

        // STEP 1: title packet broadcast after a short delay.
        JujutsucraftaddonMod.queueServerWork(LOGIN_BROADCAST_DELAY_TICKS,
                () -> broadcastLoginTitle(server, vip));

        // STEP 2: first-join gifts. We use a persistent-flag check so the
        // gift only fires once; a re-join won't trigger a duplicate gift.
        if (!player.getPersistentData().m_128471_(FIRST_JOIN_TAG)) {
            // The flag is written when the gift is delivered. A re-login inside the 100-tick
            // delay may queue another task, but that task finds the flag set and gives nothing.
            // Same scheduling: we hand the gifts ~5s after login.
            JujutsucraftaddonMod.queueServerWork(FIRST_JOIN_GIFT_DELAY_TICKS,
                    () -> deliverFirstJoinGifts(server, targetUuid, vip));
        }
    }

    /* ---- helper types ------------------------------------------------ */

    /** Plain data holder so the VIP table reads like a list of named profiles. */
    public static final class VipConfig {
        public final String chatPrefix;
        public final String loginTitle;
        public final String loginSubtitle;
        /**
         * This list is a shared template. deliverFirstJoinGifts hands out copies and never gives
         * away these stacks themselves.
         */
        public final java.util.List<ItemStack> firstJoinGifts;

        /**
         * The arguments are stored as given, so the gift list is kept by reference. Every player's
         * delivery reads the same list from the table.
         */
        public VipConfig(String chatPrefix, String loginTitle, String loginSubtitle,
                         java.util.List<ItemStack> firstJoinGifts) {
            this.chatPrefix = chatPrefix;
            this.loginTitle = loginTitle;
            this.loginSubtitle = loginSubtitle;
            this.firstJoinGifts = firstJoinGifts;
        }
    }

    /** Persistent NBT key for the first-join-gift flag. */
    private static final String FIRST_JOIN_TAG = "jjku_vip_first_join_done";

    /** Ticks before the login broadcast fires (~2 seconds at 20 TPS). */
    private static final int LOGIN_BROADCAST_DELAY_TICKS = 40;

    /** Ticks before the first-join gift is delivered (~5 seconds at 20 TPS). */
    private static final int FIRST_JOIN_GIFT_DELAY_TICKS = 100;

    /* ================================================================== */
    /*  Login broadcast — sends a styled title + subtitle to ALL players   */
    /*  via S->C title packets.                                            */
    /* ================================================================== */
    private static void broadcastLoginTitle(MinecraftServer server, VipConfig vip) {
        if (server == null) return;
        // Component-based title so we can style gold/bold without relying
        // on legacy color codes.
        Component title = Component.m_237113_(vip.loginTitle)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        Component subtitle = Component.m_237113_(vip.loginSubtitle)
                .m_130940_(ChatFormatting.LIGHT_PURPLE);

        // 10 ticks fade-in, 60 ticks stay, 10 ticks fade-out.
        ClientboundSetTitlesAnimationPacket times =
                new ClientboundSetTitlesAnimationPacket(10, 60, 10);
        ClientboundSetTitleTextPacket titlePacket =
                new ClientboundSetTitleTextPacket(title);
        ClientboundSetSubtitleTextPacket subtitlePacket =
                new ClientboundSetSubtitleTextPacket(subtitle);

        // Every online player gets the same three packet objects, the VIP included. The animation
        // packet goes first so the 10/60/10 timing is in place before the text: 80 ticks, about 4
        // s at 20 TPS.
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            // Send the three title packets straight over each recipient's connection.
            online.f_8906_.m_9829_(times);
            online.f_8906_.m_9829_(titlePacket);
            online.f_8906_.m_9829_(subtitlePacket);
        }
    }

    /* ================================================================== */
    /*  First-join gifts — only granted ONCE per player (the flag is set  */
    /*  here at delivery time).                                           */
    /* ================================================================== */
    private static void deliverFirstJoinGifts(MinecraftServer server, UUID playerUuid, VipConfig vip) {
        if (server == null) return;
        // The player is looked up again by UUID at delivery time. Someone who reconnected within
        // the delay gets the gift on their new player entity.
        ServerPlayer player = server.m_6846_().m_11259_(playerUuid);
        if (player == null || !player.m_6084_()) {
            // Player disconnected (or is dead) before the gift tick fired —
            // the flag stays unset, so the gift is queued again on their
            // next login.
            return;
        }
        if (player.getPersistentData().m_128471_(FIRST_JOIN_TAG)) return;
        player.getPersistentData().m_128379_(FIRST_JOIN_TAG, true);
        // With an empty gift list nothing is given, but the confirmation message below is still
        // sent.
        for (ItemStack gift : vip.firstJoinGifts) {
            // copy() so the catalog stack isn't shared across players.
            ItemStack copy = gift.m_41777_();
            // Whatever this call does not report as added goes to the drop branch instead.
            boolean added = player.m_150109_().m_36054_(copy);
            if (!added) {
                // Inventory full — drop at the player's feet so the item
                // isn't lost.
                player.m_36176_(copy, false);
            }
        }
        // Quiet confirmation shown only to the VIP, in chat rather than as
        // another title.
        player.m_5661_(
                Component.m_237113_("Welcome-gift delivered — enjoy!")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }
}
