/*
 * Declares a beneficial effect whose only behaviour is four attribute modifiers, each registered
 * in the constructor under a fixed UUID string. m_6584_ returns false for any input.
 */
package com.fensafen.jujutsucraftaddon.potion;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CombatAwakeningMobEffect extends MobEffect {
public CombatAwakeningMobEffect() {
super(MobEffectCategory.BENEFICIAL, 12510930);

// MULTIPLY_TOTAL with 0.18 multiplies the final value by 1.18, so 4.0 becomes 4.72. The library
// scales each amount by amplifier plus one, so amplifier 1 uses 0.36.
this.m_19472_(attribute(Attributes.f_22279_), "84c53a7d-2f84-4395-97c8-61dd7a7c2740", 0.18, AttributeModifier.Operation.MULTIPLY_TOTAL);
this.m_19472_(attribute(Attributes.f_22283_), "f7fd1513-fbd1-4f20-903a-4e67ba3c0f66", 0.22, AttributeModifier.Operation.MULTIPLY_TOTAL);
this.m_19472_(attribute(Attributes.f_22281_), "7ff65f2f-9a64-4ac5-84aa-72084f1821cf", 0.18, AttributeModifier.Operation.MULTIPLY_TOTAL);
// ADDITION adds a flat 8.0 to this attribute, or 16.0 at amplifier 1.
this.m_19472_(attribute(Attributes.f_22276_), "1d339b6d-b1bb-4bdf-8678-586407bf8180", 8.0, AttributeModifier.Operation.ADDITION);
}

@Override
public boolean m_6584_(int duration, int amplifier) {
	return false;
}

/**
 * Throws NullPointerException if an Attributes field is still null when the constructor runs.
 */
@Nonnull
private static Attribute attribute(Attribute value) {
	return Objects.requireNonNull(value);
}
}
