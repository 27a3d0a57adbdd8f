package com.fensafen.jujutsucraftaddon.procedures;

import java.text.DecimalFormat;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Domain size item: each use makes the world's domain radius one block larger, or one block
 * smaller while sneaking (never below 1), and shows the new size.
 */
public class ItemDomainSizeSetRightclickedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(world);
		double size = entity.m_6144_() ? Math.max(1, map.DomainExpansionRadius - 1) : map.DomainExpansionRadius + 1;
		map.DomainExpansionRadius = size;
		map.syncData(world);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Domain Size now Is: " + (new DecimalFormat(" ##.##").format(size))), false);
	}
}
