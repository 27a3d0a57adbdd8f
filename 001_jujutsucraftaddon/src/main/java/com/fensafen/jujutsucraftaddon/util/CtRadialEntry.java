/*
 * Immutable value for one radial entry: slot, name, cost, flags, kind and extra id.
 */
package com.fensafen.jujutsucraftaddon.util;

public record CtRadialEntry(int slot, String name, double cost, boolean physical, boolean passive,
		boolean selectOnly, int kind, String extraId) {
	public static final int SLOT = 0;
	public static final int EXTRA = 1;
}
