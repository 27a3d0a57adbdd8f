/*
 * Converts an entity to the cursed-spirit race. It clears death-painting state, then sets the
 * entity's ForgeData race flags so that only CursedSpirit is on. It updates the addon and base-mod
 * player capabilities, syncing after each change, and applies the cursed-spirit RCT game rule. For
 * players it then takes away one race changer item and closes the race change screen if that
 * screen is open.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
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
	public static void execute(LevelAccessor world, Entity entity) {
		// A null entity is ignored before any state changes.
		if (entity == null)
			return;
		ClearDeathPaintingStateProcedure.execute(entity);
		// ForgeData race flags are rewritten through a full save/load of the entity
		{
			Entity _ent = entity;
			CompoundTag _compoundTag = new CompoundTag();
			_ent.m_20240_(_compoundTag);
			_compoundTag.m_128469_(("ForgeData")).m_128379_("JujutsuSorcerer", (false));
			_compoundTag.m_128469_(("ForgeData")).m_128347_("JujutsuSorcerer", (0));
			_ent.m_20258_(_compoundTag);
		}
		{
			// Each block saves a fresh tag, so the edit from the block before has already been
			// loaded back and is kept.
			Entity _ent = entity;
			CompoundTag _compoundTag = new CompoundTag();
			_ent.m_20240_(_compoundTag);
			_compoundTag.m_128469_(("ForgeData")).m_128379_("CurseUser", (false));
			_compoundTag.m_128469_(("ForgeData")).m_128347_("CurseUser", (0));
			_ent.m_20258_(_compoundTag);
		}
		{
			Entity _ent = entity;
			CompoundTag _compoundTag = new CompoundTag();
			_ent.m_20240_(_compoundTag);
			_compoundTag.m_128469_(("ForgeData")).m_128379_("CursedSpirit", (true));
			_compoundTag.m_128469_(("ForgeData")).m_128347_("CursedSpirit", (1));
			_ent.m_20258_(_compoundTag);
		}
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsCursedSpirit = (boolean) (true);
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsJujutsuSorcerer = (boolean) (false);
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.IsVessel = (boolean) (false);
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.PlayerProfession = (double) -1;
			capability.syncPlayerVariables(entity);
		});
		// The game rule is read once and reused, so the effect removal, the RCT reset and the
		// rctspirit flag all agree.
		boolean rctEnabled = world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT);
		// With the rule off, the reverse cursed technique effect is removed and the persistent RCT
		// value is zeroed, so a converted entity loses RCT it already had. With the rule on, both
		// are left as they were.
		if (!rctEnabled && entity instanceof LivingEntity _livEnt0) {
			_livEnt0.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		}
		if (!rctEnabled) {
			entity.getPersistentData().m_128347_("RCT", (0));
		}
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// Stored in both cases, so a later change to the rule leaves this flag as it is until
			// the procedure runs again.
			capability.rctspirit = (boolean) (rctEnabled);
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player) {
			ItemStack _stktoremove = new ItemStack(JujutsucraftaddonModItems.RACE_CHANGER.get());
			// Items are matched by item type only, and at most one (count 1) is removed.
			_player.m_150109_().m_36022_(p -> _stktoremove.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
		}
		// The screen is closed only when the open container is the race change menu, so other
		// screens stay open.
		if (entity instanceof Player _player && _player.f_36096_ instanceof RaceChangeMenu) {
			if (entity instanceof Player _plr)
				_plr.m_6915_();
		}
	}
}
