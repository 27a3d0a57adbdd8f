package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared "may the caster aim at {@code target}?" gate for awakening abilities.
 *
 * <p>A target is NOT a valid enemy if ANY of the following hold:
 * <ul>
 *   <li>It is missing or dead.</li>
 *   <li>It IS the caster.</li>
 *   <li>It is a tamed animal owned by the caster.</li>
 *   <li>It is a player on the same protected clan.</li>
 *   <li>Both caster and target belong to the same non-zero {@code friend_num} group.</li>
 * </ul>
 *
 * <p>Everything else is treated as a valid enemy.
 */
public final class AwakeningTargetFilter {

	private AwakeningTargetFilter() {
	}

	/** True if {@code caster} is allowed to target {@code target}. */
	public static boolean isValidEnemyTarget(LivingEntity caster, LivingEntity target) {
		if (caster == null) return false;
		// Dead targets are rejected before any ownership or clan lookup.
		if (target == null || !target.m_6084_()) return false;
		if (target == caster) return false;

		// Only tamed animals owned by this caster are excluded. Others fall through to the
		// remaining checks.
		if (target instanceof TamableAnimal tam) {
			UUID ownerUuid = tam.m_21805_();
			if (ownerUuid != null && ownerUuid.equals(caster.m_20148_())) return false;
		}
		if (target instanceof Player p && ClanManager.isProtectedClanMate(caster.m_20148_(), p.m_20148_()))
			return false;

		// Same non-zero friend group = ally, do not aim there.
		double myFriend = caster.getPersistentData().m_128459_("friend_num");
		double theirFriend = target.getPersistentData().m_128459_("friend_num");
		// Group 0 never makes allies, even when both sides have it.
		if (myFriend != 0 && myFriend == theirFriend) return false;

		return true;
	}
}
