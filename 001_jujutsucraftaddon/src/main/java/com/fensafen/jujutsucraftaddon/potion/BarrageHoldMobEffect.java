/*
 * Neutral marker effect that overrides no hooks, so having it on an entity does nothing by itself
 * in this code.
 */
package com.fensafen.jujutsucraftaddon.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 无自身逻辑的标记效果。
 */
public class BarrageHoldMobEffect extends MobEffect {
    public BarrageHoldMobEffect() {
        super(MobEffectCategory.NEUTRAL, -1);
    }
}
