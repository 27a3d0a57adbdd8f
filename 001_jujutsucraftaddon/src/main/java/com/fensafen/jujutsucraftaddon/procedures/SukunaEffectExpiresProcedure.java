/*
 * When the Sukuna effect expires, collects every entity in a 100-block cube around (x, y, z),
 * nearest first, and discards those whose persistent "Demon" value is at least 1. For each such
 * entity whose "DeathCount" is exactly 1, it first runs an advancement revoke command as the
 * expiring entity and logs that the grant is skipped. After that, a creative player is switched to
 * survival, and any living entity receives EXPIRED for 60 ticks at amplifier 1.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Alla scadenza dell'effetto Sukuna: rimuove le entità con {@code Demon} nel
 * raggio di 50 blocchi, riporta il player da CREATIVE a SURVIVAL e applica
 * l'effetto EXPIRED.
 */
public class SukunaEffectExpiresProcedure {
	/**
	 * x, y, z set only the search centre; the command, game-mode and effect steps all act on
	 * entity.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null) return;

		// 1) Rimuovi le entità con Demon >= 1; con DeathCount == 1 revoca
		// prima gli advancement dell'entity.
		Vec3 _center = new Vec3(x, y, z);
		// A zero-size box inflated by 50 on each axis covers a cube, not a sphere; sorting by
		// squared distance only changes the order in which commands and removals happen.
		List<Entity> _entfound = world.m_6443_(
				Entity.class,
				new AABB(_center, _center).m_82400_(50),
				e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
		for (Entity entityiterator : _entfound) {
			if (entityiterator.getPersistentData().m_128459_("Demon") >= 1) {
				// The revoke runs as entity through @s, not as the entity being examined, so it
				// repeats once for every matching demon in range.
				if (entityiterator.getPersistentData().m_128459_("DeathCount") == 1) {
					{
						Entity _ent = entity;
						// Runs only on the server with a live server instance, using permission
						// level 4 so the command is allowed.
						if (!_ent.m_9236_().m_5776_() && _ent.m_9236_().m_7654_() != null) {
							_ent.m_9236_().m_7654_().m_129892_().m_230957_(
									new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
											_ent.m_9236_() instanceof ServerLevel _lvl ? _lvl : null, 4,
											_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent),
									("advancement revoke @s everything"));
						}
					}
					{
						Entity _ent = entity;
						if (!_ent.m_9236_().m_5776_() && _ent.m_9236_().m_7654_() != null) {
							// Nessun grant: l'advancement non esiste.
							JujutsucraftaddonMod.LOGGER.debug(
									"[JJKUR] SukunaEffectExpires: skipping advancement grant "
											+ "(jujutsucraft:sukuna_finger_1 does not exist).");
						}
					}
				}
				// Entities with "Demon" below 1, or missing (read as 0), are left alone; removal
				// happens only on the server side.
				if (!entityiterator.m_9236_().m_5776_())
					entityiterator.m_146870_();
			}
		}

		// 2) Giocatore CREATIVE → SURVIVAL.
		if (JjkuClientProxy.isCreativeMode(entity) && entity instanceof ServerPlayer _player)
			_player.m_143403_(GameType.SURVIVAL);

		// 3) Applica l'effetto EXPIRED (3 secondi, livello II).
		if (entity instanceof LivingEntity _le && !_le.m_9236_().m_5776_()) {
			// 60 ticks is 3 seconds; amplifier 1 displays as level II.
			_le.m_7292_(new MobEffectInstance(
					JujutsucraftaddonModMobEffects.EXPIRED.get(),
					60, 1, false, false));
		}
	}
}
