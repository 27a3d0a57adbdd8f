/*
 * Declares a neutral effect with a fixed color value and no behaviour beyond m_6584_ returning
 * true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ShadowCounterCDMobEffect extends MobEffect {
	public ShadowCounterCDMobEffect() {
		super(MobEffectCategory.NEUTRAL, 4469606);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
