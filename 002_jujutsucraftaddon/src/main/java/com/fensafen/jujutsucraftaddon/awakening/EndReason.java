/*
 * Reasons an awakening ends, passed to the definition's end hook.
 */
package com.fensafen.jujutsucraftaddon.awakening;

public enum EndReason {
	COMPLETED,
	CANCELLED,
	NUKE;
}
