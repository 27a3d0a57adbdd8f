/*
 * Turns the entity into a Vessel. The CurseUser NBT flag and the addon's IsVessel field are set
 * true, the sorcerer and cursed-spirit flags are cleared, and the base mod's PlayerProfession
 * becomes 1. A former Cursed Spirit also loses Regeneration, the RCT effect and its RCT counter.
 * The item is consumed and the menu closed in the same way as in the other race changers.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RaceChangerVesselProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		ClearDeathPaintingStateProcedure.execute(entity);
		// This is captured before CursedSpirit is set false below. Reading it afterwards would
		// always give false and skip the cleanup.
		boolean wasCursedSpirit = entity.getPersistentData().m_128471_("CursedSpirit")
				|| entity.getPersistentData().m_128459_("CursedSpirit") == 1;
		entity.getPersistentData().m_128379_("JujutsuSorcerer", false);
		entity.getPersistentData().m_128379_("CurseUser", true);
		entity.getPersistentData().m_128379_("CursedSpirit", false);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsVessel = true;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsCursedSpirit = false;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsJujutsuSorcerer = false;
			capability.syncPlayerVariables(entity);
		});
		// PlayerProfession lives in the base mod's capability rather than the addon's, so it is
		// set and synced through a separate capability object.
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerProfession = 1;
			capability.syncPlayerVariables(entity);
		});
		// clear regeneration and RCT left over from being a cursed spirit
		if (wasCursedSpirit && entity instanceof LivingEntity _entity) {
			_entity.m_21195_(MobEffects.f_19605_);
			_entity.m_21195_((JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE
					.get()));
			entity.getPersistentData().m_128347_("RCT", 0);
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// Takes away one Race Changer, matched by item type across the inventory and the
			// crafting grid. If the player holds none, nothing is removed and the race change
			// still stands.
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
