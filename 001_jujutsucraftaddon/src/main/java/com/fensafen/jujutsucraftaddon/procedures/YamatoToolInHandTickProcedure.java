package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class YamatoToolInHandTickProcedure {
	/**
	 * New Shadow Style, defensive: inside the Simple Domain every living entity that comes within
	 * 3 blocks of the user, except the user's own summons, is cut once per 10 ticks for the user's
	 * attack damage.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof LivingEntity user) || !(world instanceof Level _level) || _level.m_5776_())
			return;
		if (user.f_19797_ % 10 != 0)
			return;
		Vec3 _center = new Vec3(x, y, z);
		List<LivingEntity> _entfound = _level.m_6443_(LivingEntity.class, new AABB(_center, _center).m_82400_(3.0),
				e -> e != user && !user.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
		float damage = (float) user.m_21133_(Attributes.f_22281_);
		for (LivingEntity target : _entfound)
			target.m_6469_(user instanceof Player player ? _level.m_269111_().m_269075_(player) : _level.m_269111_().m_269333_(user), damage);
	}
}
