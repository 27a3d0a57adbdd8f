/*
 * Charges a player skill points to raise the base Armor attribute one step at a time. It checks
 * the SP balance, then that the entity has an Armor attribute, then the cap. Any failed check
 * returns early with a server-side chat message, and no SP is taken. On success it raises the base
 * value, deducts the SP, and mirrors the new armor value into the addon capability before syncing
 * it. The two audio helpers differ only in the sound id: on the server everyone nearby hears it,
 * and on the client it plays locally.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Upgrades the player's Armor attribute by 1 for 200 SP.
 *
 * The cap comes from GameChangeManager key "upgrade.armor_max" (default 20).
 * At the cap a message is shown and the SP is kept.
 */
public class ArmorUpgradeProcedure {
	private static final double COST = 200;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Read on every call, so a changed cap applies to the next upgrade; it is fetched before
		// the null check and goes unused when the entity is null.
		double armorMax = GameChangeManager.getValue("upgrade.armor_max", 20);
		if (entity == null)
			return;

		// The balance is captured once here and reused when charging, so 350 SP becomes 150 after
		// an upgrade; without the capability a fresh default PlayerVariables is read instead.
		double sp = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).sp;

		if (sp < COST) {
			playFail(world, x, y, z);
			if (entity instanceof Player player && !player.level().isClientSide()) {
				player.displayClientMessage(Component.literal("You Need " + (int) COST + " SP for Armor Upgrade!"), false);
			}
			return;
		}

		if (entity instanceof LivingEntity living && living.getAttributes().hasAttribute(Attributes.ARMOR)) {
			AttributeInstance armorAttribute = living.getAttribute(Attributes.ARMOR);
			// Guards the lookup even though hasAttribute passed just above.
			if (armorAttribute == null) {
				if (entity instanceof Player player && !player.level().isClientSide()) {
					player.displayClientMessage(Component.literal("Armor Attribute not found."), false);
				}
				return;
			}

			double current = armorAttribute.getBaseValue();
			// Returning here keeps the SP, because the charge only happens after the attribute
			// changes.
			if (current >= armorMax) {
				if (entity instanceof Player player && !player.level().isClientSide()) {
					player.displayClientMessage(Component.literal("Armor is already at Max (" + (int) armorMax + ")."), false);
				}
				return;
			}

			// Clamping keeps a fractional base within the cap: 19.5 with a cap of 20 becomes 20,
			// not 20.5.
			double upgraded = Math.min(armorMax, current + 1.0);
			armorAttribute.setBaseValue(upgraded);

			// SP is charged and ArmorAttribute stored together, then synced so the client sees
			// both values.
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				cap.sp = sp - COST;
				cap.ArmorAttribute = upgraded;
				cap.syncPlayerVariables(entity);
			});

			playSuccess(world, x, y, z);
			if (entity instanceof Player player && !player.level().isClientSide()) {
				player.displayClientMessage(Component.literal("Upgraded Armor Attribute!"), false);
			}
		} else if (entity instanceof Player player && !player.level().isClientSide()) {
			player.displayClientMessage(Component.literal("Armor Attribute not found."), false);
		}
	}

	// ---- Audio helpers ----
	private static void playSuccess(LevelAccessor world, double x, double y, double z) {
		if (world instanceof Level level) {
			if (!level.isClientSide()) {
				// A null player in playSound sends the sound to all nearby players, while the
				// client branch plays it only locally.
				level.playSound(null, BlockPos.containing(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1);
			} else {
				level.playLocalSound(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1, false);
			}
		}
	}

	private static void playFail(LevelAccessor world, double x, double y, double z) {
		if (world instanceof Level level) {
			if (!level.isClientSide()) {
				level.playSound(null, BlockPos.containing(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1);
			} else {
				level.playLocalSound(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1, false);
			}
		}
	}
}
