package com.fensafen.jujutsucraftaddon.awakening;

/**
 * Fontes de carga exclusivas do Awakening.
 */
public enum AwakeningChargeSource {
    /**
     * Each constant names one charge source; ordinals follow declaration order.
     */
    BLACK_FLASH,
    KOKOUSEN
}
