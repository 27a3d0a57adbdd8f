package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * /jjkuAgito: Auto-Made Agito. With the JJC Special Grade advancement, marks the three Ten Shadows
 * shikigami merged into Agito (Great Serpent, Round Deer and Piercing Ox) as destroyed (-1).
 */
public class AutoMakeProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		if (!AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) {
			player.m_5661_(Component.m_237113_("\u00a7cYou need the Special Grade advancement."), false);
			return;
		}
		player.getPersistentData().m_128347_("TenShadowsTechnique5", -1);
		player.getPersistentData().m_128347_("TenShadowsTechnique9", -1);
		player.getPersistentData().m_128347_("TenShadowsTechnique10", -1);
		player.m_5661_(Component.m_237113_("\u00a7aAuto-Made Agito: Great Serpent, Round Deer and Piercing Ox are destroyed."), false);
	}
}
