package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetTagJujutsuSorcererProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/**
 * Manages spawning Training Spirits for players.
 * The spirit copies its owner's cursed technique and level and despawns after a timer.
 */
public final class TrainingSystem {

    /**
     * One spirit per owner, counted within 100 blocks of the player rather than of the spawn
     * point.
     */
    private static final int MAX_SPIRITS_PER_PLAYER = 1;

    private TrainingSystem() {
    }

    /**
     * Spawns a Training Spirit near the player.
     * If the player already has an active spirit nearby, shows a warning.
     */
    public static void spawnTrainingSpirit(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return; // Client side
        }

        // Check if spirits are enabled
        if (!ServerConfigRegistry.getBool("General Settings.enable_training_spirits")) {
            player.m_5661_(Component.m_237113_("§cTraining Spirits are disabled on this server."), false);
            return;
        }

        // Spawn at a fixed offset if no explicit location selected
        BlockPos spawnPos = player.m_20183_().m_7918_(3, 0, 0);

        // A timer of 0 means the config duration is used and the spawn message is shown.
        spawnSpirit(player, spawnPos, 0);
    }

    /**
     * Spawns a Training Spirit at an explicit position with a quest timer.
     * Returns null when spawning is not allowed.
     */
    @Nullable
    public static TrainingSpiritEntity spawnQuestSpirit(ServerPlayer player, BlockPos pos, int timerTicks) {
        // Clamped to at least 1, because a timer of 0 would switch to the config duration and the
        // chat message.
        return spawnSpirit(player, pos, Math.max(1, timerTicks));
    }

    @Nullable
    private static TrainingSpiritEntity spawnSpirit(ServerPlayer player, BlockPos spawnPos, int questTimerTicks) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }

        // Check for existing spirits owned by this player
        List<TrainingSpiritEntity> existingSpirits = serverLevel.m_6443_(TrainingSpiritEntity.class,
                new AABB(player.m_20183_()).m_82400_(100.0),
                spirit -> player.m_20149_().equals(spirit.getOwnerUUID()));

        if (existingSpirits.size() >= MAX_SPIRITS_PER_PLAYER) {
            player.m_5661_(Component.m_237113_(
                    "§cYou already have an active Training Spirit! Kill it or wait for it to despawn."), false);
            return null;
        }

        // Create the spirit
        TrainingSpiritEntity spirit = JujutsucraftaddonModEntities.TRAINING_SPIRIT.get().m_20615_(serverLevel);
        if (spirit == null) {
            return null;
        }

        // Centres the spirit on the block with the +0.5 offsets.
        spirit.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, 0, 0);

        // Set the owner
        spirit.setOwnerUUID(player.m_20148_());
        // The owner is stored both through the setter and as a string in persistent data.
        spirit.getPersistentData().m_128359_("jjku_training_owner", player.m_20149_());

        // Tag the spirit as a jujutsu sorcerer
        SetTagJujutsuSorcererProcedure.execute(serverLevel, spirit.m_20185_(), spirit.m_20186_(), spirit.m_20189_(),
                spirit);

        // Sync player's CT type
        double playerCT = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCurseTechnique)
                .orElse(0.0);

        // The technique is truncated to an int for the type string. The raw double is kept under
        // two keys.
        spirit.setCTType(String.valueOf((int) playerCT));
        spirit.getPersistentData().m_128347_("jjku_spirit_ct", playerCT);
        spirit.getPersistentData().m_128347_("PlayerCurseTechnique", playerCT);

        // Sync player's level
        double playerLevel = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerLevel)
                .orElse(0.0);
        spirit.getPersistentData().m_128347_("PlayerLevel", playerLevel);
        spirit.getPersistentData().m_128347_("cnt_x", 1);

        // Set display name
        String ctName = getCTDisplayName((int) playerCT);
        spirit.m_6593_(Component.m_237113_("§6Training Spirit §7[§b" + ctName + "§7]"));

        // Make it visible
        spirit.m_20340_(true);

        // Apply damage multiplier from config (default 3x)
        double spiritDmgMult = ServerConfigRegistry.getDouble("General Settings.training_spirit_damage_mult");
        // A missing or non-positive config value falls back to 3.0, giving 8 * 3 = 24 attack
        // damage.
        if (spiritDmgMult <= 0)
            spiritDmgMult = 3.0;

        // Base damage of 8.0, multiplied by config
        double basePlayerDmg = 8.0;
        double spiritDmg = basePlayerDmg * spiritDmgMult;
        AttributeInstance dmgAttr = spirit.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null) {
            dmgAttr.m_22100_(spiritDmg);
        }

        // Set high base health
        AttributeInstance healthAttr = spirit.m_21051_(Attributes.f_22276_);
        if (healthAttr != null) {
            // Current health is set after max health so the spirit starts full at 500.
            healthAttr.m_22100_(500.0);
            spirit.m_21153_(500.0f);
        }

        // Set despawn timer: config seconds * 20 ticks, or quest timer if provided.
        int timerTicks = questTimerTicks > 0
                ? questTimerTicks
                : ServerConfigRegistry.getInt("General Settings.training_spirit_duration") * 20;
        // Config seconds become ticks: 300 s * 20 = 6000. A missing or non-positive value falls
        // back to 6000.
        if (timerTicks <= 0)
            timerTicks = 6000; // Fallback to 5 minutes
        spirit.setDespawnTimer(timerTicks);

        // Spawn the entity
        if (!serverLevel.m_7967_(spirit)) {
            player.m_5661_(Component.m_237113_("§cThe Training Spirit could not appear here. Try another place."), false);
            return null;
        }

        if (questTimerTicks <= 0)
            player.m_5661_(
                    Component.m_237113_("§e§lTraining Spirit spawned! §7[§b" + ctName + "§7] §aFight and earn SP!"),
                    false);
        return spirit;
    }

    /**
     * Gets a human-readable name for a CT type ID.
     */
    public static String getCTDisplayName(int ctType) {
        // IDs with no case, such as 47, show as "Unknown CT 47".
        return switch (ctType) {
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
            case 48 -> "Dabura Karaba";
            case 100 -> "Wukong";
            case 101 -> "Jin Woo";
            case 999 -> "Modulo Yuji";
            case -1 -> "Maki";
            default -> "Unknown CT " + ctType;
        };
    }

    /**
     * Gets the training level progression for a player.
     * Returns the current training level they can challenge.
     */
    public static int getNextTrainingLevel(ServerPlayer player) {
        int trainingCompleted = player.getPersistentData().m_128451_("jjku_training_completed");
        // A missing key reads 0, so new players start at level 1. The cap is 4.
        return Math.min(trainingCompleted + 1, 4); // Max 4 levels
    }

    /**
     * Records that a player completed a training level.
     */
    public static void completeTraining(ServerPlayer player, int level) {
        int current = player.getPersistentData().m_128451_("jjku_training_completed");
        // Progress only ever rises. Repeating a lower level changes nothing and sends no message.
        if (level > current) {
            player.getPersistentData().m_128405_("jjku_training_completed", level);
            player.m_5661_(Component.m_237113_("§aTraining Level " + level + " completed!"), false);
        }
    }
}
