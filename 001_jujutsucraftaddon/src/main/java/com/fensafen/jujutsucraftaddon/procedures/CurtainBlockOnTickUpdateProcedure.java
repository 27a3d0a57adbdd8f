/*
 * On each tick of a curtain block whose block entity lacks a true "pass" tag, it discards nearby
 * unowned monsters and spares veil entities.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.VeilEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CurtainBlockOnTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (new Object() {
			public boolean getValue(LevelAccessor world, BlockPos pos, String tag) {
				BlockEntity blockEntity = world.m_7702_(pos);
				// A missing block entity counts as pass false, so the purge still runs.
				if (blockEntity != null)
					return blockEntity.getPersistentData().m_128471_(tag);
				return false;
			}
		}.getValue(world, BlockPos.m_274561_(x, y, z), "pass") == false) {
			{
				Vec3 _center = new Vec3(x, y, z);
				// A zero-size box grown by 30 becomes a 60-block cube centred on the block.
				List<Monster> _entfound = world.m_6443_(Monster.class, new AABB(_center, _center).m_82400_(30.0), e -> true);
				for (Monster entityiterator : _entfound) {
					// An empty OWNER_UUID and a friend_num of 0 mark a monster as unowned.
					if (!(entityiterator instanceof VeilEntity) && ((entityiterator.getPersistentData().m_128461_("OWNER_UUID")).equals("") && entityiterator.getPersistentData().m_128459_("friend_num") == 0
							&& !entityiterator.m_9236_().m_5776_()))
						entityiterator.m_146870_();
				}
			}
		}
	}
}
