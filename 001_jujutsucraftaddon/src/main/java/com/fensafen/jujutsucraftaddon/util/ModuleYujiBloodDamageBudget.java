/*
 * Caps the total damage that repeated hits may deal to one target at fraction times the target's
 * m_21233_ value. deal puts a thread-local Context around JJKURDamageHelper.dealDamageObserved.
 * limitPlayerDamage trims each matching LivingDamageEvent raised during that call and draws the
 * trimmed amount from the budget. deal then reports the health and absorption the target actually
 * lost.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiBloodDamageBudget {
	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

	private final UUID targetId;
	private float remaining;

	public ModuleYujiBloodDamageBudget(LivingEntity target, float fraction) {
		this.targetId = target.m_20148_();
		// For example, 40 × 0.25 allows 10 damage in total.
		this.remaining = target.m_21233_() * fraction;
	}

	public record DamageResult(boolean accepted, float healthLost, float absorptionLost) {
		public boolean confirmedDamage() {
			return ModuleYujiVisualMath.piercingConfirmedDamage(accepted, healthLost, absorptionLost);
		}
	}

	public static DamageResult deal(ModuleYujiBloodDamageBudget budget, LivingEntity target, DamageSource source, float damage,
			Entity attacker, String ability, boolean stream) {
		// A spent budget rejects the hit without calling the helper; a null budget is never
		// capped, because limitPlayerDamage ignores it.
		if (budget != null && budget.remaining <= 0F)
			return new DamageResult(false, 0F, 0F);
		// The outer Context is saved here and put back in finally, so a nested deal on the same
		// thread does not leave its own context behind.
		Context previous = CURRENT.get();
		CURRENT.set(new Context(budget, target, attacker));
		int previousInvulnerableTime = target.f_19802_;
		float healthBefore = target.m_21223_();
		float absorptionBefore = target.m_6103_();
		try {
			// With stream set, f_19802_ is 0 during the call and afterward takes the larger of its
			// earlier and new values, so it is never lowered.
			if (stream)
				target.f_19802_ = 0;
			boolean accepted = JJKURDamageHelper.dealDamageObserved(target, source, damage, attacker, ability);
			return new DamageResult(accepted, Math.max(0F, healthBefore - target.m_21223_()),
					Math.max(0F, absorptionBefore - target.m_6103_()));
		} finally {
			if (stream)
				target.f_19802_ = Math.max(previousInvulnerableTime, target.f_19802_);
			if (previous == null)
				CURRENT.remove();
			else
				CURRENT.set(previous);
		}
	}

	/**
	 * Runs at LOWEST priority so it trims the amount other handlers have settled on; events for
	 * another entity, attacker or budget target pass unchanged.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void limitPlayerDamage(LivingDamageEvent event) {
		Context context = CURRENT.get();
		if (context == null || context.budget == null || event.getEntity() != context.target
				|| event.getSource().m_7639_() != context.attacker
				|| !event.getEntity().m_20148_().equals(context.budget.targetId))
			return;
		float allowed = (float) ModuleYujiVisualMath.piercingAllowedDamage(event.getAmount(), context.budget.remaining);
		event.setAmount(allowed);
		context.budget.remaining -= allowed;
	}

	private record Context(ModuleYujiBloodDamageBudget budget, LivingEntity target, Entity attacker) {
	}
}
