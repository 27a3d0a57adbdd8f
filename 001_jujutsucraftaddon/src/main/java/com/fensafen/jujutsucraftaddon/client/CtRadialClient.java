/*
 * Passes radial entries from a network message to the open CtRadialScreen; if no such screen is
 * open, the message is dropped.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.screens.CtRadialScreen;
import com.fensafen.jujutsucraftaddon.network.RadialEntriesMessage;

import net.minecraft.client.Minecraft;

public final class CtRadialClient {
    private CtRadialClient() {
    }

    public static void receive(RadialEntriesMessage message) {
        if (Minecraft.m_91087_().f_91080_ instanceof CtRadialScreen screen)
            screen.receive(message);
    }
}
