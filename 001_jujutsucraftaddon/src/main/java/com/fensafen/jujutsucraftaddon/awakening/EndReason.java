/*
 * Why an awakening ended, passed to its end hook.
 */
package com.fensafen.jujutsucraftaddon.awakening;

public enum EndReason {
	COMPLETED,
	CANCELLED
}
