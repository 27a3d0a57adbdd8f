/*
 * Fixed set of quest display sources, with NONE as the explicit empty choice.
 */
package com.fensafen.jujutsucraftaddon.util;

public enum QuestDisplaySource {
    NONE,
    YUJI_TRIAL,
    YUJI,
    SIX_EYES_TRIAL,
    SIX_EYES,
    REJECTED_ZENIN,
    RANDOM,
    EXTENSION,
    SIMPLE_DOMAIN,
    RCT_OUTPUT,
    RCT_MASTERY
}
