package com.fensafen.jujutsucraftaddon.events;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays a short hit twitch animation on entities that take damage from a
 * source marked through {@link #mark} in the same tick.
 *
 * <p>
 * This handler runs at {@link EventPriority#LOWEST} so it sees the final
 * damage amount.
 *
 * <p>
 * Conditions:
 * <ol>
 * <li>The entity must be on the <em>server</em>.</li>
 * <li>The hit must not be guarded and the entity must NOT have the GUARD
 * mob effect.</li>
 * <li>The entity's persistent data "skill" value must be 0.</li>
 * <li>The entity must not be tagged {@code forge:not_living} or
 * {@code forge:ranged_ammo}, must not have the COMEDIAN or EFFECT_KIRIN
 * effects and must not have ATTACKING at amplifier 9 or above.</li>
 * <li>The share of max health lost (halved for players, plus 0.2 when the
 * source is attacking) must be below 0.05.</li>
 * </ol>
 *
 * <p>
 * If all conditions pass, the animation attributes are set to:
 * ANIMATION_1 → -10.0, ANIMATION_2 → 0.0 and
 * {@code PlayAnimationProcedure.execute} is invoked.
 */

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class HitTwitchEvents {

	private HitTwitchEvents() {
	}

	private static final TagKey<EntityType<?>> NOT_LIVING = TagKey.m_203882_(
			Registries.f_256939_,
			new ResourceLocation("forge", "not_living"));

	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(
			Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo"));

	/** Small record for per-hit source flags recorded by {@link #mark}. */
	private record Mark(long tick, int sourceId, int ownerId, boolean guard, boolean sourceAttacking) {
	}

	/**
	 * Weak keys let unloaded entities be collected. Each target holds at most one mark, and a
	 * newer mark replaces the older one.
	 */
	private static final Map<LivingEntity, Mark> MARKS =
			new WeakHashMap<>();

	/** Marks the target as hit by the source (and its owner) in the current tick. */
	public static void mark(Entity target, Entity source, Entity owner, boolean guard) {
		// Client-side calls and null sources record nothing. A null owner falls back to the source
		// id.
		if (!(target instanceof LivingEntity living) || target.m_9236_().m_5776_() || source == null)
			return;
		// The attacking state is read from the source entity, not the owner
		MobEffectInstance attacking = source instanceof LivingEntity src
				? src.m_21124_(JujutsucraftModMobEffects.ATTACKING.get()) : null;
		// sourceAttacking is true only when the source's ATTACKING amplifier is 1 or more.
		MARKS.put(living, new Mark(living.m_9236_().m_46467_(), source.m_19879_(),
				owner == null ? source.m_19879_() : owner.m_19879_(),
				guard, attacking != null && attacking.m_19564_() >= 1));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		LivingEntity living = event.getEntity();
		if (living.m_9236_().m_5776_())
			return;
		Mark mark = MARKS.get(living);
		if (mark == null)
			return;
		// A mark from an earlier tick is stale and is dropped without animating.
		if (mark.tick() != living.m_9236_().m_46467_()) {
			MARKS.remove(living);
			return;
		}

		// The damage must come from the marked source this tick
		Entity by = event.getSource().m_7639_();
		// Damage from neither the source nor the owner leaves the mark in place, so a later
		// matching hit in the same tick can still use it.
		if (by == null || (by.m_19879_() != mark.sourceId() && by.m_19879_() != mark.ownerId()))
			return;
		MARKS.remove(living);

		// Capped at current health, so overkill counts only up to the health that was left.
		float lost = Math.min(event.getAmount(), living.m_21223_());
		if (lost <= 0)
			return;
		if (mark.guard() || living.m_21023_(JujutsucraftModMobEffects.GUARD.get())
				|| living.getPersistentData().m_128459_("skill") != 0)
			return;
		// Skip non-living and ammo entities and targets with protecting effects
		MobEffectInstance targetAttacking = living.m_21124_(JujutsucraftModMobEffects.ATTACKING.get());
		if (living.m_6095_().m_204039_(NOT_LIVING)
				|| living.m_6095_().m_204039_(RANGED_AMMO)
				|| living.m_21023_(JujutsucraftModMobEffects.COMEDIAN.get())
				|| living.m_21023_(JujutsucraftModMobEffects.EFFECT_KIRIN.get())
				|| (targetAttacking != null && targetAttacking.m_19564_() >= 9))
			return;

		// Share of max health lost; players count half
		double lostShare = (double) lost / Math.max((double) living.m_21233_(), 0.1)
				* (living instanceof Player ? 0.5 : 1.0);
		if (mark.sourceAttacking())
			lostShare += 0.2; // source is mid-attack
		if (lostShare >= 0.05)
			return;
		// Missing attributes are skipped, but the procedure still runs.
		var anim1 = living.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get());
		if (anim1 != null)
			anim1.m_22100_(-10);
		var anim2 = living.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get());
		if (anim2 != null)
			anim2.m_22100_(0);
		PlayAnimationProcedure.execute(living.m_9236_(), living);
	}
}
