/*
 * Holds the timing of a 40-tick grab. Capture is allowed on ticks 5 to 8, cuts land on ticks 9 to
 * 23, and release comes on tick 24. The static helpers decide when the hold breaks and split the
 * damage budget into 5%, 5% and 20% shares.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

/** Pure rhythm state for a boss grab. Entity code owns side effects. */
public final class BossGrabSequence {
	public static final int DURATION=40,CAPTURE_FIRST=5,CAPTURE_LAST=8,FIRST_CUT=9,RELEASE=24;
	private int lastCut=8;
	public void reset(){ lastCut=8; }
	/**
	 * Each cut tick counts once and ticks must increase; `reset` returns `lastCut` to 8 so tick 9
	 * can cut again.
	 */
	public boolean takeCut(int tick){ if(tick<FIRST_CUT||tick>=RELEASE||tick<=lastCut) return false; lastCut=tick; return true; }
	public static boolean canCapture(int tick){ return tick>=CAPTURE_FIRST&&tick<=CAPTURE_LAST; }
	/**
	 * The hold breaks on interruption, on the hand passing the escape distance, on movement over
	 * 1.5 blocks (2.25 squared), or on losing `breakFraction` of max health.
	 */
	public static boolean broken(double handDistanceSquared,double escapeDistance,double movedSquared,double lostHealth,double maximumHealth,double breakFraction,boolean interrupted){
		return interrupted||handDistanceSquared>escapeDistance*escapeDistance||movedSquared>2.25||lostHealth>=maximumHealth*breakFraction;
	}
	public static float contactDamage(float budget){return budget*0.05F;}
	public static float cutDamage(float budget){return budget*0.05F;}
	public static float releaseDamage(float budget){return budget*0.20F;}
}
