/*
 * Declares a neutral effect with a fixed color and no behaviour besides m_6584_ answering true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ShadowGuardCDMobEffect extends MobEffect {
	public ShadowGuardCDMobEffect() {
		super(MobEffectCategory.NEUTRAL, 3355477);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
