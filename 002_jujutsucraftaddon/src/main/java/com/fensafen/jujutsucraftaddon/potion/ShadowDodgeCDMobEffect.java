/*
 * Declares a neutral effect with its own color value and no behaviour except m_6584_ returning
 * true.
 */
package com.fensafen.jujutsucraftaddon.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ShadowDodgeCDMobEffect extends MobEffect {
	public ShadowDodgeCDMobEffect() {
		super(MobEffectCategory.NEUTRAL, 2236996);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
