package com.fensafen.jujutsucraftaddon.util.gamechange;

/**
 * Hält die per /jjkugamechange gesetzten Faktoren einer Fähigkeit.
 */
public class GameChangeData {

    /** Der ID-String der Fähigkeit. */
    public final String abilityId;

    /** Schaden-Multiplikator. 1.0 = unverändert. */
    public float damageMult = 1.0f;

    /** Cooldown-Multiplikator. 1.0 = unverändert. */
    public float cooldownMult = 1.0f;

    /** CE-Kosten-Multiplikator. 1.0 = unverändert. */
    public float ceCostMult = 1.0f;

    /** Ladezeit-Multiplikator. 1.0 = unverändert. */
    public float chargeTimeMult = 1.0f;

    public GameChangeData(String abilityId) {
        this.abilityId = abilityId;
    }

    /** Prüft, ob irgendein Wert vom Default abweicht. */
    public boolean isModified() {
        // Values are compared exactly, so any factor that is not exactly 1.0f, such as 0.999f,
        // counts as modified.
        return damageMult != 1.0f || cooldownMult != 1.0f
                || ceCostMult != 1.0f || chargeTimeMult != 1.0f;
    }

    /** Setzt alle Multiplikatoren auf Default zurück. */
    public void resetAll() {
        // abilityId is final and is kept. Only the four factors are reset.
        damageMult = 1.0f;
        cooldownMult = 1.0f;
        ceCostMult = 1.0f;
        chargeTimeMult = 1.0f;
    }
}
