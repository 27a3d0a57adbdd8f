/*
 * Gives pure timing curves for a 24-tick singularity. Pull ramps from 0.35 to 1.0 over 8 ticks.
 * Scale grows from 0.8 to 1.25, holds through tick 20, then shrinks to 0.25.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

/** Deterministic Singularity timing. */
public final class BossSingularityPhase {
	public static final int DURATION = 24;
	private BossSingularityPhase(){}
	public static double pullMultiplier(int tick) {
		// Pull is zero outside ticks 1 to 24; tick 4 gives 0.35 + 0.65 × smooth(0.5) = 0.675.
		if(tick<=0||tick>DURATION) return 0;
		return .35+.65*smooth(Math.min(1,tick/8.0));
	}
	public static float visualScale(double phaseTime) {
		if(!Double.isFinite(phaseTime)) return 1;
		double t=Math.max(0,Math.min(DURATION,phaseTime));
		if(t<8) return (float)(.8+.45*smooth(t/8));
		if(t<=20) return 1.25f;
		return (float)(1.25-1.0*smooth((t-20)/4.0));
	}
	/**
	 * A smoothstep curve: 0 at 0, 0.5 at 0.5, 1 at 1, flat at both ends.
	 */
	private static double smooth(double x){return x*x*(3-2*x);}
}
