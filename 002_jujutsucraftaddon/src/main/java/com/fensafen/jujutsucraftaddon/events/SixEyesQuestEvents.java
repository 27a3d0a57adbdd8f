/*
 * Runs a per-player, multi-stage quest. It is driven by quest button clicks, a once-per-second
 * player tick check and entity death events, and its progress is a numeric stage in the addon's
 * synced player capability. handleButtonAction handles the stages that need a click, such as
 * handing in fingers or summoning a boss. onPlayerTick advances the stages whose conditions are
 * polled and watches the timed Toji trial, while onEntityDeath advances a stage when a tagged
 * quest boss dies. Each spawned boss carries its owner's UUID and a kind tag in persistent data,
 * and the player's capability holds the current target UUID and deadline. advanceStage and
 * clearTarget write that shared state, sync it and update the quest display.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SokaProcedure;
import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;
import com.fensafen.jujutsucraftaddon.util.QuestWipGuard;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class SixEyesQuestEvents {
	/**
	 * These keys go into the spawned boss's persistent data, so a death event can be tied back to
	 * its owning player and to the quest step it belongs to.
	 */
	private static final String TARGET_OWNER_KEY = "SixEyesQuestOwner";
	private static final String TARGET_KIND_KEY = "SixEyesQuestKind";
	/**
	 * This flag lives in the player's persistent data and is set while the Toji trial runs.
	 * onEntityDeath reads it to decide whether the kill counts for the awakening roll.
	 */
	private static final String LOW_HP_KEY = "SixEyesQuestLowHp";

	/**
	 * Stages are compared numerically. The capability stores them as a double and callers cast to
	 * int, and STAGE_COMPLETE is the highest, so any value at or above it counts as finished.
	 * advanceStage moves directly from 7 to 9.
	 */
	private static final int STAGE_NOT_STARTED = 0;
	private static final int STAGE_KILL_CURSES = 1;
	private static final int STAGE_INTERMEDIATE = 2;
	private static final int STAGE_KILL_SUKUNA_15 = 3;
	private static final int STAGE_KILL_SUKUNA_20 = 4;
	private static final int STAGE_DOMAIN_AMPLIFICATION = 5;
	private static final int STAGE_HAND_IN_FINGERS = 6;
	private static final int STAGE_EXTENSION = 7;
	private static final int STAGE_TOJI_BOSS = 9;
	private static final int STAGE_AWAKENING_ROLL = 10;
	private static final int STAGE_COMPLETE = 11;

	/**
	 * Entry point for the quest button, acting only on server players. If the capability is
	 * absent, the orElse defaults are read (stage 0), but the stage-0 write uses ifPresent, so
	 * nothing is stored in that case. Stages that advance on their own only get an informational
	 * message.
	 */
	public static void handleButtonAction(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		if (QuestWipGuard.blocked(serverPlayer))
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = serverPlayer
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = serverPlayer
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		// The technique check passes if either technique slot holds the value 2.0; the clan string
		// and the Six Eyes effect must also be present.
		boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2.0 || jjcVars.PlayerCurseTechnique2 == 2.0;
		boolean hasSixEyes = serverPlayer.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.SIX_EYES.get()));
		if (!hasGojoCt || !hasSixEyes || !"Gojo".equals(addonVars.Clans)) {
			sendMessage(serverPlayer, "Need Gojo clan, Gojo CT and Six Eyes", false);
			return;
		}

		int stage = (int) addonVars.SixEyesQuestStage;
		if (stage >= STAGE_COMPLETE) {
			sendMessage(serverPlayer, "Six Eyes quest already completed", false);
			return;
		}
		if (stage == STAGE_NOT_STARTED) {
			serverPlayer.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
					.ifPresent(vars -> {
						vars.SixEyesQuestStage = STAGE_KILL_CURSES;
						// Records the current kill counter as a baseline, so only kills made after
						// the quest starts count toward the 1000.
						vars.SixEyesQuestKillsBase = vars.CursedSpiritsKilled;
						vars.syncPlayerVariables(serverPlayer);
					});
			QuestStateService.setDisplay(serverPlayer, QuestDisplaySource.SIX_EYES, "Six Eyes Awakening",
					"Kill 1000 JujutsuCraft curses", 70);
			sendMessage(serverPlayer, "Six Eyes quest started", false);
		} else if (stage == STAGE_INTERMEDIATE) {
			handInIntermediateOffer(serverPlayer);
		} else if (stage == STAGE_KILL_SUKUNA_15) {
			spawnQuestSukuna(serverPlayer, true);
		} else if (stage == STAGE_KILL_SUKUNA_20) {
			spawnQuestSukuna(serverPlayer, false);
		} else if (stage == STAGE_HAND_IN_FINGERS) {
			handInFingers(serverPlayer);
		} else if (stage == STAGE_TOJI_BOSS || stage == STAGE_AWAKENING_ROLL) {
			spawnSixEyesToji(serverPlayer);
		} else {
			sendMessage(serverPlayer, "Current Six Eyes stage updates automatically", false);
		}
	}

	/**
	 * Runs once per second (every 20 ticks, at the END phase) rather than every tick. All stage
	 * checks here are polled, so a requirement met between checks is noticed within a second.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| player.f_19797_ % 20 != 0) {
			return;
		}
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			int stage = (int) vars.SixEyesQuestStage;
			if (stage == STAGE_KILL_CURSES) {
				// Example: a baseline of 250 with 1250 total kills gives a progress of 1000, which
				// reaches the threshold and moves to STAGE_INTERMEDIATE.
				double progress = vars.CursedSpiritsKilled - vars.SixEyesQuestKillsBase;
				if (progress >= 1000.0) {
					advanceStage(player, STAGE_INTERMEDIATE, "Six Eyes Offer",
							"Bring 10 fingers and click the Six Eyes quest");
				}
			} else if (stage == STAGE_DOMAIN_AMPLIFICATION && hasDomainAmplificationUnlock(player)) {
				advanceStage(player, STAGE_HAND_IN_FINGERS, "Hand Over 20 Fingers",
						"Click the Six Eyes quest and turn in 20 fingers");
			} else if (stage == STAGE_EXTENSION
					&& hasAdvancement(player, "jujutsucraftaddon:extension_technique")) {
				// The reward is given before the stage changes. Because the stage then leaves
				// STAGE_EXTENSION, the next tick cannot give it again.
				giveMythicClanChanger(player);
				advanceStage(player, STAGE_TOJI_BOSS, "Buffed Toji Trial",
						"Spawn and defeat the buffed Toji within 5 minutes");
			} else if ((stage == STAGE_TOJI_BOSS || stage == STAGE_AWAKENING_ROLL)
					&& !vars.SixEyesQuestTargetUUID.isEmpty()) {
				// The target is looked up only in the player's current level. If the player
				// changes dimension, the boss is not found and the trial is cleared.
				LivingEntity target = getTarget(player.m_284548_(), vars.SixEyesQuestTargetUUID);
				if (target == null || !target.m_6084_()) {
					// The low-HP flag is kept here; only a counted Toji kill clears it, through
					// clearTarget(owner, true).
					clearTarget(player, false);
					return;
				}
				// The deadline is in game ticks. A deadline of 0 means none is set, so the timeout
				// is skipped.
				if (vars.SixEyesQuestDeadline > 0.0 && player.m_9236_().m_46467_() > (long) vars.SixEyesQuestDeadline) {
					clearTarget(player, false);
					sendMessage(player, "Six Eyes Toji trial failed. Spawn him again.", false);
					return;
				}
				// Low means at most 20% of max health or below 60% of the health at trial start
				double startHp = player.getPersistentData().m_128459_("SixEyesQuestStartHp");
				// startHp is greater than 0 only after spawnSixEyesToji has stored it. For
				// example, with max health 20 and start health 18, the flag is set once health is
				// at or below 4.0 or below 10.8.
				if (startHp > 0.0
						&& (player.m_21223_() <= player.m_21233_() * 0.2F || player.m_21223_() < startHp * 0.6)) {
					player.getPersistentData().m_128379_(LOW_HP_KEY, true);
				}
			}
		});
	}

	/**
	 * Only entities tagged by this class go further: an untagged entity reads an empty owner
	 * string and returns. A malformed UUID is ignored, and so is an owner who is not online.
	 */
	@SubscribeEvent
	public static void onEntityDeath(LivingDeathEvent event) {
		Entity dead = event.getEntity();
		if (!(dead.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}
		String ownerUuid = dead.getPersistentData().m_128461_(TARGET_OWNER_KEY);
		if (ownerUuid.isEmpty()) {
			return;
		}
		ServerPlayer owner;
		try {
			owner = serverLevel.m_7654_().m_6846_().m_11259_(uuid(ownerUuid));
		} catch (IllegalArgumentException ignored) {
			return;
		}
		if (owner == null) {
			return;
		}
		String kind = dead.getPersistentData().m_128461_(TARGET_KIND_KEY);
		owner.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.ifPresent(vars -> {
					int stage = (int) vars.SixEyesQuestStage;
					// The Sukuna branches check the kind and the stage but not the stored target
					// UUID, so any tagged Sukuna of the right kind that belongs to this owner
					// advances the stage.
					if ("sukuna15".equals(kind) && stage == STAGE_KILL_SUKUNA_15) {
						clearTarget(owner, false);
						advanceStage(owner, STAGE_KILL_SUKUNA_20, "Kill Sukuna 20 Fingers",
								"Summon and defeat Sukuna Perfect");
					} else if ("sukuna20".equals(kind) && stage == STAGE_KILL_SUKUNA_20) {
						clearTarget(owner, false);
						advanceStage(owner, STAGE_DOMAIN_AMPLIFICATION, "Domain Amplification",
								"Get domain amplification unlock");
					} else if ("toji".equals(kind)
							&& (stage == STAGE_TOJI_BOSS || stage == STAGE_AWAKENING_ROLL)
							&& dead.m_20149_().equals(vars.SixEyesQuestTargetUUID)) {
						// The flag is read before clearTarget removes it. In both outcomes the
						// stage becomes STAGE_AWAKENING_ROLL, so the button can summon Toji again.
						boolean lowHp = owner.getPersistentData().m_128471_(LOW_HP_KEY);
						clearTarget(owner, true);
						if (!lowHp) {
							owner.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
									.ifPresent(inner -> {
										inner.SixEyesQuestStage = STAGE_AWAKENING_ROLL;
										inner.syncPlayerVariables(owner);
									});
							QuestStateService.setDisplay(owner, QuestDisplaySource.SIX_EYES_TRIAL, "Awakening Roll",
									"Drop low against buffed Toji, then kill him for a 1% SokaMona chance", 80);
							sendMessage(owner, "You killed Toji, but you did not drop low enough. Try again.", false);
						} else {
							owner.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
									.ifPresent(inner -> {
										inner.SixEyesQuestStage = STAGE_AWAKENING_ROLL;
										inner.syncPlayerVariables(owner);
									});
							QuestStateService.setDisplay(owner, QuestDisplaySource.SIX_EYES_TRIAL, "Awakening Roll",
									"1% awakening roll active. Repeat buffed Toji until it triggers.", 80);
							// The random double is in [0, 1), so values up to 0.01 pass, about a
							// 1% chance for each counted kill.
							if (owner.m_217043_().m_188500_() <= 0.01) {
								SokaProcedure.execute(owner);
								advanceStage(owner, STAGE_COMPLETE, "Six Eyes Complete",
										"SokaMona awakening unlocked");
								sendMessage(owner, "Six Eyes awakened: SokaMona unlocked permanently", false);
							} else {
								sendMessage(owner, "No awakening roll this time. Challenge buffed Toji again.", false);
							}
						}
					}
				});
	}

	/**
	 * Requires at least 20 finger items anywhere in the inventory, then shrinks stacks in slot
	 * order until 20 are removed. For example, stacks of 7 and 16 give up 7 and then 13, leaving
	 * 3. The container is then broadcast so the client sees the change.
	 */
	private static void handInFingers(ServerPlayer player) {
		Item fingerItem = Objects.requireNonNull(JujutsucraftaddonModItems.FINGER.get());
		int total = player.m_150109_().m_18947_(fingerItem);
		if (total < 20) {
			sendMessage(player, "Need 20 fingers", false);
			return;
		}

		int remaining = 20;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (stack.m_41720_() != fingerItem) {
				continue;
			}
			int remove = Math.min(remaining, stack.m_41613_());
			stack.m_41774_(remove);
			remaining -= remove;
			if (remaining <= 0) {
				break;
			}
		}
		player.f_36095_.m_38946_();
		advanceStage(player, STAGE_EXTENSION, "Extension Advancement",
				"Get the extension_technique advancement");
	}

	/**
	 * Works like handInFingers but takes 10 fingers and grants a random technique changer before
	 * moving to the first Sukuna stage.
	 */
	private static void handInIntermediateOffer(ServerPlayer player) {
		Item fingerItem = Objects.requireNonNull(JujutsucraftaddonModItems.FINGER.get());
		int total = player.m_150109_().m_18947_(fingerItem);
		if (total < 10) {
			sendMessage(player, "Need 10 fingers for Six Eyes offer", false);
			return;
		}
		int remaining = 10;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (stack.m_41720_() != fingerItem) {
				continue;
			}
			int remove = Math.min(remaining, stack.m_41613_());
			stack.m_41774_(remove);
			remaining -= remove;
			if (remaining <= 0) {
				break;
			}
		}
		player.f_36095_.m_38946_();
		giveRandomCtChanger(player);
		advanceStage(player, STAGE_KILL_SUKUNA_15, "Kill Sukuna 15 Fingers",
				"Summon and defeat Sukuna Fushiguro");
	}

	/**
	 * Refuses while the stored target is still alive, so only one quest boss exists per player at
	 * a time. first picks the 15-finger or the 20-finger Sukuna, and the kind tag must match what
	 * onEntityDeath expects for the current stage.
	 */
	private static void spawnQuestSukuna(ServerPlayer player, boolean first) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			LivingEntity current = getTarget(player.m_284548_(), vars.SixEyesQuestTargetUUID);
			if (current != null && current.m_6084_()) {
				sendMessage(player, "Quest target is still alive", false);
				return;
			}
			var entityType = first
					? JujutsucraftaddonModEntities.SUKUNA_FUSHIGURO.get()
					: JujutsucraftaddonModEntities.SUKUNA_MANGA.get();
			Entity spawned = entityType.m_262496_(serverLevel(player),
					pos(player),
					MobSpawnType.MOB_SUMMONED);
			if (spawned == null) {
				return;
			}
			// Tagging happens right after spawning. Without these keys, onEntityDeath would ignore
			// the kill.
			spawned.getPersistentData().m_128359_(TARGET_OWNER_KEY, safeString(player.m_20149_()));
			spawned.getPersistentData().m_128359_(TARGET_KIND_KEY, first ? "sukuna15" : "sukuna20");
			if (spawned instanceof LivingEntity living) {
				living.m_6593_(text(first ? "Six Eyes Trial: Sukuna 15F" : "Six Eyes Trial: Sukuna 20F"));
				living.m_20340_(true);
				if (living instanceof Mob mob) {
					mob.m_6710_(player);
					mob.m_21561_(true);
				}
			}
			player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(inner -> {
				// Only the UUID is stored; the Sukuna stages set no deadline, so their fight has
				// no time limit.
				inner.SixEyesQuestTargetUUID = spawned.m_20149_();
				inner.syncPlayerVariables(player);
			});
		});
	}

	/**
	 * Used for both the Toji stage and the roll stage. Each summon resets the low-HP flag, records
	 * the player's current health as the baseline, and sets a deadline of 6000 ticks (20 × 60 ×
	 * 5), which is five minutes at 20 ticks per second.
	 */
	private static void spawnSixEyesToji(ServerPlayer player) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			LivingEntity current = getTarget(player.m_284548_(), vars.SixEyesQuestTargetUUID);
			if (current != null && current.m_6084_()) {
				sendMessage(player, "Six Eyes Toji trial already active", false);
				return;
			}

			Entity spawned = JujutsucraftModEntities.FUSHIGURO_TOJI.get().m_262496_(
					serverLevel(player),
					pos(player),
					MobSpawnType.MOB_SUMMONED);
			if (!(spawned instanceof LivingEntity living)) {
				return;
			}
			living.m_6593_(text("Six Eyes Final Trial: Toji"));
			living.m_20340_(true);
			living.getPersistentData().m_128359_(TARGET_OWNER_KEY, safeString(player.m_20149_()));
			living.getPersistentData().m_128359_(TARGET_KIND_KEY, "toji");
			// The buffs are applied before the owner's trial state is recorded. A spawn that is
			// not a living entity returns early and leaves the trial unstarted.
			applyBossBuff(living, player);
			player.getPersistentData().m_128379_(LOW_HP_KEY, false);
			player.getPersistentData().m_128347_("SixEyesQuestStartHp", player.m_21223_());
			player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
					.ifPresent(inner -> {
						inner.SixEyesQuestTargetUUID = living.m_20149_();
						inner.SixEyesQuestDeadline = player.m_9236_().m_46467_() + 20L * 60L * 5L;
						inner.syncPlayerVariables(player);
					});
			sendMessage(player, "Six Eyes Toji trial started", false);
		});
	}

	/**
	 * Max health is raised before health is set, because health is capped at the maximum. Setting
	 * health first would leave the boss at its old maximum.
	 */
	private static void applyBossBuff(LivingEntity living, Player owner) {
		setAttribute(living, Attributes.f_22276_, 1800.0);
		setAttribute(living, Attributes.f_22281_, 45.0);
		setAttribute(living, Attributes.f_22284_, 40.0);
		setAttribute(living, Attributes.f_22285_, 12.0);
		setAttribute(living, Attributes.f_22279_, 0.42);
		setAttribute(living, Attributes.f_22278_, 1.0);
		living.m_21153_(living.m_21233_());
		if (living instanceof Mob mob) {
			mob.m_6710_(owner);
			mob.m_21561_(true);
		}
	}

	/**
	 * Only the base value changes, and only if the entity has that attribute; otherwise the call
	 * does nothing.
	 */
	private static void setAttribute(LivingEntity living, Attribute attribute, double value) {
		Attribute safeAttribute = Objects.requireNonNull(attribute);
		if (living.m_21204_().m_22171_(safeAttribute) && living.m_21051_(safeAttribute) != null) {
			Objects.requireNonNull(living.m_21051_(safeAttribute)).m_22100_(value);
		}
	}

	/**
	 * The unlock counts if the player has the advancement or has an active mob effect registered
	 * under the same id. An unregistered effect yields null and counts as locked.
	 */
	private static boolean hasDomainAmplificationUnlock(ServerPlayer player) {
		if (hasAdvancement(player, "jujutsucraft:domain_amplification")) {
			return true;
		}
		ResourceLocation key = new ResourceLocation("jujutsucraft:domain_amplification");
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(key);
		return effect != null && player.m_21023_(effect);
	}

	/**
	 * An id with no loaded advancement returns false instead of throwing.
	 */
	private static boolean hasAdvancement(ServerPlayer player, String id) {
		Advancement adv = player.f_8924_.m_129889_()
				.m_136041_(new ResourceLocation(safeString(id)));
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	private static void giveMythicClanChanger(ServerPlayer player) {
		Item rewardItem = Objects.requireNonNull(JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get());
		ItemStack reward = new ItemStack(rewardItem);
		// If the inventory cannot take the stack, it is dropped as an item entity at the player's
		// position, so the reward is not lost.
		if (!player.m_150109_().m_36054_(reward)) {
			Level level = Objects.requireNonNull(player.m_9236_());
			level.m_7967_(new ItemEntity(level,
					player.m_20185_(), player.m_20186_(), player.m_20189_(), reward));
		}
		sendMessage(player, "Received Mythic Clan Changer", false);
	}

	private static void giveRandomCtChanger(ServerPlayer player) {
		Item rewardItem = Objects.requireNonNull(JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get());
		ItemStack reward = new ItemStack(rewardItem);
		if (!player.m_150109_().m_36054_(reward)) {
			Level level = Objects.requireNonNull(player.m_9236_());
			level.m_7967_(new ItemEntity(level,
					player.m_20185_(), player.m_20186_(), player.m_20189_(), reward));
		}
		sendMessage(player, "Received Random CT Changer", false);
	}

	/**
	 * The central stage writer. Completion also clears the target and the deadline and removes
	 * both displays. The Toji and roll stages show on the trial display source with value 80, and
	 * all other stages on the main source with 70.
	 */
	private static void advanceStage(ServerPlayer player, int stage, String title, String description) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			vars.SixEyesQuestStage = stage;
			if (stage == STAGE_COMPLETE) {
				vars.SixEyesQuestDeadline = 0.0;
				vars.SixEyesQuestTargetUUID = "";
			}
			vars.syncPlayerVariables(player);
		});
		if (stage == STAGE_COMPLETE) {
			QuestStateService.clearDisplay(player, QuestDisplaySource.SIX_EYES_TRIAL);
			QuestStateService.clearDisplay(player, QuestDisplaySource.SIX_EYES);
		} else {
			QuestStateService.setDisplay(player,
					stage == STAGE_TOJI_BOSS || stage == STAGE_AWAKENING_ROLL
							? QuestDisplaySource.SIX_EYES_TRIAL
							: QuestDisplaySource.SIX_EYES,
					safeString(title), safeString(description),
					stage == STAGE_TOJI_BOSS || stage == STAGE_AWAKENING_ROLL ? 80 : 70);
		}
		sendMessage(player, title, false);
	}

	/**
	 * Returns null for an empty id, a malformed id, a missing entity or a non-living entity, so
	 * callers only need a null check.
	 */
	private static LivingEntity getTarget(ServerLevel level, String uuidString) {
		if (uuidString == null || uuidString.isEmpty()) {
			return null;
		}
		try {
			Entity entity = level.m_8791_(uuid(uuidString));
			return entity instanceof LivingEntity living ? living : null;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Clears the stored target and deadline. Only a counted Toji kill also removes the low-HP
	 * flag; timeouts and lost targets keep it until the next summon resets it.
	 */
	private static void clearTarget(ServerPlayer player, boolean clearLowFlag) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			vars.SixEyesQuestTargetUUID = "";
			vars.SixEyesQuestDeadline = 0.0;
			vars.syncPlayerVariables(player);
		});
		QuestStateService.refresh(player);
		if (clearLowFlag) {
			player.getPersistentData().m_128473_(LOW_HP_KEY);
		}
	}

	@Nonnull
	private static Component text(String value) {
		return Objects.requireNonNull(Component.m_237113_(safeString(value)));
	}

	@Nonnull
	private static UUID uuid(String value) {
		// Throws IllegalArgumentException for malformed input; getTarget and onEntityDeath catch
		// it.
		return Objects.requireNonNull(UUID.fromString(safeString(value)));
	}

	@Nonnull
	private static String safeString(String value) {
		return value == null ? "" : value;
	}

	@Nonnull
	private static ServerLevel serverLevel(ServerPlayer player) {
		return Objects.requireNonNull(player.m_284548_());
	}

	@Nonnull
	private static BlockPos pos(ServerPlayer player) {
		// The spawn position is 5 blocks along +Z from the player, rounded down to the containing
		// block.
		return Objects.requireNonNull(
				BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 5.0));
	}

	private static void sendMessage(Player player, String value, boolean overlay) {
		Component message = text(value);
		player.m_5661_(message, overlay);
	}
}
