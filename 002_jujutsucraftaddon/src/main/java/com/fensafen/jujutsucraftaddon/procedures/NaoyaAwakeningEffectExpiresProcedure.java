package com.fensafen.jujutsucraftaddon.procedures;

public class NaoyaAwakeningEffectExpiresProcedure {
	/**
	 * The effect passes no entity, so there is nothing to undo here. The Strength IV from
	 * NaoyaAwakeningEffectStartedapplied1Procedure runs out by its own duration.
	 */
	public static void execute() {
	}
}
