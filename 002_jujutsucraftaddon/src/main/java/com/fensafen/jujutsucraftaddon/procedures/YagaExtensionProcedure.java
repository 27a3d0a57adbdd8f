/*
 * Boosts the caster's own doll or panda entities from the base mod within 64 blocks, for two
 * seconds. It runs only on the server, and only when the caster has the addon's infused-domain
 * flag set and curse technique value 33. Ownership is matched by comparing the caster's UUID
 * string with OWNER_UUID in either the entity's saved Forge data or its persistent data.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class YagaExtensionProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null) return;

		// 1. Check Infused Domain
		var addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (!addonVars.InfusedDomain) return;

		// 2. Check curse technique
		var jjkVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjkVars.PlayerCurseTechnique2 != 33) return;

		if (!(world instanceof ServerLevel)) return;

		Vec3 center = Objects.requireNonNull(new Vec3(x, y, z));
		// The cube reaches 64 blocks along each axis; nearest-first order only changes the order
		// in which effects are added, not which entities qualify.
		List<Entity> nearby = world.m_6443_(Entity.class, Objects.requireNonNull(new AABB(center, center).m_82400_(64.0)), e -> true)
				.stream().sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).toList();

		for (Entity target : nearby) {
			if (target == entity) continue;
			if (!(target instanceof LivingEntity living)) continue;

			// Entity type check
			var key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
			if (key == null) continue;
			var type = key.toString();
			// The registry id must contain the base namespace with its colon, plus "doll" or
			// "panda" anywhere in the string.
			if (!type.contains("jujutsucraft:") || (!type.contains("doll") && !type.contains("panda"))) continue;

			// Ownership check
			CompoundTag dataIndex = new CompoundTag();
			// Saving the whole entity into a fresh tag exposes its ForgeData compound; the second
			// check reads persistent data directly, so a match in either place is enough.
			target.m_20240_(dataIndex);
			if (!entity.m_20149_().equals(
					dataIndex.m_128469_("ForgeData").m_128461_("OWNER_UUID"))
					&& !entity.m_20149_().equals(target.getPersistentData().m_128461_("OWNER_UUID")))
				continue;
			// Strength and resistance go at amplifier 1 and regeneration at 0, each for 40 ticks
			// with hidden particles.
			living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19600_), 40, 1, false, false));
			living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19606_), 40, 1, false, false));
			living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19605_), 40, 0, false, false));
		}
	}
}
