package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SwordUltimate {
	/**
	 * A wide sword slash: every living entity in front of the player within 6 blocks takes twice
	 * the player's attack damage.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof Level _level) || _level.m_5776_())
			return;
		Vec3 eye = player.m_20299_(1f);
		Vec3 look = player.m_20252_(1f);
		// Living entities within 6 blocks whose direction from the eyes is within about 60
		// degrees of the look direction count as in front.
		List<LivingEntity> inFront = _level.m_6443_(LivingEntity.class, new AABB(eye, eye).m_82400_(6),
				e -> e != player && e.m_20182_().m_82557_(eye) <= 36 && e.m_20182_().m_82546_(eye).m_82541_().m_82526_(look) > 0.5);
		float damage = (float) player.m_21133_(Attributes.f_22281_) * 2f;
		for (LivingEntity target : inFront) {
			target.m_6469_(_level.m_269111_().m_269075_(player), damage);
		}
	}
}
