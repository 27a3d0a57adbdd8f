package com.fensafen.jujutsucraftaddon.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Try/catch wrapper around server tick handler bodies. Prevents a single
 * throwing handler from killing the tick loop.
 *
 *   @SubscribeEvent
 *   public static void onServerTick(ServerTickEvent e) {
 *       JjkuTickGuard.guard("SomeHandler", () -> { ... body ... });
 *   }
 *
 * Exceptions still log at ERROR level, just don't propagate up the bus.
 */
public final class JjkuTickGuard {
    private static final Logger LOGGER = LogManager.getLogger("JJKUR/TickGuard");
    private JjkuTickGuard() {}

    /**
     * Catches every Throwable, including Errors. The label appears only in the log message.
     */
    public static void guard(String label, Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            // The full stack trace is logged, and the handler runs again on the next tick.
            LOGGER.error("[JJKUR] ServerTick handler '" + label + "' threw and was contained (server kept alive)", t);
        }
    }
}
