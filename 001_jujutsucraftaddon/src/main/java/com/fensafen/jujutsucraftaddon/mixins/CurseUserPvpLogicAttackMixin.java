package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Opens CurseUser PvP.
 *
 * <p>Redirects one boolean tag read in {@code LogicAttackProcedure}: the read behaves as upstream,
 * except that a "CurseUser" flag reads as {@code false} when the attacker's top owner is a player.
 */
@Mixin(LogicAttackProcedure.class)
public abstract class CurseUserPvpLogicAttackMixin {

	/**
	 * Ordinal 17 selects the eighteenth getBoolean call in execute; require and allow of 1 make
	 * the mixin fail to apply unless exactly one call matches.
	 */
	@Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/nbt/CompoundTag;m_128471_(Ljava/lang/String;)Z",
					ordinal = 17),
			remap = false, require = 1, allow = 1)
	private static boolean jjku$curseUserPlayersMayFight(CompoundTag targetOwnerTag, String key,
			LevelAccessor world, Entity entity, Entity entityiterator) {
		// Other keys read as stored, and the owner chain is walked only when the flag is true and
		// the key is "CurseUser".
		return targetOwnerTag.m_128471_(key)
				&& !("CurseUser".equals(key) && jjku$jjcOwner(world, entity) instanceof Player);
	}

	/**
	 * Walks {@code start} up its {@code OWNER_UUID} chain, at most five steps, and returns the last
	 * live {@code LivingEntity} owner found, or {@code start} itself when there is none.
	 */
	private static Entity jjku$jjcOwner(LevelAccessor world, Entity start) {
		Entity e = start;
		String uuid = e.getPersistentData().m_128461_("OWNER_UUID");
		int i = 0;
		// An empty OWNER_UUID ends the walk, and the limit of five steps bounds the walk even when
		// owners point at each other.
		while (!uuid.isEmpty() && i < 5) {
			Entity owner = GetEntityFromUUIDProcedure.execute(world, uuid);
			// A missing or non-living owner stops the walk and keeps the last owner found.
			if (!(owner instanceof LivingEntity))
				break;
			e = owner;
			uuid = e.getPersistentData().m_128461_("OWNER_UUID");
			i++;
		}
		return e;
	}
}
