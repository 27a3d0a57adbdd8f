package com.fensafen.jujutsucraftaddon.vfx;

/** Parameters of one local Black Flash impact effect. */
record BlackFlashImpactPacket(double x, double y, double z,
                              double directionX, double directionY, double directionZ,
                              int attackerId, int targetId, long seed, float strength,
                              int anticipationTicks, int chainLevel, int styleId) {
}
