/*
 * Holds no members, and its private constructor blocks instances.
 */
package com.fensafen.jujutsucraftaddon.client;

public final class UroSkyFirstPerson {

    private UroSkyFirstPerson() {}
}
