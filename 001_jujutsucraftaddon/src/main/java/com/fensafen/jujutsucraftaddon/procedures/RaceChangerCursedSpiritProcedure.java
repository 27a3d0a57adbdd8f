/*
 * Converts the entity into a Cursed Spirit once HeavenlyRestrictionRaceGuard allows it. The race
 * flags are written both to persistent NBT and to the addon's player capability, the base mod's
 * PlayerProfession is set to -1, and the JJKU_CURSED_SPIRIT_RCT game rule decides whether reverse
 * cursed technique stays available. Finally one Race Changer item is taken from the player and an
 * open RaceChangeMenu is closed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.HeavenlyRestrictionRaceGuard;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RaceChangerCursedSpiritProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The guard runs before any state is touched, so a refused change leaves flags, effects
		// and the item as they were. The refusal is shown in red in the action bar.
		if (HeavenlyRestrictionRaceGuard.wouldCreateFatalRace(entity)) {
			if (entity instanceof Player player) {
				player.m_5661_(Component.m_237113_("Heavenly Restriction cannot become a Cursed Spirit.")
						.m_130940_(ChatFormatting.RED), true);
			}
			return;
		}
		ClearDeathPaintingStateProcedure.execute(entity);
		entity.getPersistentData().m_128379_("JujutsuSorcerer", false);
		entity.getPersistentData().m_128379_("CurseUser", false);
		entity.getPersistentData().m_128379_("CursedSpirit", true);
		// Each capability field is set in its own ifPresent and synced separately, so three sync
		// calls go out. An entity without the capability only gets the NBT flags.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsCursedSpirit = true;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsJujutsuSorcerer = false;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsVessel = false;
			capability.syncPlayerVariables(entity);
		});

		// Reset profession -> PlayerProfession = -1
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerProfession = -1.0;
			capability.syncPlayerVariables(entity);
		});

		// -----------------------
		// JJKU GAMERULE: CURSED SPIRIT RCT
		// -----------------------
		boolean jjkuCursedSpiritRCT = world.m_6106_().m_5470_()
				.m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
		// With the rule off, any running RCT effect is removed and the RCT counter is zeroed. With
		// the rule on, both are left as they are.
		if (!jjkuCursedSpiritRCT) {
			if (entity instanceof LivingEntity _entity)
				_entity.m_21195_((JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE
						.get()));
			entity.getPersistentData().m_128347_("RCT", 0);
		}
		// rctspirit mirrors the game rule in both cases.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.rctspirit = jjkuCursedSpiritRCT;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// Removes at most one item matching the Race Changer by item type, searching the
			// inventory and the inventory menu's crafting grid.
			_player.m_150109_().m_36022_(
					p -> _setstack.m_41720_() == p.m_41720_(),
					(int) (1), _player.f_36095_.m_39730_());
		}
		if (entity instanceof Player _playerMenu4 && _playerMenu4.f_36096_ instanceof RaceChangeMenu
				&& entity instanceof Player _player) {
			_player.m_6915_();
		}
	}
}
