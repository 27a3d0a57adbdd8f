/*
 * Makes an entity a jujutsu sorcerer. It first notes whether the entity was a cursed spirit. It
 * then writes the sorcerer, curse-user and cursed-spirit flags into both persistent data and this
 * addon's capability, and resets the base mod's profession to 0. Former cursed spirits also lose
 * regeneration, the reverse cursed technique effect and their RCT value. A player then loses one
 * race changer item and, if the race change menu is open, has it closed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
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
		boolean was_cursed_spirit = false;
		// Read before the flag is cleared below, because the later effect removal depends on the
		// old race; the flag may be stored as a boolean or as the number 1, so either form counts.
		was_cursed_spirit = (boolean) (entity.getPersistentData().getBoolean("CursedSpirit") ? true : entity.getPersistentData().getDouble("CursedSpirit") == 1);
		{
			CompoundTag _tag = new CompoundTag();
			// A full save and load of the entity rewrites its ForgeData (persistent data); each
			// key gets a boolean and then a double, and the double put replaces the boolean under
			// the same key.
			entity.saveWithoutId(_tag);
			_tag.getCompound("ForgeData").putBoolean("JujutsuSorcerer", (true));
			_tag.getCompound("ForgeData").putDouble("JujutsuSorcerer", (1));
			entity.load(_tag);
		}
		{
			CompoundTag _tag = new CompoundTag();
			entity.saveWithoutId(_tag);
			_tag.getCompound("ForgeData").putBoolean("CurseUser", (false));
			_tag.getCompound("ForgeData").putDouble("CurseUser", (0));
			entity.load(_tag);
		}
		{
			CompoundTag _tag = new CompoundTag();
			entity.saveWithoutId(_tag);
			_tag.getCompound("ForgeData").putBoolean("CursedSpirit", (false));
			_tag.getCompound("ForgeData").putDouble("CursedSpirit", (0));
			entity.load(_tag);
		}
		{
			boolean _setval = (boolean) (true);
			// Each capability write syncs at once, so clients see every flag change; entities
			// without the capability are skipped by ifPresent.
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsJujutsuSorcerer = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			boolean _setval = (boolean) (false);
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsCursedSpirit = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			boolean _setval = (boolean) (false);
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsVessel = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			double _setval = (double) (0);
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerProfession = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		if (was_cursed_spirit)
			if (entity instanceof LivingEntity _entity) {
				_entity.removeEffect(MobEffects.REGENERATION);
				_entity.removeEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
				entity.getPersistentData().putDouble("RCT", 0);
			}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// A count limit of 1 removes at most one race changer, and the crafting grid slots are
			// searched as well as the inventory.
			_player.getInventory().clearOrCountMatchingItems(p -> _setstack.getItem() == p.getItem(), 1, _player.inventoryMenu.getCraftSlots());
		}
		// Only the race change menu is closed; any other open container stays open.
		if (((entity) instanceof Player _plrCldCheck1 && _plrCldCheck1.containerMenu instanceof RaceChangeMenu)) {
			if (entity instanceof Player _player)
				_player.closeContainer();
		}
	}
}
