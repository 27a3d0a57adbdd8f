/*
 * Does nothing: the method takes no arguments and its body is empty.
 */
package com.fensafen.jujutsucraftaddon.procedures;

public class RespawnedOnEffectActiveTickProcedure {
	public static void execute() {
	}
}
