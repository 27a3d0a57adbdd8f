package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Denies the Domain Expansion effect to non-creative players who have not
 * earned the {@code mastery_domain_expansion} advancement, and writes each
 * blocked attempt to the audit log.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class DomainExpansionAdvancementGuard {
	/** Advancement required to cast Domain Expansion. */
	private static final ResourceLocation MASTERY_DE = new ResourceLocation("jujutsucraft", "mastery_domain_expansion");

	/** Applications this short or shorter are not treated as a cast. */
	private static final int CASTER_DURATION_MIN_TICKS = 20;

	private DomainExpansionAdvancementGuard() {
	}

	/**
	 * HIGH priority sets the denial before normal-priority listeners of this event run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onApplicable(MobEffectEvent.Applicable event) {
		// Cheap filters run first, so only a Domain Expansion application on a server player in a
		// server level reaches the advancement lookup.
		if (event.getEffectInstance() == null)
			return;
		if (event.getEffectInstance().m_19544_() != JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
			return;
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		if (!(sp.m_9236_() instanceof ServerLevel))
			return;

		int durationTicks = event.getEffectInstance().m_19557_();
		// Short applications are not a cast; only gate real casts below.
		if (durationTicks <= CASTER_DURATION_MIN_TICKS)
			return;

		// Player already has the effect: this is not a fresh cast.
		if (sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) && !sp.m_7500_())
			return;

		// Creative bypasses gate.
		if (sp.m_7500_())
			return;
		if (hasAdvancement(sp, MASTERY_DE))
			return;
		event.setResult(Event.Result.DENY);

		// Audit log.
		boolean flagSukuna = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()).flag_sukuna;
		boolean vesselLockOn = sp.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_VESSEL_LOCK_ABILITIES);
		// Both kinds of player are denied; the vessel flag and game rule only choose the logged
		// reason.
		String reason = (flagSukuna && vesselLockOn)
				? "sukuna vessel without mastery_domain_expansion"
				: "no mastery_domain_expansion (non-vessel bypass attempt)";
		JjkuAuditLog.log(JjkuAuditLog.Category.SECURITY, sp, "DE_APPLY_BLOCKED", reason);
	}

	/**
	 * Returns false for a null player, a missing server reference or an advancement id that is not
	 * loaded, so without the advancement file every non-creative cast is blocked.
	 */
	private static boolean hasAdvancement(ServerPlayer sp, ResourceLocation id) {
		if (sp == null || sp.f_8924_ == null)
			return false;
		Advancement adv = sp.f_8924_.m_129889_().m_136041_(id);
		if (adv == null)
			return false;
		return sp.m_8960_().m_135996_(adv).m_8193_();
	}
}
