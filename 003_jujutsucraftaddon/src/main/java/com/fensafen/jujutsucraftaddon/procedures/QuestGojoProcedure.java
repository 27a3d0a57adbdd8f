/*
 * Advances a four-stage Gojo clan training quest when a killer with curse technique 2 in either
 * slot and the Gojo clan defeats certain bosses. The killer's stored stage decides which victim
 * counts next. A match grants that stage's advancement, saves the new stage with a sync and pays a
 * money reward of the same tier. Stage three instead collects four separate kill flags in the
 * killer's persistent data. From stage four on, killing another player grants one more
 * advancement.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JjkuServerMoneyRewards;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.entity.GetoSuguruCurseUserEntity;
import net.mcreator.jujutsucraft.entity.GetoSuguruEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class QuestGojoProcedure {
	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// If the killer lacks either capability, a fresh default set of variables is read instead,
		// and the stage setter below then changes nothing.
		JujutsucraftModVariables.PlayerVariables jjcVars = sourceentity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		JujutsucraftaddonModVariables.PlayerVariables addonVars = sourceentity
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2 || jjcVars.PlayerCurseTechnique2 == 2;
		if (hasGojoCt && "Gojo".equals(addonVars.Clans)) {
			// Read once, so a kill that raises the stage cannot also meet the next stage's test in
			// the same call; the Sukuna kill that sets stage 4 still does not grant last_hope.
			double quest = addonVars.GojoQuest;
			if (quest == 0 && entity instanceof FushiguroTojiEntity) {
				awardAdvancement(sourceentity, "jujutsucraftaddon:gojo_training_part_1");
				setGojoQuest(sourceentity, 1);
				payLegacyQuestReward(sourceentity, 1);
			} else if (quest == 1 && (entity instanceof GetoSuguruEntity || entity instanceof GetoSuguruCurseUserEntity)) {
				awardAdvancement(sourceentity, "jujutsucraftaddon:gojo_training_part_2");
				setGojoQuest(sourceentity, 2);
				payLegacyQuestReward(sourceentity, 2);
			} else if (quest == 2 && entity instanceof LivingEntity) {
				// Part 3 needs all four of these defeated; each kill is remembered separately
				if (entity instanceof JogoEntity) {
					// Each flag is a separate true value under its own key in the killer's
					// persistent data, so the four bosses can be beaten in any order and across
					// separate kills.
					sourceentity.getPersistentData().m_128379_("jjku_gojo_q3_jogo", true);
				} else if (entity instanceof HanamiEntity) {
					sourceentity.getPersistentData().m_128379_("jjku_gojo_q3_hanami", true);
				} else if (entity instanceof MahitoEntity) {
					sourceentity.getPersistentData().m_128379_("jjku_gojo_q3_mahito", true);
				} else if (entity instanceof DagonEntity) {
					sourceentity.getPersistentData().m_128379_("jjku_gojo_q3_dagon", true);
				}
				// The stage completes on whichever kill sets the last missing flag. For example,
				// with Jogo, Hanami and Mahito already flagged, a Dagon kill passes this test. Any
				// other living victim just runs the check again without change.
				if (sourceentity.getPersistentData().m_128471_("jjku_gojo_q3_jogo") && sourceentity.getPersistentData().m_128471_("jjku_gojo_q3_hanami")
						&& sourceentity.getPersistentData().m_128471_("jjku_gojo_q3_mahito") && sourceentity.getPersistentData().m_128471_("jjku_gojo_q3_dagon")) {
					awardAdvancement(sourceentity, "jujutsucraftaddon:gojo_training_part_3");
					setGojoQuest(sourceentity, 3);
					payLegacyQuestReward(sourceentity, 3);
				}
			} else if (quest == 3 && entity instanceof SukunaPerfectEntity) {
				awardAdvancement(sourceentity, "jujutsucraftaddon:gojo_training_part_4");
				setGojoQuest(sourceentity, 4);
				payLegacyQuestReward(sourceentity, 4);
			}
			// Needs two distinct players; killing oneself does not count.
			if (quest >= 4 && entity instanceof Player && sourceentity instanceof Player && entity != sourceentity) {
				awardAdvancement(sourceentity, "jujutsucraftaddon:last_hope");
			}
		}
	}

	/**
	 * Writes the stage only when the capability is present, then syncs it so the client sees the
	 * new value.
	 */
	private static void setGojoQuest(Entity sourceentity, double value) {
		sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.GojoQuest = value;
			capability.syncPlayerVariables(sourceentity);
		});
	}

	/**
	 * Only players are paid, and the amount the helper returns is passed to its notice call.
	 */
	private static void payLegacyQuestReward(Entity sourceentity, int tier) {
		if (sourceentity instanceof Player player) {
			int paid = JjkuServerMoneyRewards.payLegacyQuestReward(player, tier);
			JjkuServerMoneyRewards.notifyMoneyReward(player, paid);
		}
	}

	/**
	 * Looks up the advancement by id on the server. An unknown id or an already finished
	 * advancement is ignored; otherwise every remaining criterion is awarded, so it completes at
	 * once.
	 */
	private static void awardAdvancement(Entity sourceentity, String id) {
		if (sourceentity instanceof ServerPlayer player) {
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
			if (advancement != null) {
				AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
				if (!progress.m_8193_()) {
					for (String criteria : progress.m_8219_())
						player.m_8960_().m_135988_(advancement, criteria);
				}
			}
		}
	}
}
