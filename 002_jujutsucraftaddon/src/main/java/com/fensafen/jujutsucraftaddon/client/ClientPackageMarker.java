package com.fensafen.jujutsucraftaddon.client;

/**
 * Non-instantiable marker class for the {@code client} package.
 */
public final class ClientPackageMarker {
    /**
     * Private so this marker class can never be instantiated.
     */
    private ClientPackageMarker() {
    }
}
