package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class MobTamerLivingEntityIsHitWithItemProcedure {
	/**
	 * A mob hit with the Mob Tamer becomes the attacker's: OWNER_UUID and friend_num are set to
	 * the attacker's, and the mob drops its current target.
	 */
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null || entity instanceof Player || entity.m_9236_().m_5776_())
			return;
		entity.getPersistentData().m_128359_("OWNER_UUID", sourceentity.m_20149_());
		entity.getPersistentData().m_128347_("friend_num", sourceentity.getPersistentData().m_128459_("friend_num"));
		if (entity instanceof Mob _mob)
			_mob.m_6710_(null);
	}
}
