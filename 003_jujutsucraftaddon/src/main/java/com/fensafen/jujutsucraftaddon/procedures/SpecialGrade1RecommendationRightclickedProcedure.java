package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class SpecialGrade1RecommendationRightclickedProcedure {
	/**
	 * Consumes one recommendation and grants every criterion of the rank advancement
	 * jujutsucraftaddon:special_grade_one, once per player and only when the rank gate allows it, the way
	 * StrongestSorcererModernRecommendationRightclickedProcedure does for its rank.
	 */
	public static void execute(Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		if (!RebirthManager.tryRankGate(player, "jujutsucraftaddon:special_grade_one"))
			return;
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:special_grade_one"));
		// A player who already has the rank keeps the item.
		if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_())
			return;
		ItemStack stackToRemove = new ItemStack(JujutsucraftaddonModItems.SPECIAL_GRADE_1_RECOMMENDATION.get());
		player.m_150109_().m_36022_(p -> stackToRemove.m_41720_() == p.m_41720_(), 1, player.f_36095_.m_39730_());
		if (advancement != null) {
			AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
			for (String criteria : progress.m_8219_())
				player.m_8960_().m_135988_(advancement, criteria);
		}
	}
}
