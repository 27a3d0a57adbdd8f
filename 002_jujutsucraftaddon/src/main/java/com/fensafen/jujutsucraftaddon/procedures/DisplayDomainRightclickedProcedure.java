/*
 * Tells a player in chat the world-wide domain expansion radius kept in the jujutsucraft map
 * variables.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.text.DecimalFormat;
import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class DisplayDomainRightclickedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The leading space in the " ##.##" pattern is copied literally and at most two decimals
		// are kept, so a radius of 22.5 prints as "Domain Size now Is:  22.5" with two spaces.
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Objects.requireNonNull(Component.m_237113_("Domain Size now Is: " + (new DecimalFormat(" ##.##").format((JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius))))), false);
	}
}
