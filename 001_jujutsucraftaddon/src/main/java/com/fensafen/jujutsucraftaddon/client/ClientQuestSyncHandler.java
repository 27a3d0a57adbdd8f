package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import net.minecraft.client.Minecraft;

/** Client-Seite: überschreibt die Quest-Definitionen mit den vom Server gesendeten. */
public final class ClientQuestSyncHandler {
    private ClientQuestSyncHandler() {}

    public static void apply(String storyJson, String dailyJson) {
        // With an integrated server the definitions are already the server's own; don't overwrite them.
        if (Minecraft.m_91087_().m_91091_())
            return;
        // Only a remote server's definitions reach this point and replace the local ones.
        QuestEngine.applyDefinitionsFromSync(storyJson, dailyJson);
    }
}
