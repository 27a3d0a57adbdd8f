package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Combines damage multipliers that several callers apply to the same attacker
 * and target within one game tick, so independent {@code event.setAmount} calls
 * do not compound multiplicatively.
 *
 * <p>Each caller contributes a multiplier. The coordinator aggregates them
 * additively on the bonus axis:
 *
 * <pre>{@code aggregate = 1 + (m1 - 1) + (m2 - 1) + ... + (mN - 1)}</pre>
 *
 * clamped to {@code [1.0, MAX_COMBINED_MULTIPLIER]}.
 *
 * <p>Tick equality uses the level's game time ({@code m_46467_}).
 *
 * <p>Storage: {@link net.minecraft.nbt.CompoundTag} on
 * {@code player.getPersistentData()}:
 * <ul>
 *   <li>{@code jjku_ext_mult_this_tick} ({@code Float})</li>
 *   <li>{@code jjku_ext_mult_tick_stamp} ({@code Long}, game time)</li>
 *   <li>{@code jjku_ext_mult_target_id} ({@code Int}, id of the hurt entity)</li>
 * </ul>
 */
public final class ExtensionDamageCoordinator {

	private static final String KEY_MULT = "jjku_ext_mult_this_tick";
	private static final String KEY_STAMP = "jjku_ext_mult_tick_stamp";
	private static final String KEY_TARGET = "jjku_ext_mult_target_id";

	/** Ceiling for the combined aggregate. */
	public static final float MAX_COMBINED_MULTIPLIER = 2.0f;

	private ExtensionDamageCoordinator() {}

	/**
	 * Records the caller's multiplier and rescales {@code event} by the
	 * combined delta.
	 *
	 * <p>Effective behaviour (additive on the bonus axis, clamped):
	 * <ul>
	 *   <li>Call 1: aggregate = {@code thisMult} clamped to [1.0, 2.0]; event scaled by the aggregate.</li>
	 *   <li>Call 2: aggregate = {@code prevAgg - 1 + thisMult - 1 + 1}, clamped;
	 *       event scaled by {@code aggregate / prevAgg}.</li>
	 *   <li>Call N&ge;3: same pattern, repeatedly.</li>
	 * </ul>
	 *
	 * <p>Input {@code thisMult} &lt;= 0 or NaN/Infinite is treated as a no-op.
	 */
	public static void applyMultiplier(LivingHurtEvent event, Player attacker, float thisMult) {
		if (event == null || attacker == null)
			return;
		if (thisMult <= 0.0f || Float.isNaN(thisMult) || Float.isInfinite(thisMult))
			return;

		long now = attacker.m_9236_().m_46467_();
		int targetId = event.getEntity().m_19879_();
		CompoundTag data = attacker.getPersistentData();
		float prevAgg = 1.0f;
		// A stamp from another tick or another target makes prevAgg 1, so each tick and target starts fresh.
		if (data.m_128441_(KEY_STAMP) && data.m_128454_(KEY_STAMP) == now
				&& data.m_128441_(KEY_TARGET) && data.m_128451_(KEY_TARGET) == targetId
				&& data.m_128441_(KEY_MULT)) {
			float stored = data.m_128457_(KEY_MULT);
			// A corrupt stored value falls back to 1, which also keeps the division below away
			// from zero.
			if (stored > 0.0f && !Float.isNaN(stored) && !Float.isInfinite(stored))
				prevAgg = stored;
		}
		// Additive bonus composition: aggregate = 1 + Σ (m_i - 1)
		float combinedAgg = (prevAgg - 1.0f) + (thisMult - 1.0f) + 1.0f;
		// A factor below 1 can only take back bonus already stored. On the first call, 0.5 clamps
		// to 1.0 and changes nothing.
		if (combinedAgg < 1.0f)
			combinedAgg = 1.0f;
		if (combinedAgg > MAX_COMBINED_MULTIPLIER)
			combinedAgg = MAX_COMBINED_MULTIPLIER;
		// The event is already scaled by prevAgg, so only the ratio is applied: 1.8 / 1.5 = 1.2,
		// then 2.0 / 1.8 ≈ 1.11.
		float deltaNeeded = combinedAgg / prevAgg;
		if (deltaNeeded != 1.0f && deltaNeeded > 0.0f
				&& !Float.isNaN(deltaNeeded) && !Float.isInfinite(deltaNeeded)) {
			event.setAmount(event.getAmount() * deltaNeeded);
		}
		data.m_128350_(KEY_MULT, combinedAgg);
		data.m_128356_(KEY_STAMP, now);
		data.m_128405_(KEY_TARGET, targetId);
	}
}
