/*
 * Finds the player to credit for a kill by walking from the killed entity through its recorded
 * attackers, then through projectile owners, then through an OWNER_UUID string in persistent data.
 * The first overload tries the killCredit entity, then the last-hurt-by entity, then the entity of
 * the last damage source. Each is tried directly first and then through the second overload. The
 * second overload maps any entity to a player: itself, a projectile's owner found recursively, or
 * the player in the same level whose UUID is stored under OWNER_UUID.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public final class KillCreditUtil {
	private KillCreditUtil() {
	}

	/**
	 * The first step that yields a player wins, even if a later step would name a different one. A
	 * null killed, or no player at any step with no last damage source, gives null.
	 */
	@Nullable
	public static Player resolveOwnerPlayer(LivingEntity killed) {
		if (killed == null) {
			return null;
		}
		LivingEntity killCredit = killed.m_21232_();
		if (killCredit instanceof Player killCreditPlayer) {
			return killCreditPlayer;
		}
		if (killCredit != null) {
			Player owner = resolveOwnerPlayer(killed.m_9236_(), killCredit);
			if (owner != null) {
				return owner;
			}
		}
		if (killed.m_21188_() instanceof Player lastHurtByPlayer) {
			return lastHurtByPlayer;
		}
		if (killed.m_21188_() != null) {
			Player owner = resolveOwnerPlayer(killed.m_9236_(), killed.m_21188_());
			if (owner != null) {
				return owner;
			}
		}
		DamageSource lastDamageSource = killed.m_21225_();
		if (lastDamageSource == null) {
			return null;
		}
		Entity source = lastDamageSource.m_7639_();
		if (source instanceof Player sourcePlayer) {
			return sourcePlayer;
		} else if (source instanceof Projectile projectile && projectile.m_19749_() instanceof Player owner) {
			return owner;
		}
		return resolveOwnerPlayer(killed.m_9236_(), source);
	}

	@Nullable
	public static Player resolveOwnerPlayer(Level level, @Nullable Entity source) {
		if (level == null || source == null) {
			return null;
		}
		if (source instanceof Player player) {
			return player;
		}
		// A projectile whose owner chain produces no player still falls through to its own
		// OWNER_UUID tag.
		if (source instanceof Projectile projectile) {
			Entity owner = projectile.m_19749_();
			if (owner instanceof Player ownerPlayer) {
				return ownerPlayer;
			}
			if (owner != null) {
				Player nested = resolveOwnerPlayer(level, owner);
				if (nested != null) {
					return nested;
				}
			}
		}
		String ownerUuid = source.getPersistentData().m_128461_("OWNER_UUID");
		// Null or empty means no owner; a malformed string makes UUID.fromString throw
		// IllegalArgumentException, which is caught below and also means no owner.
		if (ownerUuid == null || ownerUuid.isEmpty()) {
			return null;
		}
		try {
			return level.m_46003_(uuid(ownerUuid));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static @Nonnull UUID uuid(String value) {
		return Objects.requireNonNull(UUID.fromString(value == null ? "" : value));
	}
}
