/*
 * Owners of the quest HUD, stored and parsed back by name.
 */
package com.fensafen.jujutsucraftaddon.util;

public enum QuestDisplaySource {
    NONE,
    YUJI_TRIAL,
    YUJI
}
