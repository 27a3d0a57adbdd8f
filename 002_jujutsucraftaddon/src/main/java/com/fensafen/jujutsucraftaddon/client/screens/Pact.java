/*
 * Every Pact returns the same name and description components, built from constant strings whose
 * %s markers nothing here fills.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import net.minecraft.network.chat.Component;

public class Pact {
    public Component getName() {
        return Component.m_237115_("pact.%s.%s");
    }

    public Component getDescription() {
        return Component.m_237115_("pact.%s.%s.description");
    }
}
