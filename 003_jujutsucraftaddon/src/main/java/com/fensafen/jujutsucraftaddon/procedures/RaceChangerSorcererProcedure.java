/*
 * Turns an entity into a jujutsu sorcerer, the counterpart of the cursed-spirit change. In
 * ForgeData, JujutsuSorcerer is set and CurseUser and CursedSpirit are cleared. The addon's player
 * variables follow, with vessel also cleared, and the base mod's profession is set to 0. Only an
 * entity that was a cursed spirit loses its reverse cursed technique effects and has RCT reset. A
 * player then loses one race changer, and an open race-change menu is closed.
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
		// The flag is true if CursedSpirit is stored as true or as the number 1, which covers both
		// ways the key may have been written.
		boolean rct = false;
		// Remembered before the race flags are overwritten below
		rct = entity.getPersistentData().m_128471_("CursedSpirit") || (entity.getPersistentData().m_128459_("CursedSpirit")) == 1;
		{
			CompoundTag _nbtTag = new CompoundTag();
			entity.m_20240_(_nbtTag);
			// As in the cursed-spirit change, the double written next replaces the boolean under
			// the same key.
			_nbtTag.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", (true));
			_nbtTag.m_128469_("ForgeData").m_128347_("JujutsuSorcerer", (1));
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
			_nbtTag.m_128469_("ForgeData").m_128379_("CursedSpirit", (false));
			_nbtTag.m_128469_("ForgeData").m_128347_("CursedSpirit", (0));
			entity.m_20258_(_nbtTag);
		}
		{
			final boolean _setval = true;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsJujutsuSorcerer = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		{
			final boolean _setval = false;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.IsCursedSpirit = _setval;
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
			final double _setval = 0;
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerProfession = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
		// Example: a cursed spirit (CursedSpirit 1) that becomes a sorcerer loses both effects and
		// has RCT reset to 0. A former curse user keeps them, because only CursedSpirit was
		// checked.
		if (rct) {
			// The RCT reset sits inside this check, so an entity that is not living keeps RCT even
			// when rct is true.
			if (entity instanceof LivingEntity _entity) {
				_entity.m_21195_(MobEffects.f_19605_);
				_entity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
				entity.getPersistentData().m_128347_("RCT", 0);
			}
		}
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// Takes at most one race changer, matched by item type, from the inventory or the
			// crafting grid.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		if (entity instanceof Player _plr && _plr.f_36096_ instanceof RaceChangeMenu && entity instanceof Player _player)
			_player.m_6915_();
	}
}
