/*
 * Wrappers for effect, advancement and attribute lookups that return a neutral value, or do
 * nothing, when the looked-up effect instance, advancement or attribute is missing. requireNonNull
 * makes a null effect, id, criterion or attribute fail at once instead.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class ProcedureSafety {

	private ProcedureSafety() {
	}

	public static int getEffectAmplifier(LivingEntity livingEntity, MobEffect effect) {
		MobEffectInstance effectInstance = livingEntity.m_21124_(Objects.requireNonNull(effect));
		// This returns 0 both for an absent effect and for one at amplifier 0, so the value alone
		// does not tell them apart.
		return effectInstance != null ? effectInstance.m_19564_() : 0;
	}

	public static int getEffectDuration(LivingEntity livingEntity, MobEffect effect) {
		MobEffectInstance effectInstance = livingEntity.m_21124_(Objects.requireNonNull(effect));
		return effectInstance != null ? effectInstance.m_19557_() : 0;
	}

	public static boolean hasAdvancement(ServerPlayer player, String id) {
		// An id that m_136041_ cannot resolve yields false rather than an exception.
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(Objects.requireNonNull(id)));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	public static void grantAdvancement(ServerPlayer player, String id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(Objects.requireNonNull(id)));
		if (advancement == null)
			return;
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		// Progress that is already complete returns early, so a second call changes nothing.
		if (progress.m_8193_())
			return;
		// Each criterion name from m_8219_ is awarded one by one; for example, an advancement with
		// criteria a and b gets two award calls.
		for (String criteria : progress.m_8219_()) {
			player.m_8960_().m_135988_(advancement, Objects.requireNonNull(criteria));
		}
	}

	public static void setAttributeBase(LivingEntity livingEntity, Attribute attribute, double value) {
		// The attribute map is checked first, so an entity without this attribute is skipped
		// instead of reaching a null instance.
		if (!livingEntity.m_21204_().m_22171_(Objects.requireNonNull(attribute)))
			return;
		AttributeInstance instance = livingEntity.m_21051_(Objects.requireNonNull(attribute));
		if (instance != null) {
			instance.m_22100_(value);
		}
	}
}
