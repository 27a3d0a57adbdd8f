package com.fensafen.jujutsucraftaddon.events;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side chat colored-prefix pipeline for VIP players.
 *
 * <p>When a VIP authors a chat message, we intercept it at
 * {@link ServerChatEvent} (HIGH priority) and replace the message component
 * with a styled {@code [VIP] <message>} body; the chat line itself still names
 * the sender before it.</p>
 *
 * <p>The VIP table is shared with {@link VipWelcomeEvents}; both events
 * read from {@link VipWelcomeEvents#VIP_TABLE} so a developer adds/edits
 * VIP entries in one place. This event ONLY handles chat rendering — no
 * login broadcast, no gifts, no advancement work.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class VipChatPrefixEvents {

    /**
     * Re-render chat from VIP senders; non-VIP messages are left untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        if (sender == null) return;
        // The lookup key is the sender's UUID, the same key the VIP table uses. A sender not in
        // the table returns here with the message left untouched.
        VipWelcomeEvents.VipConfig vip = VipWelcomeEvents.VIP_TABLE.get(sender.m_20148_());
        if (vip == null) return;
        // Build "[VIP] <message>". The 'chatPrefix' field is
        // the bracket-styled literal.
        Component prefix = Component.m_237113_("")
                .m_7220_(Component.m_237113_(vip.chatPrefix))
                .m_7220_(Component.m_237113_(event.getRawText()));
        // This replaces the message body; the chat decoration still adds the sender's name before
        // it. The body is wrapped again as a plain literal, so only the prefix string carries
        // styling.
        event.setMessage(prefix);
    }
}
