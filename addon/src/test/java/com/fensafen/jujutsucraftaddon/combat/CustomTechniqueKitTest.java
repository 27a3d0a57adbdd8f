/*
 * Checks the Darkness technique (121) from two sides: how it changes damage taken by its user, and
 * the mire block. The first test grants the special-grade and yin-yang ranks and raises maximum
 * cursed energy to 1800 before /jjkuCT, then compares health after a plain blow and after a
 * two-entity hit. The second stacks three mire blocks under a distant player and lets 60 ticks
 * pass. Both put health, ranks and blocks back in finally.
 */
package com.fensafen.jujutsucraftaddon.combat;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 003 custom techniques: Darkness (121), set by /jjkuCT for a special-grade sorcerer, doubles plain blows and shrugs off most technique damage; its mire swallows whoever stands on it. */
class CustomTechniqueKitTest {
	/**
	 * Looks the advancement up by id on the server; the tests pass it to the player's "done"
	 * criterion calls when granting and taking back a rank.
	 */
	static Advancement advancement(StandInGame game, String id) {
		return game.server().m_129889_().m_136041_(new ResourceLocation(id));
	}

	@Test
	void darknessUsersTakeDoubleFromBlowsAndLittleFromTechniques() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T45Dark");
		Advancement special = advancement(game, "jujutsucraft:sorcerer_grade_special");
		Advancement yinYang = advancement(game, "jujutsucraftaddon:grade_yin_yang");
		player.m_8960_().m_135988_(special, "done");
		player.m_8960_().m_135988_(yinYang, "done");
		// The old maximum is kept so finally can restore it after it is raised to 1800.
		double ceMax = KitTestSupport.jjc(player).PlayerCursePowerMAX;
		KitTestSupport.jjc(player).PlayerCursePowerMAX = 1800;
		LivingEntity mob = KitTestSupport.spawn(game, JujutsucraftaddonModEntities.ADJUCHA.get(), -6, 2);
		try {
			game.command("/jjkuCT Darkness T45Dark");
			assertEquals(121.0D, KitTestSupport.jjc(player).PlayerCurseTechnique, 0.001D);
			player.m_21153_(20.0F);
			player.m_6469_(mob.m_269291_().m_269333_(mob), 3.0F);
			// 20 - 14 = 6: a blow of 3 lands doubled.
			assertEquals(14.0F, player.m_21223_(), 0.001F);
			player.m_6469_(mob.m_269291_().m_269104_(mob, mob), 10.0F);
			// 14 - 12.5 = 1.5: only 15% of the 10-point hit lands.
			assertEquals(12.5F, player.m_21223_(), 0.001F);
		} finally {
			KitTestSupport.jjc(player).PlayerCurseTechnique = 0;
			KitTestSupport.jjc(player).PlayerCurseTechnique2 = 0;
			KitTestSupport.jjc(player).PlayerCursePowerMAX = ceMax;
			player.m_8960_().m_135998_(special, "done");
			player.m_8960_().m_135998_(yinYang, "done");
			player.m_21153_(player.m_21233_());
			mob.m_146870_();
		}
	}

	@Test
	void aPlayerStandingOnTheDarknessMireSinksAndIsBuried() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("T45Mire");
		// The player stands at height 64, right above the mire column of heights 61 to 63 placed
		// below.
		player.m_6034_(7200.5D, 64.0D, 7200.5D);
		try {
			for (int y = 61; y <= 63; y++)
				assertTrue(game.placeBlock(player, new BlockPos(7200, y, 7200), JujutsucraftaddonModBlocks.DARKNESS_MIRE.get().m_49966_()));
			game.tick(60);
			// Sinking shows as a height below 63, the top of the mire column.
			assertTrue(player.m_20186_() < 63.0D, String.valueOf(player.m_20186_()));
			assertTrue(player.m_21023_(MobEffects.f_216964_));
		} finally {
			for (int y = 61; y <= 63; y++)
				game.overworld().m_7731_(new BlockPos(7200, y, 7200), Blocks.f_50069_.m_49966_(), 3);
			player.m_6034_(0.5D, 64.0D, 0.5D);
			player.m_21153_(player.m_21233_());
		}
	}
}
