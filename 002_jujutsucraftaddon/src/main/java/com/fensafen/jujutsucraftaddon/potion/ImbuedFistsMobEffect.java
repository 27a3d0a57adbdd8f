/*
 * Declares a beneficial effect that calls ImbuedFistsOnEffectActiveTickProcedure from m_6742_ and
 * ImbuedFistsEffectExpiresProcedure from m_6386_, and carries one ADDITION modifier of 0.2 on
 * Attributes.f_22281_. m_6584_ returns true for any duration and amplifier.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.ImbuedFistsEffectExpiresProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ImbuedFistsOnEffectActiveTickProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class ImbuedFistsMobEffect extends MobEffect {
	public ImbuedFistsMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -1);
		// The 0.2 is scaled by amplifier plus one when applied, so amplifier 2 adds 0.6.
		this.m_19472_(Objects.requireNonNull(Attributes.f_22281_), "ba6f5e07-d3d2-3f9c-b289-ace60cf6b1ef", 0.2, AttributeModifier.Operation.ADDITION);
	}

	@Override
	public List<ItemStack> getCurativeItems() {
		// A new, empty list each time means no item counts as a cure for this effect.
		ArrayList<ItemStack> cures = new ArrayList<>();
		return cures;
	}

	@Override
	public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
		ImbuedFistsOnEffectActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap attributeMap, int amplifier) {
		// MobEffect's own handling runs before the expiry procedure, so the procedure sees the
		// entity after that handling.
		super.m_6386_(entity, attributeMap, amplifier);
		ImbuedFistsEffectExpiresProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

}
