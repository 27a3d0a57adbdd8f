package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gojo training part 1: the player's own Blue orbs (blue flag and OWNER_UUID set by
 * GojoProcedureBlueProcedure) follow the point the player looks at, up to 20 blocks away, moving
 * at most one block per tick.
 */
public class GojoMoveBlueProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		String owner = entity.m_20149_();
		Vec3 center = new Vec3(x, y, z);
		List<Entity> blues = world.m_6443_(Entity.class, new AABB(center, center).m_82400_(40.0),
				e -> e != entity && e.getPersistentData().m_128459_("blue") == 1 && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
		if (blues.isEmpty())
			return;
		// The same look ray GojoProcedureBlueProcedure places the Blue with.
		Vec3 target = entity.m_9236_().m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(20)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity)).m_82450_();
		for (Entity blue : blues) {
			Vec3 to = target.m_82546_(blue.m_20182_());
			double dist = to.m_82553_();
			if (dist < 0.1)
				continue;
			Vec3 step = dist > 1.0 ? to.m_82490_(1.0 / dist) : to;
			blue.m_6021_(blue.m_20185_() + step.f_82479_, blue.m_20186_() + step.f_82480_, blue.m_20189_() + step.f_82481_);
		}
	}
}
