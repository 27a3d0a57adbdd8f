package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

/**
 * Manages training spirit spawning.
 * Multiple players can each have their own training spirits simultaneously.
 *
 * <ul>
 *   <li>Each training spirit deals a configurable multiple of base melee damage</li>
 *   <li>Training spirit has 500 HP</li>
 * </ul>
 */
public final class TrainingSystem {
	private TrainingSystem() {
	}

	/** Maximum simultaneous spirits per player. */
	private static final int MAX_SPIRITS_PER_PLAYER = 1;

	/**
	 * Summon a training spirit using the player's own CT.
	 * Each player can have up to {@value #MAX_SPIRITS_PER_PLAYER} spirit(s) simultaneously.
	 * The spirit spawns 3 blocks along the X axis from the player's block position.
	 */
	public static void spawnTrainingSpirit(net.minecraft.server.level.ServerPlayer player) {
		if (!(player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel))
			return;

		String playerUUID = player.m_20149_();

		// Check how many spirits this player already has nearby
		java.util.List<com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity> existing = serverLevel.m_6443_(
				com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity.class,
				new net.minecraft.world.phys.AABB(player.m_20183_()).m_82400_(100),
				spirit -> playerUUID.equals(spirit.getOwnerUUID()));

		// With a limit of 1, any counted spirit refuses the spawn.
		if (existing.size() >= MAX_SPIRITS_PER_PLAYER) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
					"§cYou already have an active Training Spirit! Kill it or wait for it to despawn."), false);
			return;
		}

		// Spawn 3 blocks along the X axis from the player
		net.minecraft.core.BlockPos spawnPos = player.m_20183_().m_7918_(3, 0, 0);

		com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity spirit = com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities.TRAINING_SPIRIT
				.get().m_20615_(serverLevel);
		// If creation yields null, nothing spawns and the player gets no message.
		if (spirit == null)
			return;
		// Adding 0.5 centres the spirit on the block in X and Z; Y is the block's bottom.
		spirit.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, 0, 0);

		// Set owner
		spirit.setOwnerUUID(player.m_20148_());
		spirit.getPersistentData().m_128359_("jjku_training_owner", playerUUID);

		// Tag the spirit as a jujutsu sorcerer
		net.mcreator.jujutsucraft.procedures.SetTagJujutsuSorcererProcedure.execute(
				serverLevel, spirit.m_20185_(), spirit.m_20186_(), spirit.m_20189_(), spirit);

		// Read the player's own CT type
		double playerCT = player.getCapability(
				net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(v -> v.PlayerCurseTechnique).orElse(0.0);

		// Set CT to player's own technique
		spirit.setCTType(String.valueOf((int) playerCT));
		spirit.getPersistentData().m_128347_("jjku_spirit_ct", playerCT);
		spirit.getPersistentData().m_128347_("PlayerCurseTechnique", playerCT);

		// Copy player level
		double playerLevel = player.getCapability(
				net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(v -> v.PlayerLevel).orElse(0.0);
		spirit.getPersistentData().m_128347_("PlayerLevel", playerLevel);

		spirit.getPersistentData().m_128347_("cnt_x", 1.0);

		// Name the spirit after the technique
		String ctName = getCTDisplayName((int) playerCT);
		spirit.m_6593_(net.minecraft.network.chat.Component
				.m_237113_("§6Training Spirit §7[§b" + ctName + "§7]"));
		spirit.m_20340_(true);

		// ── Attack damage = configurable multiplier of base melee damage ──
		double spiritDmgMult = ServerConfigRegistry.getDouble("General Settings.training_spirit_damage_mult");
		// A missing or non-positive multiplier falls back to 3.0, giving 8 × 3 = 24 damage. A
		// multiplier of 2.5 gives 20.
		if (spiritDmgMult <= 0) spiritDmgMult = 3.0; // sensible default
		double basePlayerDmg = 8.0; // base melee damage ~8
		double spiritDmg = basePlayerDmg * spiritDmgMult;
		var dmgAttr = spirit.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
		if (dmgAttr != null)
			dmgAttr.m_22100_(spiritDmg);

		// Training spirit: fixed 500 HP
		var healthAttr = spirit.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
		// Both values are set only when the attribute exists. The base value is raised before the
		// current value is set to 500.
		if (healthAttr != null) {
			healthAttr.m_22100_(500.0);
			spirit.m_21153_(500.0f);
		}

		// Read config duration or default to 300 seconds (6000 ticks)
		int timerTicks = ServerConfigRegistry.getInt("General Settings.training_spirit_duration") * 20;
		if (timerTicks <= 0) {
			timerTicks = 6000;
		}
		spirit.setDespawnTimer(timerTicks);

		// All setup happens before the spirit is added to the level.
		serverLevel.m_7967_(spirit);

		player.m_5661_(net.minecraft.network.chat.Component
				.m_237113_("§e§lTraining Spirit spawned! §7[§b" + ctName + "§7] §aFight and earn SP!"), false);
	}

	/** Get a display-friendly name for a technique type ID. */
	public static String getCTDisplayName(int ct) {
		return switch (ct) {
			case -1 -> "Maki";
			case 0 -> "Non-Sorcerer";
			case 1 -> "Sukuna";
			case 2 -> "Gojo";
			case 3 -> "Inumaki";
			case 4 -> "Jogo";
			case 5 -> "Okkotsu";
			case 6 -> "Fushiguro";
			case 7 -> "Kashimo";
			case 8 -> "Dagon";
			case 9 -> "Tsukumo";
			case 10 -> "Choso";
			case 11 -> "Mei Mei";
			case 12 -> "Ishigori";
			case 13 -> "Nanami";
			case 14 -> "Hanami";
			case 15 -> "Mahito";
			case 16 -> "Mahoraga";
			case 17 -> "Takaba";
			case 18 -> "Geto";
			case 19 -> "Naoya";
			case 20 -> "Todo";
			case 21 -> "Itadori";
			case 22 -> "Jinichi";
			case 23 -> "Kurourushi";
			case 24 -> "Uraume";
			case 25 -> "Smallpox Deity";
			case 26 -> "Ogi";
			case 27 -> "Higuruma";
			case 28 -> "Angel";
			case 29 -> "Hakari";
			case 30 -> "Miguel";
			case 31 -> "Kusakabe";
			case 32 -> "Chojuro";
			case 33 -> "Yaga";
			case 34 -> "Kugisaki";
			case 35 -> "Junpei";
			case 36 -> "Nishimiya";
			case 37 -> "Dhruv";
			case 38 -> "Uro";
			case 39 -> "Yorozu";
			case 40 -> "Ino";
			case 41 -> "Kaori";
			case 42 -> "Non-Sorcerer 2";
			case 43 -> "Rozetsu";
			case 44 -> "Reggie Star";
			case 45 -> "Hazenoki";
			case 46 -> "Ranta Zenin";
			case 100 -> "Wukong";
			case 101 -> "Jin Woo";
			case 102 -> "Module Yuji";
			// IDs with no case, such as 47 to 99, get a generic label that includes the number.
			default -> "Unknown CT " + ct;
		};
	}

	/**
	 * Get the next training level for a player, capped at 4.
	 */
	public static int getNextTrainingLevel(net.minecraft.server.level.ServerPlayer player) {
		int completed = player.getPersistentData().m_128451_("jjku_training_completed");
		// A count of 2 gives 3. A count of 4 or more stays at 4.
		return Math.min(completed + 1, 4);
	}

	/**
	 * Mark a training level as completed for a player.
	 */
	public static void completeTraining(net.minecraft.server.level.ServerPlayer player, int level) {
		int current = player.getPersistentData().m_128451_("jjku_training_completed");
		// The stored level only ever rises. An equal or lower level changes nothing and sends no
		// message. Higher levels may skip ahead, so 4 can be recorded after 1.
		if (level > current) {
			player.getPersistentData().m_128405_("jjku_training_completed", level);
			player.m_5661_(
					net.minecraft.network.chat.Component.m_237113_("§aTraining Level " + level + " completed!"), false);
		}
	}
}
