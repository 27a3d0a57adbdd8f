/*
 * Builds and tracks a two-step daily quest for each player. ensureQuest picks two objective types
 * from the ones the player qualifies for, using a Random seeded from the quest day and the
 * player's UUID bits, then stores targets, starting baselines and a point reward in the addon
 * player variables and syncs them. updateQuest is called afterwards and measures each step as the
 * current metric minus its stored baseline, moving the stage from 1 to 2 to 3 and paying the
 * reward at 3. getMetric is the shared lookup behind generation, progress checks and display, so a
 * type code must mean the same counter in all three.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class RandomQuestEvents {
	/**
	 * Type codes are stored in the player variables as doubles and cast back to int, so these
	 * values must stay stable once quests have been saved.
	 */
	private static final int QUEST_ALLOW_SPECIAL_GRADE_KILLS = 0;
	private static final int QUEST_GAIN_PROFESSION_EXP = 1;
	private static final int QUEST_GAIN_FAME = 2;
	private static final int QUEST_ADVANCE_GOJO = 3;
	private static final int QUEST_ADVANCE_EXTENSION = 4;
	private static final int QUEST_BLACK_FLASH = 5;
	private static final int QUEST_DOMAIN_USE = 6;
	private static final int QUEST_BOSS_KILL = 7;
	/**
	 * Iteration order here fixes the order of the available list, so the same seed only gives the
	 * same pick when the same types pass the filters.
	 */
	private static final int[] QUEST_TYPES = new int[] {
			QUEST_ALLOW_SPECIAL_GRADE_KILLS, QUEST_GAIN_PROFESSION_EXP, QUEST_GAIN_FAME, QUEST_ADVANCE_GOJO,
			QUEST_ADVANCE_EXTENSION, QUEST_BLACK_FLASH, QUEST_DOMAIN_USE, QUEST_BOSS_KILL
	};

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// no-op
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		// no-op
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// no-op
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// no-op
	}

	/**
	 * Generates today's quest unless one already exists, then optionally announces it; the
	 * announce flag only controls the chat message.
	 */
	public static void ensureQuest(ServerPlayer player, boolean announce) {
		long today = currentQuestDay(player);
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			// A quest from today at any stage, including completed stage 3, is kept, so a player
			// gets one quest per day; a new one is made only on a new day or when the stage is
			// below 1.
			if ((long) vars.RandomQuestDay == today && vars.RandomQuestStage >= 1.0D)
				return;

			// Seeding from day and UUID makes the roll repeatable: the same player on the same day
			// with the same eligible types gets the same objectives, targets and reward.
			Random random = new Random(today ^ player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits());
			List<Integer> availableTypes = getAvailableQuestTypes(player);
			if (availableTypes.isEmpty())
				availableTypes.add(QUEST_GAIN_FAME);
			int first = availableTypes.get(random.nextInt(availableTypes.size()));
			int second = availableTypes.get(random.nextInt(availableTypes.size()));
			// Rerolls until the two objectives differ; with a single eligible type the check is
			// skipped, so both steps may share that type.
			if (availableTypes.size() > 1) {
				while (second == first) {
					second = availableTypes.get(random.nextInt(availableTypes.size()));
				}
			}

			vars.RandomQuestDay = today;
			vars.RandomQuestStage = 1.0D;
			vars.RandomQuestType1 = first;
			vars.RandomQuestType2 = second;
			vars.RandomQuestTarget1 = getRandomTarget(first, random);
			vars.RandomQuestTarget2 = getRandomTarget(second, random);
			// Baselines record the metric now, so only gains made after generation count toward
			// each target.
			vars.RandomQuestStart1 = getMetric(player, first);
			vars.RandomQuestStart2 = getMetric(player, second);
			// Reward range is 10 to 30, since nextInt(21) yields 0 to 20.
			vars.RandomQuestReward = 10 + random.nextInt(21);
			vars.syncPlayerVariables(player);
			QuestStateService.refresh(player);
			if (announce) {
				Component message = text("Daily Quest: " + getObjectiveLabel(first) + " x" + (int) vars.RandomQuestTarget1
						+ " -> " + getObjectiveLabel(second) + " x" + (int) vars.RandomQuestTarget2);
				player.m_5661_(message, false);
			}
		});
	}

	/**
	 * Advances at most one stage per call, and only while the stage is 1 or 2; stage 3 and any
	 * other value are left untouched.
	 */
	public static void updateQuest(ServerPlayer player) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			if (vars.RandomQuestStage == 1.0D) {
				// Progress is clamped at 0, so a metric that falls below its baseline reads as no
				// progress instead of a negative one. Example: baseline 100, metric now 130,
				// target 25 gives progress 30, which completes step one.
				double progress = Math.max(0.0D, getMetric(player, (int) vars.RandomQuestType1) - vars.RandomQuestStart1);
				if (progress >= vars.RandomQuestTarget1) {
					vars.RandomQuestStage = 2.0D;
					// Step two's baseline is reset here, so gains made while step one was still
					// running do not count toward step two.
					vars.RandomQuestStart2 = getMetric(player, (int) vars.RandomQuestType2);
					vars.syncPlayerVariables(player);
					QuestStateService.refresh(player);
					Component message = text("Daily Quest Step 1 complete. Next: " + getObjectiveLabel((int) vars.RandomQuestType2)
							+ " x" + (int) vars.RandomQuestTarget2);
					player.m_5661_(message, false);
				}
			} else if (vars.RandomQuestStage == 2.0D) {
				double progress = Math.max(0.0D, getMetric(player, (int) vars.RandomQuestType2) - vars.RandomQuestStart2);
				if (progress >= vars.RandomQuestTarget2) {
					vars.RandomQuestStage = 3.0D;
					// Reward points go into Points in the same sync as the stage change to 3,
					// which stops updateQuest from paying again.
					vars.Points += vars.RandomQuestReward;
					vars.syncPlayerVariables(player);
					QuestStateService.refresh(player);
					Component message = text("Daily Quest complete: +" + (int) vars.RandomQuestReward + " points");
					player.m_5661_(message, false);
				}
			}
		});
	}

	@Nonnull
	private static Component text(String value) {
		// A null message becomes an empty component instead of failing.
		return Objects.requireNonNull(Component.m_237113_(value == null ? "" : value));
	}

	public static String getObjectiveLabel(int type) {
		return switch (type) {
			case QUEST_ALLOW_SPECIAL_GRADE_KILLS -> "Kill Cursed Spirits";
			case QUEST_GAIN_PROFESSION_EXP -> "Gain Profession EXP";
			case QUEST_GAIN_FAME -> "Gain Fame";
			case QUEST_ADVANCE_GOJO -> "Advance Gojo Quest";
			case QUEST_ADVANCE_EXTENSION -> "Advance Extension Quest";
			case QUEST_BLACK_FLASH -> "Land Black Flash";
			case QUEST_DOMAIN_USE -> "Use Domain Expansion";
			case QUEST_BOSS_KILL -> "Kill Boss";
			default -> "Kill Cursed Spirits";
		};
	}

	/**
	 * Any step other than 1 reports step two's progress, using the same clamped difference as
	 * updateQuest.
	 */
	public static double getDisplayedProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars, int step) {
		if (step == 1)
			return Math.max(0.0D, getMetric(player, (int) vars.RandomQuestType1) - vars.RandomQuestStart1);
		return Math.max(0.0D, getMetric(player, (int) vars.RandomQuestType2) - vars.RandomQuestStart2);
	}

	/**
	 * Target ranges by type: cursed spirit kills 3 to 8, profession EXP 150 to 400, fame 80 to
	 * 240, Gojo and Extension steps 1 to 3, black flash 1 to 4, domain uses 1 to 3, boss kills 1
	 * to 2.
	 */
	private static int getRandomTarget(int type, Random random) {
		return switch (type) {
			case QUEST_ALLOW_SPECIAL_GRADE_KILLS -> 3 + random.nextInt(6);
			case QUEST_GAIN_PROFESSION_EXP -> 150 + random.nextInt(251);
			case QUEST_GAIN_FAME -> 80 + random.nextInt(161);
			case QUEST_ADVANCE_GOJO, QUEST_ADVANCE_EXTENSION -> 1 + random.nextInt(3);
			case QUEST_BLACK_FLASH -> 1 + random.nextInt(4);
			case QUEST_DOMAIN_USE -> 1 + random.nextInt(3);
			case QUEST_BOSS_KILL -> 1 + random.nextInt(2);
			default -> 3 + random.nextInt(6);
		};
	}

	/**
	 * When either capability is missing, a freshly built PlayerVariables supplies that side's
	 * default values instead of failing.
	 */
	private static double getMetric(Player player, int type) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());
		return switch (type) {
			case QUEST_ALLOW_SPECIAL_GRADE_KILLS -> addonVars.CursedSpiritsKilled;
			case QUEST_GAIN_PROFESSION_EXP -> addonVars.ProfessionEXP;
			case QUEST_GAIN_FAME -> jjcVars.PlayerFame;
			case QUEST_ADVANCE_GOJO -> addonVars.GojoQuest;
			case QUEST_ADVANCE_EXTENSION -> addonVars.ExtensionQuest;
			case QUEST_BLACK_FLASH -> addonVars.DailyBlackFlashCount;
			case QUEST_DOMAIN_USE -> addonVars.DailyDomainUseCount;
			case QUEST_BOSS_KILL -> addonVars.DailyBossKillCount;
			default -> addonVars.CursedSpiritsKilled;
		};
	}

	/**
	 * Filters quest types by the player's state; kill-cursed-spirits has no condition here, so it
	 * passes every time.
	 */
	private static List<Integer> getAvailableQuestTypes(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());
		List<Integer> available = new ArrayList<>();

		for (int type : QUEST_TYPES) {
			// A Gojo quest needs the "Gojo" clan, a technique value of 2 in either slot, and
			// GojoQuest below 4.
			if (type == QUEST_ADVANCE_GOJO) {
				boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2.0D || jjcVars.PlayerCurseTechnique2 == 2.0D;
				if (addonVars.GojoQuest >= 4.0D || !"Gojo".equals(addonVars.Clans) || !hasGojoCt)
					continue;
			}
			if (type == QUEST_ADVANCE_EXTENSION && addonVars.ExtensionQuest >= 4.0D)
				continue;
			if (type == QUEST_DOMAIN_USE && !hasDomainAdvancement(player))
				continue;
			// Level gates: profession EXP and fame are only offered up to levels 120 and 150,
			// black flash from level 40, and boss kills from level 60.
			if (type == QUEST_GAIN_PROFESSION_EXP && jjcVars.PlayerLevel > 120.0D)
				continue;
			if (type == QUEST_GAIN_FAME && jjcVars.PlayerLevel > 150.0D)
				continue;
			if (type == QUEST_BLACK_FLASH && jjcVars.PlayerLevel < 40.0D)
				continue;
			if (type == QUEST_BOSS_KILL && jjcVars.PlayerLevel < 60.0D)
				continue;
			available.add(type);
		}
		return available;
	}

	/**
	 * Only the three daily counters can be raised here; any other type returns from the lambda
	 * before syncing, and null players or amounts of 0 or less are ignored.
	 */
	public static void incrementMetric(Player player, int type, double amount) {
		if (player == null || amount <= 0.0D)
			return;
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			switch (type) {
				case QUEST_BLACK_FLASH -> vars.DailyBlackFlashCount += amount;
				case QUEST_DOMAIN_USE -> vars.DailyDomainUseCount += amount;
				case QUEST_BOSS_KILL -> vars.DailyBossKillCount += amount;
				default -> {
					return;
				}
			}
			vars.syncPlayerVariables(player);
		});
	}

	/**
	 * Matches the entity's registry key against a fixed list of boss ids from both mods; an entity
	 * type without a key is never a boss.
	 */
	private static boolean isDailyBoss(Entity entity) {
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (key == null)
			return false;

		return switch (key.toString()) {
			case "jujutsucraft:jogo", "jujutsucraft:hanami", "jujutsucraft:mahito", "jujutsucraft:dagon", "jujutsucraft:choso", "jujutsucraft:yorozu", "jujutsucraft:kashimo_hajime",
					"jujutsucraft:fushiguro_toji", "jujutsucraft:geto_suguru", "jujutsucraft:geto_suguru_curse_user", "jujutsucraft:itadori_yuji_shinjuku", "jujutsucraft:okkotsu_yuta",
					"jujutsucraft:gojo_satoru", "jujutsucraft:kenjaku", "jujutsucraft:sukuna_perfect", "jujutsucraft:zenin_maki_culling_game", "jujutsucraftaddon:sukuna_fushiguro", "jujutsucraftaddon:sukuna_manga", "jujutsucraftaddon:yuta_culling_games" -> true;
			default -> false;
		};
	}

	/**
	 * Uses overworld time so every dimension shares one quest day, falling back to the player's
	 * own level when the overworld can't be fetched.
	 */
	private static long currentQuestDay(ServerPlayer player) {
		ServerLevel overworld = player.f_8924_.m_129880_(Objects.requireNonNull(Level.f_46428_));
		ServerLevel level = overworld != null ? overworld : player.m_284548_();
		// Dividing by 24000, the length of a day in ticks, gives the day index; for example, time
		// 50000 is day 2.
		return level.m_46468_() / 24000L;
	}

	/**
	 * Only a server player can qualify, and only once the mod's domain expansion mastery
	 * advancement exists and is done.
	 */
	private static boolean hasDomainAdvancement(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:mastery_domain_expansion"));
			return advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_();
		}
		return false;
	}
}
