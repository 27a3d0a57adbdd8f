package com.fensafen.jujutsucraftaddon.entity.dungeon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Shared helpers for the dungeon bosses, including those built on a base-mod entity instead of
 * AbstractDungeonBossEntity.
 */
public final class DungeonBossSupport {
	private DungeonBossSupport() {
	}

	/**
	 * Keeps the base mod's faction flags in the entity's persistent data on the given faction: its
	 * flag (JujutsuSorcerer, CurseUser or CursedSpirit) is 1 and the other two are 0. Runs every
	 * tick, so a flag changed elsewhere is put back; a value already right is not rewritten.
	 */
	public static void applyFactionFlags(Entity entity, AbstractDungeonBossEntity.NpcFaction faction) {
		if (entity == null || faction == null)
			return;
		CompoundTag data = entity.getPersistentData();
		setFlag(data, "JujutsuSorcerer", faction == AbstractDungeonBossEntity.NpcFaction.SORCERER);
		setFlag(data, "CurseUser", faction == AbstractDungeonBossEntity.NpcFaction.CURSE_USER);
		setFlag(data, "CursedSpirit", faction == AbstractDungeonBossEntity.NpcFaction.CURSED_SPIRIT);
	}

	private static void setFlag(CompoundTag data, String key, boolean on) {
		double value = on ? 1 : 0;
		if (data.m_128459_(key) != value)
			data.m_128347_(key, value);
	}
}
