package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class RCTLevelTwoProcedure {
	/**
	 * Turns RCT EXP into the RCT level (levelrct) and the RCT advancements. With the RCT limit rule
	 * on, the level follows fixed thresholds (72k: 3, 144k: 7, 288k: 9, 576k: 14); with it off it is
	 * RCTCount / 50,000, capped by jjkuRCTLevelCap. At 36,000 RCT EXP the reverse_cursed_mastery and
	 * reverse_cursed_burnout advancements are granted.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		double count = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).RCTCount;
		double level;
		if (world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_RCT_LIMIT)) {
			level = count >= 576000 ? 14 : count >= 288000 ? 9 : count >= 144000 ? 7 : count >= 72000 ? 3 : 0;
		} else {
			level = Math.floor(count / 50000);
			int cap = world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_RCT_LEVEL_CAP);
			if (cap > 0)
				level = Math.min(level, cap);
		}
		final double _setval = level;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			if (capability.levelrct != _setval) {
				capability.levelrct = _setval;
				capability.syncPlayerVariables(entity);
			}
		});
		if (count >= 36000 && entity instanceof ServerPlayer player) {
			SafeGameAccess.awardAdvancement(player, new ResourceLocation("jujutsucraftaddon:reverse_cursed_mastery"));
			SafeGameAccess.awardAdvancement(player, new ResourceLocation("jujutsucraftaddon:reverse_cursed_burnout"));
		}
	}
}
