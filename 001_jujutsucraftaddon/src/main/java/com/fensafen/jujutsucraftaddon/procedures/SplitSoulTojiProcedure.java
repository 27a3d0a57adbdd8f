package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SplitSoulTojiProcedure {
	/**
	 * Split Soul Katana: the nearest living entity in front of the player, within 4 blocks, is
	 * cut through the soul for a fifth of its max health, whatever its armor.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof Level _level) || _level.m_5776_())
			return;
		Vec3 eye = player.m_20299_(1f);
		Vec3 look = player.m_20252_(1f);
		List<LivingEntity> inFront = _level.m_6443_(LivingEntity.class, new AABB(eye, eye).m_82400_(4),
				e -> e != player && e.m_20182_().m_82546_(eye).m_82541_().m_82526_(look) > 0.5);
		inFront.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
		if (!inFront.isEmpty()) {
			LivingEntity target = inFront.get(0);
			target.m_6469_(_level.m_269111_().m_269104_(player, player), target.m_21233_() * 0.2f);
		}
	}
}
