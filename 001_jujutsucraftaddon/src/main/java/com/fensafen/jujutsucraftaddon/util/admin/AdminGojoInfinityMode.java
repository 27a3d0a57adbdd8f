/*
 * Lists the admin Infinity modes, each with a fixed integer id for network transfer and a flag for
 * whether it is implemented. fromNetworkId turns a received id back into its mode.
 */
package com.fensafen.jujutsucraftaddon.util.admin;

public enum AdminGojoInfinityMode {
	DISABLED(0, true),
	PASSIVE(1, true),
	BLOCK_HOSTILE(2, true),
	ALLOW_SELECTED(3, false),
	REFLECT_PROJECTILES(4, false),
	FREEZE_AT_BOUNDARY(5, false);

	private final int networkId;
	private final boolean implemented;

	AdminGojoInfinityMode(int networkId, boolean implemented) {
		this.networkId = networkId;
		this.implemented = implemented;
	}

	public int networkId() {
		return this.networkId;
	}

	public boolean isImplemented() {
		return this.implemented;
	}

	/**
	 * True only for PASSIVE and BLOCK_HOSTILE. DISABLED and the three unimplemented modes return
	 * false.
	 */
	public boolean interceptsHostileAttacks() {
		return this == PASSIVE || this == BLOCK_HOSTILE;
	}

	/**
	 * Linear scan over values(). An id that matches no mode, such as 6 or -1, throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static AdminGojoInfinityMode fromNetworkId(int networkId) {
		for (AdminGojoInfinityMode mode : values())
			if (mode.networkId == networkId)
				return mode;
		throw new IllegalArgumentException("Invalid Admin Gojo Infinity mode: " + networkId);
	}
}
