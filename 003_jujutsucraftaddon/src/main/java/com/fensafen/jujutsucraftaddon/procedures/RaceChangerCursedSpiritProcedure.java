/*
 * Turns an entity into a cursed spirit. In ForgeData it clears the sorcerer and curse-user flags
 * and sets the cursed-spirit flag, and the addon's synced player variables are updated to match.
 * It also sets the base mod's profession to -1 and removes reverse cursed technique. For a player
 * it then takes one race changer item from the inventory and, if the race-change menu is open,
 * closes that menu. Each capability write is followed by its own sync call.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RaceChangerCursedSpiritProcedure {

	/**
	 * The world argument is not read. A null entity returns before anything is changed.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// ForgeData is edited through a full save/load round trip of the entity
		{
			CompoundTag _nbtTag = new CompoundTag();
			entity.m_20240_(_nbtTag);
			// The boolean is written first and then the double under the same key, so the double
			// replaces it and the key ends as a number, 0 or 1. The sorcerer change reads
			// CursedSpirit in either form.
			_nbtTag.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", (false));
			_nbtTag.m_128469_("ForgeData").m_128347_("JujutsuSorcerer", (0));
			entity.m_20258_(_nbtTag);
		}
		{
			CompoundTag _nbtTag = new CompoundTag();
			entity.m_20240_(_nbtTag);
			_nbtTag.m_128469_("ForgeData").m_128379_("CurseUser", (false));
			_nbtTag.m_128469_("ForgeData").m_128347_("CurseUser", (0));
			entity.m_20258_(_nbtTag);
		}
		{
			CompoundTag _nbtTag = new CompoundTag();
			entity.m_20240_(_nbtTag);
			_nbtTag.m_128469_("ForgeData").m_128379_("CursedSpirit", (true));
			_nbtTag.m_128469_("ForgeData").m_128347_("CursedSpirit", (1));
			entity.m_20258_(_nbtTag);
		}
		{
			final boolean _setval = true;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsCursedSpirit = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			final boolean _setval = false;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsJujutsuSorcerer = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			final boolean _setval = false;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsVessel = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			// The cursed-spirit change writes -1 to the base mod's profession, while the sorcerer
			// change writes 0.
			final double _setval = -1;
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerProfession = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		// The effect is removed whatever race the entity had before. The sorcerer change removes
		// it only when the entity was a cursed spirit.
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		// RCT is in the same ForgeData compound as the flags above. Here it is written directly
		// through getPersistentData rather than through a save and load.
		entity.getPersistentData().m_128347_("RCT", 0);
		{
			final boolean _setval = false;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.rctspirit = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// Removes at most one item that matches the race changer by item type, also searching
			// the player's crafting grid. Stack count and tags are not compared.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		// The menu is closed only when the race-change menu is the one open, so other screens stay
		// open.
		if (entity instanceof Player _plr && _plr.f_36096_ instanceof RaceChangeMenu && entity instanceof Player _player)
			_player.m_6915_();
	}
}
