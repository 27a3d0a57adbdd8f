package com.fensafen.jujutsucraftaddon.vfx;

/** Review mode switch for the Fuga body motion. */
public final class FugaBodyReviewMode {
    private FugaBodyReviewMode() {}

    public static final boolean ACTIVE = true;
}
