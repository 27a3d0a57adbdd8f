package com.fensafen.jujutsucraftaddon.client.screens.select;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.client.gui.SelectTechnique2Screen;
import net.mcreator.jujutsucraft.client.gui.SelectTechniqueScreen;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the two JJC select screens with their ink versions when they open,
 * and keeps the latest system chat line shown while one of them is open.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsucraftaddon")
public final class JjcSelectScreenSwap {

    /** Set once an ink screen has failed; no further swaps happen after that. */
    private static boolean failed;

    /** How long a chat reply stays available, in milliseconds. */
    private static final long REPLY_MS = 4000L;

    /** The last system chat line received while an ink screen was open. */
    private static String reply = "";
    /**
     * Half of Long.MIN_VALUE keeps now - replyAt from overflowing, so recentReply returns "" until
     * a reply arrives.
     */
    private static long replyAt = Long.MIN_VALUE / 2;

    private JjcSelectScreenSwap() {}

    /**
     * Swaps an opening JJC select screen (exact class only, not subclasses) for
     * the ink version built on the same menu.
     */
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        Minecraft mc = Minecraft.m_91087_();
        // A null new screen means a close. Without a player the inventory below cannot be read.
        if (failed || next == null || mc.f_91074_ == null) {
            return;
        }
        Screen old = event.getCurrentScreen();
        // Whether the screen being replaced was already one of the ink screens.
        boolean fromBoard = old instanceof InkSelectTechniqueScreen
                || old instanceof InkSelectTechnique2Screen;
        try {
            // The exact class check keeps an ink screen, itself a subclass, from being swapped
            // again.
            if (next.getClass() == SelectTechniqueScreen.class) {
                SelectTechniqueScreen vanilla = (SelectTechniqueScreen) next;
                event.setNewScreen(
                        new InkSelectTechniqueScreen(
                                vanilla.m_6262_(),
                                mc.f_91074_.m_150109_(), vanilla.m_96636_(), fromBoard));
            } else if (next.getClass() == SelectTechnique2Screen.class) {
                SelectTechnique2Screen vanilla = (SelectTechnique2Screen) next;
                event.setNewScreen(
                        new InkSelectTechnique2Screen(
                                vanilla.m_6262_(),
                                mc.f_91074_.m_150109_(), vanilla.m_96636_(), fromBoard));
            }
        } catch (RuntimeException ex) {
            // A failed swap leaves the JJC screen in place.
            JujutsucraftaddonMod.LOGGER.warn("Select screen swap failed, keeping the JJC screen", ex);
        }
    }

    /**
     * Called by an ink screen that failed: opens the original JJC screen on the
     * main thread and stops all further swaps. Only the first failure acts.
     */
    static void fallBack(Minecraft mc, Supplier<Screen> original, RuntimeException cause) {
        // Later failures, such as the next frame's draw throwing again, only return.
        if (failed) {
            return;
        }
        failed = true;
        JujutsucraftaddonMod.LOGGER.warn("Select screen failed, back to the JJC screen", cause);
        // The plain screen is built and opened inside the queued task, not on the calling frame.
        mc.m_6937_(() -> mc.m_91152_(original.get()));
    }

    /**
     * Remembers the plain text of a system chat line received while an ink
     * screen is open. The message itself is left in chat.
     */
    @SubscribeEvent
    public static void onSystemChat(ClientChatReceivedEvent.System event) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (!(screen instanceof InkSelectTechniqueScreen) && !(screen instanceof InkSelectTechnique2Screen)) return;
        // Formatting codes are stripped. An empty result leaves the previous reply in place.
        String plain = ChatFormatting.m_126649_(event.getMessage().getString());
        if (plain == null || plain.isEmpty()) return;
        reply = plain;
        replyAt = Util.m_137550_();
    }

    static String recentReply(long now) {
        // A reply at 10000 is returned up to now = 13999. From 14000 on the result is "".
        return now - replyAt < REPLY_MS ? reply : "";
    }
}
