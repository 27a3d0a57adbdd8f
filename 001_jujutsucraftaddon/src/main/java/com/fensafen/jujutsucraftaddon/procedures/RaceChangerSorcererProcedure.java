/*
 * Turns the entity into a Jujutsu Sorcerer. Persistent NBT flags and the addon capability are set
 * so that only the sorcerer race is true, the base mod's PlayerProfession becomes 0, and effects
 * tied to a former Cursed Spirit are cleared. It then consumes one Race Changer item and closes an
 * open RaceChangeMenu. No game rule or guard is checked here.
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

public class RaceChangerSorcererProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		ClearDeathPaintingStateProcedure.execute(entity);
		// This is read before the flags are overwritten below. Either a boolean true or a numeric
		// 1 stored under CursedSpirit counts, so both encodings are caught.
		boolean wasCursedSpirit = entity.getPersistentData().m_128471_("CursedSpirit")
				|| entity.getPersistentData().m_128459_("CursedSpirit") == 1;
		entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
		entity.getPersistentData().m_128379_("CurseUser", false);
		entity.getPersistentData().m_128379_("CursedSpirit", false);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsJujutsuSorcerer = true;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsCursedSpirit = false;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsVessel = false;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerProfession = 0;
			capability.syncPlayerVariables(entity);
		});
		// Only a former Cursed Spirit loses Regeneration, the RCT effect and the RCT counter. An
		// entity that was not a Cursed Spirit keeps them.
		if (wasCursedSpirit && entity instanceof LivingEntity _entity) {
			_entity.m_21195_(MobEffects.f_19605_);
			_entity.m_21195_((JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE
					.get()));
			entity.getPersistentData().m_128347_("RCT", 0);
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			_player.m_150109_().m_36022_(
					p -> _setstack.m_41720_() == p.m_41720_(),
					(int) (1), _player.f_36095_.m_39730_());
		}
		// Closes the screen only when the menu currently open is a RaceChangeMenu.
		if (entity instanceof Player _playerMenu4 && _playerMenu4.f_36096_ instanceof RaceChangeMenu
				&& entity instanceof Player _player) {
			_player.m_6915_();
		}
	}
}
